package com.lanmetra.widgets.map;

import android.graphics.Point;

import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.List;

/**
 * What a map implementation offers the map screens, and how it reports pin selection.
 */
public interface MapContract
{
	interface OnSelectionChangedListener
	{
		/**
		 * @param index the selected pin, or -1 when the selection was cleared
		 */
		void onSelectionChanged(int index);
	}

	/**
	 * Until isMapReady is true, getPinScreenPoint and getRetainedMapViewOptions return null.
	 */
	interface MapBridge
	{
		void setLocationPins(List<Location> pins);

		void selectPin(int position);

		void setOnSelectionChangedListener(OnSelectionChangedListener listener);

		boolean isMapReady();

		/**
		 * Screen position of a pin, or null when the map is not ready or there is no such pin.
		 */
		Point getPinScreenPoint(int position);

		void moveCamera(double latitude, double longitude, float zoom);

		void scrollCameraBy(int x, int y);

		/**
		 * The south-west corner comes first, then the north-east one.
		 */
		void zoomToBounds(double swLatitude, double swLongitude, double neLatitude, double neLongitude);

		/**
		 * The current options, or null while the map is not ready.
		 */
		MapPosition getRetainedMapViewOptions();
	}
}
