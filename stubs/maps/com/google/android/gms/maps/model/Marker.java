// Stand-in for the Google Maps Android API v2 (not served by any registry here): just the members
// that MapSearchV2 calls. It keeps what it is given and draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;
	private Object tag;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
