// Stand-in for the Google Maps SDK's BitmapDescriptor (the SDK is not served and renders only
// through Google Play services): the image a marker would be drawn with; nothing is drawn here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	BitmapDescriptor()
	{
	}
}
