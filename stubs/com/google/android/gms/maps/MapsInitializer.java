// Stand-in for the Google Maps SDK's MapsInitializer (the SDK is not served and renders only
// through Google Play services).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer
{
	/**
	 * The stand-in map loads no services or tiles, so there is nothing to initialize.
	 */
	public static void initialize(Context context)
	{
	}
}
