/*
 * Navigation handler for the app-detail screen that holds the header flag and app info filled in
 * by AppDetailParser and lazily creates a single AppDetailFragment bound to itself.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AppDetailHandler extends NavigationHandler {

	protected HandlerFragment fragment = null;
	
	public String theme;
	public String title;
	public boolean iconPreRendered;
	public AppDetailInfo app;
	
	public AppDetailHandler()
	{
		type = HandlerType.AppDetail;
		app = new AppDetailInfo();
	}
	
	@Override
	public HandlerFragment getFragment() {
		if(fragment == null)
		{
			fragment = new AppDetailFragment(this);	
		}
		return fragment;
	}

	@Override
	public Parser getParser() {
		// Each call returns a new parser that writes straight into this handler's fields.
		return new AppDetailParser();
	}
}
