// Stand-in for the Google Maps SDK's MarkerOptions (the SDK is not served and renders only through
// Google Play services): what a marker is added with.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng	position;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	/**
	 * No info window is shown, so the title is not kept.
	 */
	public MarkerOptions title(String title)
	{
		return this;
	}

	/**
	 * No info window is shown, so the snippet is not kept.
	 */
	public MarkerOptions snippet(String snippet)
	{
		return this;
	}
}
