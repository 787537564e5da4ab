// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (the SDK is not served and renders
// only through Google Play services).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
	/**
	 * No marker is drawn, so the image itself is not kept.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor();
	}
}
