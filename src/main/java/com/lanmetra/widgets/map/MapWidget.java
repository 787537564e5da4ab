/*
 * Shows a list of Location pins as markers on a MapView and reports marker and map taps through a
 * selection listener. The map object arrives asynchronously: until onMapReady stores it, getMap
 * returns null, marker building waits through pendingMarkerRefresh, and camera calls either do
 * nothing or wait. The markers list holds each marker at the same index as its pin in
 * locationPins, and selectedIndex names the highlighted one. Camera, map type, default pin and
 * location settings round-trip through MapPosition so a recreated widget can resume, and optional
 * ratios and a corner radius shape its size and outline.
 */
package com.lanmetra.widgets.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.BitmapTools;

import java.util.ArrayList;
import java.util.List;

public class MapWidget extends MapView implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, MapContract.MapBridge
{
	private Context context;
	private List<Location>				locationPins	= null;
	private ArrayList<Marker>			markers			= null;
	private Drawable					defaultPin		= null;
	/**
	 * The drawable last drawn in its plain state, or null after a selected draw; together with
	 * pinBitmap it lets createPinBitmap reuse a bitmap.
	 */
	private Drawable					selectedPin		= null;
	/**
	 * Last bitmap drawn, handed out again to unselected pins that share its drawable.
	 */
	private Bitmap						pinBitmap		= null;
	private MapContract.OnSelectionChangedListener	selectionListener;

	private GoogleMap					googleMap		= null;

	/**
	 * -1 means no pin is highlighted.
	 */
	private int							selectedIndex			= -1;
	/**
	 * Set when pins arrive before the map does; applyMapSettings then builds their markers.
	 */
	private boolean						pendingMarkerRefresh = false;
	private boolean						myLocationEnabled	= true;
	private float						heightRatio			= 0;
	private float						widthRatio			= 0;
	private int							cornerRadius		= 0;

	/**
	 * Draws the location's pin, or defaultPin, in the focused state when selected. Consecutive
	 * unselected pins on one drawable reuse the last bitmap: three locations on the default pin,
	 * none selected, are drawn once and share it. A selected draw clears selectedPin, so the next
	 * unselected pin is drawn again. With no drawable at all, the previous pinBitmap is returned,
	 * which may be null.
	 */
	private Bitmap createPinBitmap(int index, boolean selected)
	{
		Drawable pin = locationPins.get(index).getMapPin();
		if (null == pin)
			pin = defaultPin;
		if (null == pin || (pin == selectedPin && null != pinBitmap && !selected))
			return pinBitmap;

		if (selected)
		{
			pin.setState(new int[] { android.R.attr.state_focused }); // selected
			selectedPin = null;
		}
		else
		{
			pin.setState(new int[] {}); // non-selected
			selectedPin = pin;
		}

		final int width = pin.getIntrinsicWidth();
		final int height = pin.getIntrinsicHeight();
		pinBitmap = BitmapTools.BitmapOps.create(new BitmapTools.BitmapOps.BitmapCreator()
		{
			@Override
			public Bitmap create()
			{
				return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
		});
		if (null != pinBitmap)
		{
			Canvas canvas = new Canvas(pinBitmap);
			// The bounds match the bitmap built from the intrinsic size, so the drawable fills it
			// exactly.
			pin.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			pin.draw(canvas);
		}

		return pinBitmap;
	}

	public MapWidget(Context context, MapPosition retainedMapViewOptions)
	{
		// The options come from static helpers because they must be ready before the superclass
		// constructor runs; a null MapPosition gives a camera at 0,0 with zoom 0 and the normal
		// map type.
		super(context, new GoogleMapOptions().camera(buildCameraPosition(retainedMapViewOptions)).mapType(buildMapType(retainedMapViewOptions)));
		this.context = context;

		if(null != retainedMapViewOptions)
		{
			this.defaultPin = retainedMapViewOptions.defaultPin;
			this.myLocationEnabled = retainedMapViewOptions.myLocationEnabled;
		}

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		initMap();
	}

	private static CameraPosition buildCameraPosition(MapPosition mapPosition)
	{
		CameraPosition camera;
		if (null != mapPosition)
		{
			LatLng center = new LatLng(mapPosition.latitude, mapPosition.longitude);
			camera = CameraPosition.fromLatLngZoom(center, mapPosition.zoom);
		}
		else
		{
			camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
		}

		return camera;
	}

	private static int buildMapType(MapPosition mapPosition)
	{
		return (mapPosition != null && mapPosition.hybrid) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
	}

	private void initMap()
	{
		try
		{
			// A failure here is printed and ignored; the map settings are still applied.
			MapsInitializer.initialize(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		applyMapSettings();
	}

	private void applyMapSettings()
	{
		// The first call finds no map and asks for one; the callback stores it and calls this
		// method again, which then takes the first branch.
		final GoogleMap map = getMap();
		if (null != map)
		{
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setZoomControlsEnabled(false);
			map.setOnMapClickListener(this);
			map.setOnMarkerClickListener(this);
			// Re-applies the current enabled state, since setEnabled could not reach the gesture
			// settings before the map existed.
			this.setEnabled(this.isEnabled());
			map.setMyLocationEnabled(myLocationEnabled);

			// Pins that were set before the map was ready get their markers here.
			if (pendingMarkerRefresh)
				rebuildMarkers();
		}
		else
		{
			getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap googleMap)
				{
					MapWidget.this.googleMap = googleMap;
					applyMapSettings();
				}
			});
		}
	}

