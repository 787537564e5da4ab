// Stand-in for the Google Maps SDK's UiSettings (the SDK is not served and renders only through
// Google Play services). The stand-in map draws no controls and handles no pan or zoom gestures,
// so these settings have nothing to act on.
package com.google.android.gms.maps;

public final class UiSettings
{
	UiSettings()
	{
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
	}

	public void setAllGesturesEnabled(boolean enabled)
	{
	}
}
