/*
 * Binds location rows in a table list. Each row shows the location's title, its multi-line display
 * address and, when a distance is known, the formatted distance.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

public class LocationTableAdapter extends TableRowAdapter {

	public LocationTableAdapter(Context context, AppComponentFactory appComponent, int layoutResId, List objects) {
		super(context, appComponent, layoutResId, objects);
	}

	
	/******************************************************************************************************
	 * Protected
	 */
	protected void bindLocationRow(int position, View row, Location l) {
		//Distance
		LocationUtil.getInstance();
		float distance = LocationUtil.getDistance(l);
		// A negative distance from LocationUtil means none is available, so the distance text is
		// null instead of a formatted value, matching how Location.compareTo falls back to titles.
		String distance_text = distance >= 0 ? LocationUtil.formatDistance(distance) : null;
		
		//Set the text for each view
		ViewUtils.setText(row, R.id.title, l.title, false);
		ViewUtils.setText(row, R.id.address, l.getDisplayAddress(), false);
		ViewUtils.setText(row, R.id.distance, distance_text, true);
	}

	
	/******************************************************************************************************
	 * TableRowAdapter
	 */
	@Override
	protected void setupReusableView(int position, View row, Object item) {
		// Every item is cast to Location, so the list must hold only Location objects; any other
		// type throws ClassCastException here.
		bindLocationRow(position, row, (Location)item);
	}

}
