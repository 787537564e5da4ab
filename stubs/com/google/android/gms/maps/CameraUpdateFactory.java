// Stand-in for the Google Maps SDK's CameraUpdateFactory (the SDK is not served and renders only
// through Google Play services): the camera changes the project asks for, worked out with the
// map's projection and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	/** Highest zoom level a map shows. */
	private static final float	MAX_ZOOM	= 21;

	public static CameraUpdate newCameraPosition(final CameraPosition camera)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(GoogleMap map)
			{
				return camera;
			}
		};
	}

	/**
	 * Centres the bounds and takes the highest zoom at which they fit the map, less its padding
	 * and the given padding on every side.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(GoogleMap map)
			{
				double west = Projection.worldX(bounds.southwest.longitude);
				double east = Projection.worldX(bounds.northeast.longitude);
				// bounds across the 180th meridian
				if (east < west)
					east += 1;
				double north = Projection.worldY(bounds.northeast.latitude);
				double south = Projection.worldY(bounds.southwest.latitude);

				// Unlike the SDK, which throws IllegalStateException while the map has no size,
				// this goes on with a zero size.
				double width = map.getViewportWidth() - 2 * padding;
				double height = map.getViewportHeight() - 2 * padding;
				double worldSize = Math.min(width / (east - west), height / (south - north));
				double zoom = Math.log(worldSize / (Projection.WORLD_DP * map.getDensity())) / Math.log(2);

				LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
				return CameraPosition.fromLatLngZoom(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
			}
		};
	}

	/**
	 * Moves the camera target by the given pixels, keeping the zoom.
	 */
	public static CameraUpdate scrollBy(final float xPixel, final float yPixel)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(GoogleMap map)
			{
				Projection projection = map.getProjection();
				LatLng target = projection.fromScreenLocation(map.getTargetX() + xPixel, map.getTargetY() + yPixel);
				return CameraPosition.fromLatLngZoom(target, map.getCameraPosition().zoom);
			}
		};
	}
}
