/*
 * Shows up to four tabs built from the owning SubtabsHandler's navigation items and swaps each
 * tab's content fragment into one shared container through the child fragment manager.
 * onCreateView sets up the FragmentTabHost with a placeholder "blank" tab and registers this
 * fragment as the tab-change listener. initializeContent then rebuilds the tabs from the handler's
 * list and restores the remembered selection. On each tab change, the item's sub-handler supplies
 * the fragment to show and is asked to load its data. The updatingTabs flag stays set while tabs
 * are rebuilt, so tab-change events fired during the rebuild don't overwrite selectedTab.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BlankFragment;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubtabsFragment extends HandlerFragment implements OnTabChangeListener {
	/**
	 * Assigned in onCreateView and set to null in onDestroyView, so it is only usable while the
	 * view exists.
	 */
	protected FragmentTabHost tabHost;
	/**
	 * Index restored by initializeContent; it changes only on tab changes that happen outside a
	 * rebuild.
	 */
	protected int selectedTab = 0;
	protected boolean updatingTabs = false;
	
	/**
	 * Tags of every content fragment this fragment has added to the child manager; showFragment
	 * walks them to attach, replace or detach.
	 */
	private ArrayList<String> tabTags;
	/**
	 * Created on first need and reused for every tab that has no content.
	 */
	private BlankFragment blankFragment;
		
	public SubtabsFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public SubtabsFragment(NavigationHandler handler) {
		super(handler);
		
		tabTags = new ArrayList<String>();		
	}
		
	/**
	 * A placeholder tab backed by a plain Fragment, so the host has a tab before the handler's
	 * items are laid out.
	 */
	protected void resetTabs() {
		tabHost.clearAllTabs();
		
		addTab("blank", "", true);
	}
	
	/**
	 * The resolved label doubles as the host's tab tag.
	 */
	protected void addTabFromResource(int resId, boolean currentTab, Class<?> fragClass, Bundle args) {
		String name = getActivity().getResources().getString(resId);
		addIndicatorTab(name, name, currentTab, fragClass, args);
	}
		
	/**
	 * A null fragment shows the shared blank one. For each known tag, the fragment stored there is
	 * attached if it is the one to show, replaced if the tag is tabTag, and detached otherwise.
	 * For example, with tags "0CONTENT" and "1CONTENT", showing a new fragment for "1CONTENT"
	 * replaces that entry and detaches "0CONTENT". If nothing matched, the fragment is added and
	 * its tag recorded.
	 */
	protected void showFragment(Fragment fragment, String tabTag) {
		if (null == fragment) {
			if (null == blankFragment) blankFragment = new BlankFragment();
			fragment = blankFragment;
		}
		
		FragmentManager supportFm = getChildFragmentManager();
		FragmentTransaction ft = supportFm.beginTransaction();
				
		boolean fragmentFound = false;
		for (String t : tabTags) {
			Fragment f = supportFm.findFragmentByTag(t);
			if (null != f) {
				final boolean isFragment = f.equals(fragment);
				if (isFragment) {
					fragmentFound = true;
					ft.attach(f);
				}
				else if (t.equals(tabTag)) {
					fragmentFound = true;			
					ft.replace(R.id.realtabcontent, fragment, tabTag);
				}
				else { 
					ft.detach(f);
				}
			}
		}
		
		if (fragment != null && !fragmentFound) {
			ft.add(R.id.realtabcontent, fragment, tabTag);
			tabTags.add(tabTag);
		}

		ft.commit();    
	}
	
	/**
	 * The plain Fragment is only the host's own tab content; the real content comes from
	 * onTabChanged through showFragment.
	 */
	protected void addTab(String tag, String name, boolean currentTab) {
		addIndicatorTab(tag, name, currentTab, Fragment.class, null);
	}
	
	/**
	 * Unselected text uses the top bar palette's primary accent shaded by 0.4, and selected text
	 * uses the color resource.
	 */
	protected void addIndicatorTab(String tag, String name, boolean currentTab, Class<?> fragClass, Bundle args) {
		TabSpec tabSpec = tabHost.newTabSpec(tag);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.subtab_indicator, null);
		TextView textView = (TextView) view.findViewById(android.R.id.title);

		textView.setText(name);
		tabSpec.setIndicator(view);
		view.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.subtab_background_unselected));

		int primary = ColorUtils.parseColor(AppInstance.getCurrent().displayOptions.getPalette("topBar").primaryAccent);
		int textUnselected = ColorUtils.shade(primary, 0.4f);
		
		int textSelectedId = R.color.subtab_text_selected;
		int textSelected = ContextCompat.getColor(TheChurchApp.getAppContext(), textSelectedId);

		// ColorStateList takes the first row that matches, so the empty default row must stay last
		// or it would hide the others.
		int[][] states = new int[][] {
			new int[] { -android.R.attr.state_selected, android.R.attr.state_pressed }, // pressed 
	        new int[] { android.R.attr.state_selected }, // selected
	        new int[] {} // default
	    };
		int[] colors = new int[] { textSelected, textSelected, textUnselected };
		ColorStateList textColor = new ColorStateList(states, colors);
		textView.setTextColor(textColor);
		
		tabHost.addTab(tabSpec, fragClass, args);
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.fragment_subtabs;
	}
	
	@Override
	public void initializeContent() {
		updatingTabs = true;
		
		boolean current = true;
		List<NavigationItem> newTabs = ((SubtabsHandler)handler).tabs;
		int count = 0;
		if (newTabs.size() > 0) {
			tabHost.clearAllTabs();
			
			Iterator<NavigationItem> i = newTabs.iterator();
			// Items past the fourth are ignored.
			while (i.hasNext() && count < 4) {
				NavigationItem item = i.next();

				Log.d("SubtabsFragment", "Adding tab: " + item.getName() + " at index " + count);
				
				addTab(Integer.toString(count), item.getName(), current);
				current = false;
				
				count++;
			}
			
			// Brings back the tab chosen before the rebuild, for example after the view is created
			// again.
			tabHost.setCurrentTab(selectedTab);
		}

		showContent();
		
		updatingTabs = false;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Stays true until initializeContent clears it, so events fired during setup don't change
    	// selectedTab.
    	updatingTabs = true;
    	
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().primary));        
        
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // Must run before resetTabs adds any tab, since the host needs its context and fragment
        // manager to add tabs.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        
		resetTabs();
        
		// Registered after the placeholder is added, so selecting that placeholder does not reach
		// onTabChanged.
		tabHost.setOnTabChangedListener(this);
        
		TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		tw.setBackgroundColor(ColorUtils.parseColor(AppInstance.getCurrent().displayOptions.getPalette("topBar").primary));
		tw.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);

        return view;
    }
    
	@Override
	public void onDestroyView() {
		tabHost = null;
		
		super.onDestroyView();
	}	

	@Override
	public void onDetach() {
		// Tags are cleared only when the activity is finishing; otherwise they are kept for later
		// showFragment calls.
		final boolean finishing = getActivity().isFinishing();
		if (finishing && tabTags != null) {
			tabTags.clear();
		}
		
		super.onDetach();
	}		
	
	@Override
	public void onTabChanged(String tabId) {		
		List<NavigationItem> tabs = ((SubtabsHandler)handler).tabs;
		
		int index = tabHost.getCurrentTab();
		boolean valid = index >= 0 && index < tabs.size();		

		if (valid) {
			// can only save selected tab when original tab creation is complete
			if (!updatingTabs) {
				selectedTab = index;
			}
			
			NavigationHandler subHandler = tabs.get(index).getNavigationHandler();

			if (subHandler != null) {
				// A tab with id "2" shows its content under "2CONTENT", which keeps it apart from
				// the host's own fragment tagged "2".
				String contentTag = tabId + "CONTENT";							
				HandlerFragment fragment = subHandler.getFragment();
				showFragment(fragment, contentTag);
				subHandler.loadData();
				
				return;
			}
		}
		
		showFragment(null, tabId);
	}	
}