	private void notifySelection(int index)
	{
		if(null != selectionListener)
			selectionListener.onSelectionChanged(index);
	}

	/**
	 * Does nothing until both the pins and the map exist, only recording whether a later rebuild
	 * is needed. Otherwise it clears the map and adds one marker per pin in order, so markers[i]
	 * belongs to locationPins[i]; setLocationPins empties the markers list, not this method.
	 */
	private void rebuildMarkers()
	{
		GoogleMap map = getMap();
		if (null == locationPins || null == map)
		{
			pendingMarkerRefresh = (null != locationPins);
			return;
		}

		pendingMarkerRefresh = false;
		map.clear();

		for (int i = 0; i < locationPins.size(); i++)
		{
			Location loc = locationPins.get(i);
			Marker marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
					.title(loc.title)
					.snippet(loc.getAddressLine(1)));

			Bitmap pin = createPinBitmap(i, (i == selectedIndex));
			if (null != pin)
			{
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(pin));
			}

			markers.add(marker);
		}
	}

	private GoogleMap getMap()
	{
		return googleMap;
	}

	@Override
	public Point getPinScreenPoint(int position)
	{
		Point p = null;
		GoogleMap map = getMap();
		// Returns null before the map is ready and for a position outside the pins.
		if (null != map && 0 <= position && position < locationPins.size())
		{
			Location loc = locationPins.get(position);
			p = map.getProjection().toScreenLocation(new LatLng(loc.getLatitude(), loc.getLongitude()));
		}
		return p;
	}

	@Override
	public void zoomToBounds(final double swLatitude, final double swLongitude, final double neLatitude, final double neLongitude)
	{
		// getMapAsync lets a call made before the map exists run once it does. The move is skipped
		// while the view has no size, which a bounds update needs, and 30 px of padding is kept
		// inside the bounds.
		getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap map)
			{
				if (getWidth() > 0 && getHeight() > 0)
				{
					LatLng northeast = new LatLng(neLatitude, neLongitude);
					LatLng southwest = new LatLng(swLatitude, swLongitude);
					CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), 30);

					// Pads by half the pin width on each side and its full height on top so pins
					// at the edge stay visible; for a 40x60 pin that is 20, 60, 20, 0. Without a
					// default pin the map keeps its padding.
					if (null != defaultPin)
					{
						int dw = (int) (defaultPin.getIntrinsicWidth() / 2f);
						int dh = defaultPin.getIntrinsicHeight();
						map.setPadding(dw, dh, dw, 0);
					}

					map.animateCamera(bounds);
				}
			}
		});

	}

	/**
	 * Moves the camera to a specific latitude, longitude and zoom level.
	 *
	 * @param latitude target latitude
	 * @param longitude target longitude
	 * @param zoom target zoom level
	 */
	@Override
	public void moveCamera(double latitude, double longitude, float zoom)
	{
		GoogleMap map = getMap();
		if (null != map)
		{
			// The camera moves only once the map exists and the view has a size; earlier calls are
			// dropped.
			if (getWidth() > 0 && getHeight() > 0)
			{
				map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), zoom)));
			}
		}
	}

	/**
	 * Scrolls the map the provided x and y delta
	 *
	 * @param x horizontal delta in pixels
	 * @param y vertical delta in pixels
	 */
	@Override
	public void scrollCameraBy(int x, int y)
	{
		GoogleMap map = getMap();
		if (null != map)
		{
			CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(x, y);
			map.animateCamera(cameraUpdate);
		}
	}

	@Override
	public boolean isMapReady()
	{
		GoogleMap map = getMap();
		// Ready means the map object exists and the view has been laid out to a non-zero size.
		return (null != map && getWidth() > 0 && getHeight() > 0);
	}

	/**
	 * Redraws the old highlight in its plain state, then draws the new one selected. A position
	 * outside the markers, such as -1, only clears the old highlight and leaves selectedIndex
	 * unchanged.
	 */
	@Override
	public void selectPin(int position)
	{
		// Before the map is ready there are no markers yet; the rebuild draws the selection.
		if (0 <= selectedIndex && selectedIndex < markers.size())
		{
			Marker oldMarker = markers.get(selectedIndex);
			Bitmap pin = createPinBitmap(selectedIndex, false);
			if (null != pin)
				oldMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pin));
		}

		if (0 <= position && position < markers.size())
		{
			Marker marker = markers.get(position);
			Bitmap pin = createPinBitmap(position, true);
			if (null != pin)
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(pin));
		}

		if (0 <= position && position < locationPins.size())
			selectedIndex = position;
	}

	@Override
	public MapPosition getRetainedMapViewOptions()
	{
		// Null until the map is ready; otherwise it captures what the constructor reads back.
		MapPosition mapPosition = null;
		GoogleMap map = getMap();
		if (null != map)
		{
			CameraPosition camera = map.getCameraPosition();
			mapPosition = new MapPosition();
			mapPosition.latitude = camera.target.latitude;
			mapPosition.longitude = camera.target.longitude;
			mapPosition.zoom = camera.zoom;
			mapPosition.hybrid = (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
			mapPosition.defaultPin = this.defaultPin;
			mapPosition.myLocationEnabled = map.isMyLocationEnabled();
		}

		return mapPosition;
	}

	/**
	 * Moves the camera so that every pin with a position is in view.
	 */
	public void zoomToFit()
	{
		// Starts from inverted extremes so the first pin replaces them: pins at (10, 20) and (12,
		// 18) give a south-west corner of (10, 18) and a north-east corner of (12, 20). Pins
		// without a position are skipped, and when none has a position the camera stays still.
		double swLatitude = 90, swLongitude = 180, neLatitude = -90, neLongitude = -180;
		boolean hasPosition = false;
		for (Location loc : locationPins)
		{
			if (loc.hasPosition())
			{
				hasPosition = true;
				swLatitude = Math.min(swLatitude, loc.getLatitude());
				swLongitude = Math.min(swLongitude, loc.getLongitude());
				neLatitude = Math.max(neLatitude, loc.getLatitude());
				neLongitude = Math.max(neLongitude, loc.getLongitude());
			}
		}

		if (hasPosition)
			zoomToBounds(swLatitude, swLongitude, neLatitude, neLongitude);
	}

	/**
	 * Keeps a pin clear of a popup: bounds are the regions the popup leaves free. When the pin is
	 * in none of them, the camera scrolls to bring it to the middle of the first.
	 */
	public void setPopupBounds(int markerIndex, List<Rect> bounds)
	{
		Point point = getPinScreenPoint(markerIndex);
		if (null == point)
			return;

		// A pin already inside any free region leaves the camera where it is.
		for (Rect rect : bounds)
		{
			if (rect.contains(point.x, point.y))
				return;
		}

		Rect target = bounds.get(0);
		// Scrolling by the offset brings the pin onto the region's centre: a pin at (500, 900) and
		// a centre of (540, 400) scroll by (-40, 500), which moves the pin up to y 400.
		scrollCameraBy(point.x - target.centerX(), point.y - target.centerY());
	}

	/**
	 * The height becomes this part of the width, e.g. 0.5625 for 16:9; 0 leaves it to the layout.
	 */
	public void setHeightRatio(float ratio)
	{
		this.heightRatio = ratio;
		requestLayout();
	}

	/**
	 * The width becomes this part of the width the parent offers; 0 leaves it to the layout.
	 */
	public void setWidthRatio(float ratio)
	{
		this.widthRatio = ratio;
		requestLayout();
	}

	public void setCornerRadius(int radius)
	{
		this.cornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width is scaled first, and the height is then taken from the new width: a 1000 px
		// offer with ratios 0.9 and 0.5625 gives exactly 900 by 506 px.
		if (widthRatio > 0)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * widthRatio), MeasureSpec.EXACTLY);
		if (heightRatio > 0)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * heightRatio), MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The clip is set before the children draw, so the map content is rounded too.
		if (cornerRadius > 0)
		{
			Path clip = new Path();
			clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
			canvas.clipPath(clip);
		}

		super.dispatchDraw(canvas);
	}

	//##################################
	// OnMapClickListener
	//##################################
	@Override
	public void onMapClick(LatLng point)
	{
		if(this.isEnabled())
		{
			// A tap on open map clears the highlight and reports -1 to the listener.
			selectPin(-1);
			notifySelection(-1);
		}
	}

	//##################################
	// OnMarkerClickListener
	//##################################
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		if(this.isEnabled())
		{
			// An unknown marker gives -1 and acts as a deselect. Returning true consumes the tap,
			// so the map runs none of its own marker handling.
			int position = markers.indexOf(marker);
			selectPin(position);
			notifySelection(position);
		}

		return true;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Clickability follows the enabled state, and so do the map gestures once the map exists.
		super.setEnabled(enabled);
		super.setClickable(enabled);
		GoogleMap map = getMap();
		if(null != map)
		{
			map.getUiSettings().setAllGesturesEnabled(enabled);
		}
	}

	@Override
	public void setLocationPins(List<Location> pins)
	{
		this.locationPins = pins;
		// A fresh markers list and a cleared selection keep the indices aligned with the new pins
		// before the rebuild.
		markers = new ArrayList<Marker>();
		selectedIndex = -1;

		rebuildMarkers();
	}

	@Override
	public void setOnSelectionChangedListener(MapContract.OnSelectionChangedListener listener)
	{
		this.selectionListener = listener;
	}
}
