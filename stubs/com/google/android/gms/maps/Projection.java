// Stand-in for the Google Maps SDK's Projection (the SDK is not served and renders only through
// Google Play services): turns points on the earth into screen points of the MapView and back,
// with the Web Mercator projection the SDK uses (a 256dp square world at zoom 0, doubling with
// each zoom level).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection
{
	/** Size of the whole world in dp at zoom 0. */
	static final int		WORLD_DP	= 256;

	private final CameraPosition	camera;
	private final float				centerX;
	private final float				centerY;
	private final double			worldSize;

	/**
	 * @param centerX screen x of the camera target
	 * @param centerY screen y of the camera target
	 * @param density pixels per dp
	 */
	Projection(CameraPosition camera, float centerX, float centerY, float density)
	{
		this.camera = camera;
		this.centerX = centerX;
		this.centerY = centerY;
		this.worldSize = WORLD_DP * density * Math.pow(2, camera.zoom);
	}

	public Point toScreenLocation(LatLng location)
	{
		double dx = worldX(location.longitude) - worldX(camera.target.longitude);
		// the shorter way round the earth
		dx -= Math.rint(dx);
		double dy = worldY(location.latitude) - worldY(camera.target.latitude);
		return new Point((int) Math.round(centerX + dx * worldSize), (int) Math.round(centerY + dy * worldSize));
	}

	LatLng fromScreenLocation(float x, float y)
	{
		double wx = worldX(camera.target.longitude) + (x - centerX) / worldSize;
		double wy = worldY(camera.target.latitude) + (y - centerY) / worldSize;
		return new LatLng(latitude(wy), wx * 360 - 180);
	}

	/** Longitude as a fraction of the world's width, 0 at 180 degrees west. */
	static double worldX(double longitude)
	{
		return (longitude + 180) / 360;
	}

	/** Latitude as a fraction of the world's height, 0 at the top (about 85 degrees north). */
	static double worldY(double latitude)
	{
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double latitude(double worldY)
	{
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}
}
