/*
 * Shows the selected item of a LocationsHandler in a LocationDetailView. initializeContent sets
 * the title, swaps a fresh content view into viewStates at index 1, then binds it and shows it.
 * onCreateView keeps the saved state bundle for createContentView.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.map.ContentFragment;

/**
 * Shows the handler's selected location through a LocationDetailView.
 */
public class LocationDetailFragment extends ContentFragment {

	/**
	 * Null until onCreateView runs, so any content built before then gets no saved state.
	 */
	private Bundle savedState = null;

	public LocationDetailFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public LocationDetailFragment(NavigationHandler navigationHandler) {
		super(navigationHandler);
	}

	@Override
	protected void createContentDelegate() {
		// Built only once, so a later call keeps the existing delegate and the item it was given.
		if (contentDelegate == null) {
			contentDelegate = new LocationDetailView(((LocationsHandler) handler).getSelectedItem(), getActivity());
		}
	}

	@Override
	public void initializeContent() {
		setTitle(((LocationsHandler) handler).getSelectedItem().title);

		// As in EventDetailFragment: the old content view gives way to a new one at index 1.
		if (contentRootView != null) {
			if (contentDelegate != null) {
				contentDelegate.clearViews();
			}
			viewStates.removeView(contentRootView);
		}

		contentRootView = createContentView(savedState);
		viewStates.addView(contentRootView, 1);

		// The view must be bound before onContentBound is called.
		contentDelegate.bindContent();
		contentDelegate.onContentBound();

		showContent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		this.savedState = savedInstanceState;
		return view;
	}

}
