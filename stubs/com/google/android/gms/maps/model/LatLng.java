// Stand-in for the Google Maps SDK's LatLng (the SDK is not served and renders only through
// Google Play services): a point on the earth in degrees.
package com.google.android.gms.maps.model;

/**
 * No value equality here, unlike the SDK's LatLng.
 */
public final class LatLng
{
	public final double	latitude;
	public final double	longitude;

	/**
	 * Latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180).
	 */
	public LatLng(double latitude, double longitude)
	{
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = (-180 <= longitude && longitude < 180) ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}
}
