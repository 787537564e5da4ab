// Stand-in for the Google Maps SDK's GoogleMap (the SDK is not served and renders only through
// Google Play services). It draws no tiles; it keeps the camera, map type, padding and markers it
// is given, works camera changes out against its MapView's size, and hands taps on the MapView to
// the marker and map click listeners.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public static final int	MAP_TYPE_NORMAL	= 1;
	public static final int	MAP_TYPE_HYBRID	= 4;

	/** Size in dp of the square a tap must fall in to hit a marker, standing on the marker's point. */
	private static final int	MARKER_TOUCH_DP	= 48;

	public interface OnMapClickListener
	{
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	private final MapView			view;
	private final UiSettings		uiSettings		= new UiSettings();
	private final List<Marker>		markers			= new ArrayList<Marker>();
	private CameraPosition			camera;
	private final int				mapType;
	private int						paddingLeft		= 0;
	private int						paddingTop		= 0;
	private int						paddingRight	= 0;
	private int						paddingBottom	= 0;
	private boolean					myLocationEnabled	= false;
	private OnMapClickListener		mapClickListener	= null;
	private OnMarkerClickListener	markerClickListener	= null;

	GoogleMap(MapView view, GoogleMapOptions options)
	{
		this.view = view;
		this.camera = (null != options.camera) ? options.camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
		this.mapType = options.mapType;
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		this.mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		this.markerClickListener = listener;
	}

	/**
	 * Kept only as a setting: the stand-in shows no location dot.
	 */
	public void setMyLocationEnabled(boolean enabled)
	{
		this.myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	public int getMapType()
	{
		return mapType;
	}

	public void clear()
	{
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.apply(this);
	}

	/**
	 * Nothing is drawn, so the camera goes straight to its end position.
	 */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	/**
	 * The camera target sits in the middle of the part of the view inside the padding.
	 */
	public void setPadding(int left, int top, int right, int bottom)
	{
		this.paddingLeft = left;
		this.paddingTop = top;
		this.paddingRight = right;
		this.paddingBottom = bottom;
	}

	public Projection getProjection()
	{
		return new Projection(camera, getTargetX(), getTargetY(), getDensity());
	}

	int getViewportWidth()
	{
		return view.getWidth() - paddingLeft - paddingRight;
	}

	int getViewportHeight()
	{
		return view.getHeight() - paddingTop - paddingBottom;
	}

	float getTargetX()
	{
		return paddingLeft + getViewportWidth() / 2f;
	}

	float getTargetY()
	{
		return paddingTop + getViewportHeight() / 2f;
	}

	float getDensity()
	{
		return view.getResources().getDisplayMetrics().density;
	}

	/**
	 * A tap on the view: the topmost marker whose touch square holds the tap goes to the marker
	 * click listener, otherwise the tapped point goes to the map click listener.
	 */
	void onTap(float x, float y)
	{
		Projection projection = getProjection();
		float size = MARKER_TOUCH_DP * getDensity();
		for (int i = markers.size() - 1; i >= 0; i--)
		{
			Marker marker = markers.get(i);
			Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.abs(x - point.x) <= size / 2 && y <= point.y && point.y - y <= size)
			{
				// The result is ignored; the SDK, on false or with no listener, moves the camera
				// to the marker and opens its info window.
				if (null != markerClickListener)
					markerClickListener.onMarkerClick(marker);
				return;
			}
		}

		if (null != mapClickListener)
			mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
	}
}
