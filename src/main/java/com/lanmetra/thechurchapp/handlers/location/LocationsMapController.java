package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.LocationProvider;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.appMenu.AppMenuController;
import com.lanmetra.widgets.map.ContentDelegate;
import com.lanmetra.widgets.map.MapContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Map side of the locations screen: keeps the list selection, the map pins and the info popup in
 * step, and re-sorts whenever the device location changes.
 */
public class LocationsMapController extends ContentDelegate implements AdapterView.OnItemClickListener,
	LocationProvider.LocationChangeListener, MapContract.OnSelectionChangedListener {
	private LocationsHandler handler;
	private View rootView;
	private LocationTableAdapter adapter;

	public LocationsMapController(AppComponentFactory component, LocationsHandler locationsHandler, Context context) {
		super(context);
		appComponent = component;
		handler = locationsHandler;
	}

	/**
	 * Tells the map which regions the marker may sit in so the popup does not cover it: the band
	 * below the popup, plus the band right of it in landscape.
	 */
	private void positionPopup(final int markerIndex) {
		int mapWidth = mapView.getWidth();
		int mapHeight = mapView.getHeight();

		View popup = rootView.findViewById(R.id.locationPopup);

		// map regions not covered by the popup
		List<Rect> boundsList = new ArrayList<>();
		boundsList.add(new Rect(0, popup.getBottom(), mapWidth, mapHeight));
		// Only in landscape is the map wide enough for a side region; e.g. on a 1280x720 map with
		// the popup ending at x=400, a second region (400,0)-(1280,720) is added.
		if (mapWidth > mapHeight) {
			boundsList.add(new Rect(popup.getRight(), 0, mapWidth, mapHeight));
		}

		mapView.setPopupBounds(markerIndex, boundsList);
	}

	private void setupDrawer() {
		// enable the drawer if the layout has one
		final DrawerLayout drawerLayout = (DrawerLayout)rootView.findViewById(R.id.drawer);
		final View drawerMenuButton = rootView.findViewById(R.id.drawerMenuButton);
		// Layouts without a drawer skip drawer setup, but the menu button is still passed to
		// setVisibleAnimated below.
		if (drawerLayout != null && drawerMenuButton != null) {
			drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
			drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);

			// Locks the app menu drawer while this drawer is open so the two do not compete for
			// swipes.
			drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
				@Override
				public void onDrawerClosed(View view) {
					AppMenuController.setDrawerLocked(context, false);
				}

				@Override
				public void onDrawerOpened(View view) {
					AppMenuController.setDrawerLocked(context, true);
				}
			});

			// The listener only sees later changes, so a drawer that is already open has to be
			// locked here.
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				AppMenuController.setDrawerLocked(context, true);
			}

			drawerMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					drawerLayout.openDrawer(Gravity.RIGHT);
				}
			});
		}

		ViewUtils.setVisibleAnimated(drawerMenuButton, true, context);
	}

	@Override
	public void populateLocations() {
		Log.d("LocationsMapController", "Initializing map content");
		List<Location> locations = handler.getLocations();
		if (locations != null && locations.size() > 0) {
			ViewUtils.setVisibleAnimated(rootView.findViewById(R.id.loading_spinner), false, context);

			View popupView = rootView.findViewById(R.id.locationPopup);
			if (popupView != null) {
				// 240 of 255 leaves the popup slightly see-through over the map.
				popupView.getBackground().setAlpha(240);
			}

			// populate list of locations
			ListView listView = getListView();
			// Sorting happens before the adapter is built so the list, pins and selected positions
			// all use the same order.
			handler.sortLocations();
			adapter = new LocationTableAdapter(context, appComponent, R.layout.location_item, locations);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			// set up location table drawer controls
			setupDrawer();
			mapView.setLocationPins(locations);

			// only zoom to fit if map views is fresh
			if (this.retainedMapViewOptions == null) {
				mapView.zoomToFit();
			}
		} else {
			showEmptyState();
		}
	}

	/**
	 * A negative position clears the selection and hides the popup.
	 */
	public void selectLocation(int position) {
		ListView listView = getListView();

		// deselect any previous selection
		int prevSelectedIndex = listView.getCheckedItemPosition();
		if (prevSelectedIndex >= 0) {
			listView.setItemChecked(prevSelectedIndex, false);
		}

		// select new item, if valid position
		if (position >= 0) {
			listView.setItemChecked(position, true);
		}

		// show location info popup for selected item
		View popup = rootView.findViewById(R.id.locationPopup);
		// The click handler reads the index back from the tag, so it always opens the location
		// that is shown at the time.
		popup.setTag(position);

		if (position >= 0) {

			// set callback handlers
			popup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handler.navigateToLocationDetail((Integer)view.getTag(), context);
				}
			});

			// get location details for position
			Location location = handler.getLocations().get(position);

			// populate popup view
			popup.setVisibility(View.INVISIBLE);
			// Binds the row layout into the popup view, which reuses the list item's look.
			adapter.getView(position, popup, null);
			popup.requestLayout();

			// reveal the popup
			ViewUtils.setVisibleAnimated(popup, true, context);

			// position popup
			positionPopup(position);
		} else {

			// unset click handler
			popup.setOnClickListener(null);

			// make sure it's not currently hidden
			if (popup.getVisibility() != View.INVISIBLE) {

				// hide the popup
				ViewUtils.setVisibleAnimated(popup, false, context);
			}
		}
	}

	////////////////////////////////////////////////////////////
	// LocationProvider.LocationChangeListener
	////////////////////////////////////////////////////////////

	@Override
	public void onLocationChanged(android.location.Location loc) {
		// the selected location, if any, stays selected at its place in the new order
		List<Location> locations = handler.getLocations();
		int selectedIndex = adapter != null ? getListView().getCheckedItemPosition() : -1;
		Location selected = selectedIndex >= 0 ? locations.get(selectedIndex) : null;

		// re-sort location list based on new location, and update view accordingly
		handler.sortLocations();

		// Before populateLocations there is no list to refresh.
		if (adapter != null) {
			adapter.notifyDataSetChanged();

			// update the map as well
			mapView.setLocationPins(locations);

			if (selected != null) {
				selectedIndex = locations.indexOf(selected);
				selectLocation(selectedIndex);
				mapView.selectPin(selectedIndex);
			}
		}
	}

	@Override
	public void onSelectionChanged(int selectedIndex) {
		selectLocation(selectedIndex);
	}

	@Override
	public View createView() {
		rootView = ViewUtils.inflate(R.layout.locations_map, null, context);
		// Listens to the shared LocationProvider while the view lasts; clearViews stops it.
		LocationProvider.getInstance().addListener(this);

		// run superclass implementation
		setupMap();

		mapView.setClickable(true);
		mapView.setOnSelectionChangedListener(this);

		// add map to the map content holder
		ViewGroup container = (ViewGroup)rootView.findViewById(R.id.contentContainer);
		// Index 0 puts the map beneath the overlaid controls in the container.
		container.addView(mapView, 0);

		return rootView;
	}

	public ListView getListView() {
		return (ListView)rootView.findViewById(android.R.id.list);
	}


	@Override
	public void clearViews() {
		super.clearViews();
		LocationProvider.getInstance().removeListener(this);
		// Views are dropped with the fragment's views; createView and populateLocations must run
		// again before selection is used.
		adapter = null;
		rootView = null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		// select selected location in popup view
		selectLocation(index);

		// set selection on the map
		mapView.selectPin(index);

		// close drawer layout
		DrawerLayout drawerLayout = (DrawerLayout)rootView.findViewById(R.id.drawer);
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		}
	}
}
