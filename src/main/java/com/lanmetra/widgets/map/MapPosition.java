package com.lanmetra.widgets.map;

import android.graphics.drawable.Drawable;

/**
 * Options a map view is built with: camera, map type, pin and behaviour. A map view also hands
 * its current ones back, so that the next view of the same content starts where it left off.
 */
public class MapPosition
{
	/**
	 * All zeros until a camera is set; setupMap builds the map from a fresh instance like this.
	 */
	public double latitude = 0;
	public double longitude = 0;
	public float zoom = 0;
	public boolean hybrid = false;

	/**
	 * Pin drawn for locations without a pin of their own; its focused state marks the selection.
	 */
	public Drawable defaultPin = null;

	public boolean myLocationEnabled = true;

	/**
	 * A map that is not interactive ignores touches.
	 */
	public boolean interactive = true;
}
