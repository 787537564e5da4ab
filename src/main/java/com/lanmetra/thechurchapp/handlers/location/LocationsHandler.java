package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents locations data.
 *
 */
public class LocationsHandler extends FragmentCompatNavigationHandler {

	/**
	 * Logging TAG
	 */
	public static final String TAG = "LocationsHandler";

	/**
	 * The currently selected location.
	 */
	@Expose
	public int selectedIndex = -1;

	/**
	 * Whether or not to show the location detail
	 */
	public boolean showLocationDetail = false;

	@Expose
	private ArrayList<Location> locations;

	/**
	 * Fragments are created lazily and cached, one for the list or map view and one for detail.
	 */
	private HandlerFragment fragment;
	private LocationDetailFragment detailFragment;


	/**
	 * Constructor.
	 */
	public LocationsHandler() {
		super();

		//Initialize
		type = HandlerType.Locations;
		locations = new ArrayList<Location>();
	}

	
	/**
	 * Adds a given location to the collection.
	 * 
	 * @param location
	 */
	public void addLocation(Location location) {
		locations.add(location);
	}
	
	
	/**
	 * Creates and/or returns the fragment for this handler.
	 * 
	 * @return The detail fragment or the locations fragment
	 */
	@Override
	public HandlerFragment getFragment() {
		HandlerFragment fragment;

		if(showLocationDetail) {
			if(detailFragment == null) {
				detailFragment = new LocationDetailFragment(this);
			}
			fragment = detailFragment;
		}
		else {
			if(this.fragment == null) {
				// This choice is made once and cached, so a later change of map provider does not
				// swap the fragment.
				if(LocationUtil.getMapProvider() == LocationUtil.MapProvider.GOOGLE) {
					this.fragment = new LocationsMapFragment(this);
				}
				else {
					this.fragment = new LocationsNearbyFragment(this);
				}
			}
			fragment = this.fragment;
		}
		return fragment;
	}

	
	public ArrayList<Location> getLocations() {
		return locations;
	}

	
	@Override
	public Parser getParser() {
		return new LocationsParser();
	}

	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	
	/**
	 * @return The selected item.
	 */
	public Location getSelectedItem() {
		// An index outside the list bounds throws here. Only navigateToLocationDetail checks the
		// range before setting it.
		return selectedIndex < 0 ? null : locations.get(selectedIndex);
	}
	
	
	/**
	 * @return The activity to launch, which depends on the map provider being used
	 */
	@Override
	public Class<?> getTargetActivityClass() {
		Class<?> activityClass = null;
		
		switch(LocationUtil.getMapProvider()) {
		default:
			activityClass = super.getTargetActivityClass();
			break;
			
		case AMAZON:
			activityClass = AmazonLocationsMapActivity.class;
			break;
		}
		
		return activityClass;
	}
	
	
	/**
	 * Launches the Locations Map Activity with this Handler.
	 * 
	 * @param context The context from which to being the activity.
	 */
	@Override
	public void navigate(Context context, int enterAnim, int exitAnim) {
		//Show the detail directly if there is no map provider and a location is selected
		boolean previousShowLocationDetail = showLocationDetail;
		
		// With no map provider there is no map to show, so an existing selection jumps straight to
		// detail. The flag is restored after super.navigate so the change does not last.
		if(hasData() && LocationUtil.getMapProvider() == LocationUtil.MapProvider.NONE && selectedIndex >= 0) {
			showLocationDetail = true;
		}
			
		//Call super
		super.navigate(context, enterAnim, exitAnim);
		
		//Reset flag
		showLocationDetail = previousShowLocationDetail;
	}

	
	/**
	 * Called to navigate to the detail of the specified location
	 * 
	 * @param selectedIndex The index of the selected location
	 * @param context The activity being used
	 */
	public void navigateToLocationDetail(int selectedIndex, Context context) {
		// An out-of-range index is ignored and nothing is opened.
		if(selectedIndex >= 0 && selectedIndex < locations.size()) {
			showLocationDetail = true;
			this.selectedIndex = selectedIndex;
			navigate(context);
			// The flag is true only while navigate runs, so it reaches whatever super.navigate
			// saves, such as the parcel written in writeToParcel.
			showLocationDetail = false;
		}
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);

		// This read order must match writeToParcel. readTypedList replaces the list's contents
		// with the parcel data.
		selectedIndex = in.readInt();
		showLocationDetail = in.readByte() > 0;
		in.readTypedList(locations, Location.CREATOR);
	}

	
	/**
	 * Sorts locations by distance (if that data exists)
	 */
	public void sortLocations() {
		// This uses Location.compareTo, which sorts by distance when one is known and falls back
		// to title.
		Collections.sort(locations);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeInt(selectedIndex);
		out.writeByte((byte) (showLocationDetail ? 1 : 0));
		out.writeTypedList(locations);
	}
}
