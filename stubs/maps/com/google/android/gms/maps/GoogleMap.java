// Stand-in for the Google Maps Android API v2 (not served by any registry here): just the members
// that MapSearchV2 calls. It keeps what it is given and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public final List<Marker> markers = new ArrayList<>();
	public OnInfoWindowClickListener onInfoWindowClickListener;
	public CameraUpdate camera;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/**
	 * Only keeps the update; the real map moves its view.
	 */
	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}
}
