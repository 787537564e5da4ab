/*
 * Hosts the locations screen when the Amazon map provider is chosen. Before content is set, it
 * builds one delegate: a detail view for the selected location, or a map controller over all
 * locations. It clears that delegate's views when the activity is destroyed.
 */
package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;
import com.lanmetra.util.imageloader.AppComponentFactory;

public class AmazonLocationsMapActivity extends HandlerActivity {
	protected LocationsHandler locationsHandler = null;
	
	
	/**************************************************************************************************************
	 * HandlerActivity
	 */
	@Override
	protected void onPreContentSet() {
		// The guard keeps an existing delegate rather than building a second one.
		if(contentDelegate == null) {
			//Finish setting up
			locationsHandler = (LocationsHandler)handler;
			
			// The flag is set by LocationsHandler.navigateToLocationDetail before it navigates.
			if(locationsHandler.showLocationDetail) {
				contentDelegate = new LocationDetailView(locationsHandler.getSelectedItem(), this);
			}
			else {
				contentDelegate = new LocationsMapController(AppComponentFactory.create(this), locationsHandler, this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// lets the delegate drop its views and the location updates the map controller listens to
		if(contentDelegate != null) {
			contentDelegate.clearViews();
		}
		super.onDestroy();
	}
}
