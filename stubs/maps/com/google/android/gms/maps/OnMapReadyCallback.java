// Stand-in for the Google Maps Android API v2 (not served by any registry here): just the members
// that MapSearchV2 calls. It keeps what it is given and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
