// Stand-in for the Google Maps SDK's MapView (the SDK is not served and renders only through
// Google Play services): a plain FrameLayout that holds a GoogleMap, hands it to each
// OnMapReadyCallback and passes taps on it to the map. No tiles are drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout
{
	private final GoogleMap	map;
	private float			downX;
	private float			downY;

	public MapView(Context context, GoogleMapOptions options)
	{
		super(context);
		map = new GoogleMap(this, options);
	}

	/**
	 * The callback runs later on the main thread, as it does with the real map, even when the
	 * map is already there.
	 */
	public void getMapAsync(final OnMapReadyCallback callback)
	{
		// Unlike the SDK, this does not throw when called off the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapReady(map);
			}
		});
	}

	/**
	 * A touch that lifts near where it went down is a tap on the map; the map does not pan or zoom.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			downX = event.getX();
			downY = event.getY();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.hypot(event.getX() - downX, event.getY() - downY) <= slop)
				map.onTap(event.getX(), event.getY());
		}
		return true;
	}
}
