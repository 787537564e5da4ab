/*
 * A navigation handler whose items are sub-tabs. Its tab list is filled either from the serialized
 * "items" field or by SubtabsParser, and its screen is one SubtabsFragment that is created on
 * first request and then reused.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class SubtabsHandler extends NavigationHandler {
	private final static String TAG = "SubtabsHandler";
	
	/**
	 * Starts empty. SubtabsFragment reads this list directly, and SubtabsParser clears and refills
	 * it.
	 */
	@Expose @SerializedName("items")
	public List<NavigationItem> tabs;
	
	protected HandlerFragment fragment = null;
	
	public SubtabsHandler() {
		super();
		
		type = HandlerType.SubTabs;
		
		tabs = new ArrayList<NavigationItem>();
	}
	
	@Override
	public Parser getParser() {
		return new SubtabsParser();
	}
	
	/**
	 * Later calls return the same fragment, bound to this handler.
	 */
	@Override
	public HandlerFragment getFragment() {
		if (fragment == null)
			fragment = new SubtabsFragment(this);
		return fragment;
	}	
}
