// Stand-in for the Google Maps SDK's CameraUpdate (the SDK is not served and renders only through
// Google Play services): a change of camera, worked out against the map it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate
{
	CameraUpdate()
	{
	}

	/**
	 * Returns the camera the map has after this update.
	 */
	abstract CameraPosition apply(GoogleMap map);
}
