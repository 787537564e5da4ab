// Stand-in for the Google Maps SDK's Marker (the SDK is not served and renders only through
// Google Play services): a pin the map keeps at its position; it is not drawn.
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng	position;

	/**
	 * Made by GoogleMap.addMarker from the options it is given.
	 */
	public Marker(MarkerOptions options)
	{
		this.position = options.position;
	}

	public LatLng getPosition()
	{
		return position;
	}

	/**
	 * Nothing is drawn, so the icon is not kept.
	 */
	public void setIcon(BitmapDescriptor icon)
	{
	}
}
