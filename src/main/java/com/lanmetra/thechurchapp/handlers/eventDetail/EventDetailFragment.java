/*
 * Shows an event's detail screen as a ContentFragment. It lazily builds an EventDetailView as its
 * content delegate, rebuilds and rebinds the content view on each initializeContent call, and adds
 * a share action built from the handler's sharing data.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.map.ContentFragment;

public class EventDetailFragment extends ContentFragment {
	
	/**
	 * Instance state captured in onCreateView and handed to createContentView whenever the content
	 * is rebuilt.
	 */
	private Bundle savedState = null;

	/**
	 * Takes the navigation handler directly; the framework recreates fragments through the public
	 * no-argument constructor below.
	 */
	@SuppressLint("ValidFragment")
	public EventDetailFragment(NavigationHandler navigationHandler) {
		super(navigationHandler);
	}

	public EventDetailFragment() {
		super();
	}

	@Override
	protected void createContentDelegate() {
		// The delegate is built once and reused by every later initializeContent call.
		if (contentDelegate == null) {
			contentDelegate = 
					new EventDetailView(AppComponentFactory.create(this), (EventDetailHandler) handler, getActivity());
		}
	}
	
	@Override
	public int getBackgroundResourceId() {
		return R.color.detail_items_layout_background;
	}
	
	@Override
	public void initializeContent() {
		setTitle(this.handler.getTitle());
		refreshOptionsMenu();

		// Any earlier content view is cleared and detached first, so repeated calls never leave
		// two content views in viewStates.
		if (contentRootView != null) {
			if (contentDelegate != null) {
				contentDelegate.clearViews();
			}
			viewStates.removeView(contentRootView);
		}

		contentRootView = createContentView(savedState);
		viewStates.addView(contentRootView, 1);
		
		// Binding runs only after the new root is attached, and onContentBound always follows
		// bindContent.
		contentDelegate.bindContent();
		contentDelegate.onContentBound();
		
		showContent();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		EventDetailHandler detailHandler = (EventDetailHandler) handler;
		TCAShareActionProvider.setup(getActivity(), menu, detailHandler.sharingData, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setBackgroundResource(getBackgroundResourceId());
		
		this.savedState = savedInstanceState;
		
		return view;
	}

}
