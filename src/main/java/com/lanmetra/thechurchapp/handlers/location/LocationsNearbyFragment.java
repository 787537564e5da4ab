/*
 * Shows the handler's locations as a list ordered by sortLocations, re-sorting whenever the shared
 * LocationProvider reports a new position, and hands a tapped row to the handler to navigate.
 * initializeContent registers one location listener per view and onDestroyView removes it, so the
 * listener lives only as long as the view.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.LocationProvider;
import com.lanmetra.util.imageloader.AppComponentFactory;

public class LocationsNearbyFragment extends HandlerListFragment {
	private LocationTableAdapter adapter;
	private LocationProvider.LocationChangeListener locationListener;

	public LocationsNearbyFragment() {
	}

	@SuppressLint("ValidFragment")
	public LocationsNearbyFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.locations_nearby;
	}

	@Override
	public int getRowLayoutResourceId() {
		return R.layout.location_item;
	}

	@Override
	public void initializeContent() {
		final LocationsHandler locationsHandler = (LocationsHandler)handler;
		// Sorting comes before the adapter is built, so the first drawn rows are already in order.
		locationsHandler.sortLocations();
		adapter = new LocationTableAdapter(
			getActivity(),
			AppComponentFactory.create(this),
			getRowLayoutResourceId(),
			locationsHandler.getLocations());
		setListAdapter(adapter);

		// add location change listener to update the list view, once per view; onDestroyView removes it
		if (locationListener == null) {
			// The listener sorts the handler's list in place and tells the adapter the data
			// changed. The adapter reads the same list, so no new adapter is needed.
			locationListener = new LocationProvider.LocationChangeListener() {
				@Override
				public void onLocationChanged(android.location.Location location) {
					locationsHandler.sortLocations();
					adapter.notifyDataSetChanged();
				}
			};
			LocationProvider.getInstance().addListener(locationListener);
		}

		showContent();
	}

	@Override
	public void onDestroyView() {
		// Clearing the field lets the next initializeContent register a fresh listener.
		if (locationListener != null) {
			LocationProvider.getInstance().removeListener(locationListener);
			locationListener = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		// selectedIndex is set before navigate is called, so the handler holds the tapped row's
		// index when it navigates.
		LocationsHandler locationsHandler = (LocationsHandler)handler;

		// set selected index
		locationsHandler.selectedIndex = index;

		// navigate
		locationsHandler.navigate(getActivity());
	}
}
