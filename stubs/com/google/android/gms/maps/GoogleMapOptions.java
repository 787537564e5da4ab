// Stand-in for the Google Maps SDK's GoogleMapOptions (the SDK is not served and renders only
// through Google Play services): the camera and map type a MapView starts with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions
{
	CameraPosition	camera	= null;
	int				mapType	= GoogleMap.MAP_TYPE_NORMAL;

	public GoogleMapOptions camera(CameraPosition camera)
	{
		this.camera = camera;
		return this;
	}

	public GoogleMapOptions mapType(int mapType)
	{
		this.mapType = mapType;
		return this;
	}
}
