/*
 * Hosts the locations map screen. attachPresenter builds a LocationsMapController for the
 * LocationsHandler the first time, and initializeContent then has that controller fill the map and
 * list before the content is shown.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.map.MapFragment;

public class LocationsMapFragment extends MapFragment {
	public LocationsMapFragment() {
	}

	@SuppressLint("ValidFragment")
	public LocationsMapFragment(NavigationHandler handler) {
		super(handler);
	}

	@Override
	protected void attachPresenter() {
		// Without a handler no presenter is made. A presenter that already exists is kept, and
		// only its context and component are refreshed.
		if (handler != null) {
			if (presenter == null) {
				presenter = new LocationsMapController(
					AppComponentFactory.create(this),
					(LocationsHandler)handler,
					getActivity());
			} else {
				presenter.setContext(getActivity());
				presenter.setConfig(AppComponentFactory.create(this));
			}
		}
	}

	@Override
	public void initializeContent() {
		// set fragment title to title from Locations handler
		setTitle(handler.getTitle());

		// delegate location content management to presenter
		presenter.populateLocations();

        // The title and locations are set before showContent runs.
        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(savedInstanceState);
    }
}
