/*
 * Builds the detail screen for one location as a map content delegate. createView inflates the
 * layout, then adds a map carrying only this location's pin and binds the title, address and
 * directions button. It then appends a row for the display address followed by one row per field
 * item. The delegate is also the click listener: tapping an item row runs that item's navigation
 * handler, and the directions button opens the Google Maps URI built by the location.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.map.ContentDelegate;
import com.lanmetra.widgets.map.MapPosition;

import java.util.Arrays;
import java.util.List;

/**
 * Handles the view for detail regarding a single location
 *
 */
public class LocationDetailView extends ContentDelegate implements OnClickListener {
		
	private Location location;
	private Context context;
	
	
	/******************************************************************************************************
	 * Constructor
	 */
	public LocationDetailView(Location location, Context context) {
		super(context);
		
		//Save
		this.location = location;
		this.context = context;
	}
	
	
	/******************************************************************************************************
	 * Private
	 */
	private void addAddress(View detailView) {
		if(location != null) {
			String address = location.getDisplayAddress();
			// getDisplayAddress returns null when all three address lines trim to empty, and then
			// no address row is added.
			if(address != null) {
				ViewGroup itemsContainer = (ViewGroup)detailView.findViewById(R.id.itemsContainer);
				
				//Create view
				ViewGroup item = (ViewGroup)ViewUtils.inflate(R.layout.detail_item, null, context);
				
				//Title
				ViewUtils.setText(item, R.id.title, "Location", false);
				
				//Text
				TypefaceTextView text = (TypefaceTextView) item.findViewById(R.id.subtitle);
				if(text != null) {
					//Set address text
					text.setText(address);
					// Making the text selectable lets the user select and copy the address.
					text.setTextIsSelectable(true);
				}
				
				//Add to view
				itemsContainer.addView(item);
			}
		}
	}
	
	
	private void addItems(View detailView) {
		//Add Address item
		addAddress(detailView);
		
		//Obtain collection and parent view
		ViewGroup itemsContainer = (ViewGroup)detailView.findViewById(R.id.itemsContainer);
		// The address row is added first, so it sits above the field items, whose order comes from
		// the parser with service times at the top.
		List<FieldItem> items = location.getItems();
		
		if(items != null) {		
			//Add details for each item
			for(FieldItem item : items) {
				//Inflate view for this item
				View v = ViewUtils.inflate(R.layout.detail_item, null, context);
				
				//Set title
				ViewUtils.setText(v, R.id.title, item.getName(), false);
				ViewUtils.setText(v, R.id.subtitle, item.subtitle, false);
				// Here the title view is hidden when the subtitle is empty, even though a title
				// was set above.
				if(StringUtils.isEmpty(item.subtitle)) {
					ViewUtils.hideView(v, R.id.title);
				}
				
				//Set tag and OnClick
				NavigationHandler target = item.getNavigationHandler();
				if(target != null) {
					// The item is stored as the tag so onClick can recover its handler; rows
					// without a handler get no listener and stay plain.
					v.setTag(item);
					v.setClickable(true);
					v.setOnClickListener(this);
					
					//Apply special formatting to text for links
					TypefaceTextView text = (TypefaceTextView) v.findViewById(R.id.subtitle);
					// Every row with a handler gets this text colour, but only browser and phone
					// targets also get the single-line layout.
					text.setTextColor(0xFF1D8DFE);
					if(target instanceof ExternalBrowserHandler ||
					   target instanceof InternalBrowserHandler ||
					   target instanceof PhoneHandler) {
						structureTextLikeLink(text);
					}
				}
				
				//Add to collection
				itemsContainer.addView(v);
			}
		}
	}
	
	
	/**
	 * Structures the given text item and styles it like a link in a web browser
	 * @param text
	 */
	private void structureTextLikeLink(TypefaceTextView text) {
		//Set appropriate view parameters
		text.setSingleLine(true);
		// Long text stays on one line and fades at the horizontal edge instead of wrapping.
		text.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
	}
	
	
	private void addMap(View detailView) {
		//Position
		MapPosition data = new MapPosition();
		// The camera is offset from the pin rather than centred on it: 0.001 degrees north and
		// 0.0075 degrees west, so the pin appears below and to the right of centre.
		data.latitude = location.getLatitude() + .001;
		data.longitude = location.getLongitude() - .0075;
		data.zoom = 14f;
		setInitialMapPosition(data);

		//Map
		mapView.setEnabled(false);
		// The map receives a one-element list, so only this location is pinned.
		mapView.setLocationPins(Arrays.asList(location));
		
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 0.5625 is 9/16; portrait constrains the map by a height ratio, and landscape
			// constrains it by a width ratio instead.
			mapView.setHeightRatio(0.5625f);
		}
		else {
			mapView.setWidthRatio(0.7f);
		}
		
		ViewGroup parent = (ViewGroup)detailView.findViewById(R.id.mapContainer);
		// Index 0 places the map before any other children already in the container.
		parent.addView(mapView, 0);
	}
	
	
	private void bindInfo(View detailView) {
		//Find container
		View infoContainer = detailView.findViewById(R.id.infoContainer);
		
		//Title
		ViewUtils.setText(infoContainer, R.id.title, location.title, true);
		
		//Address
		ViewUtils.setText(infoContainer, R.id.address, location.getCompleteAddress(), true);
		
		//Handle directions button
		View directionsButton = infoContainer.findViewById(R.id.directions);
		// The delegate itself handles this button through the directions case in onClick.
		directionsButton.setOnClickListener(this);
	}

	
	/******************************************************************************************************
	 * ContentDelegate
	 */
	@Override
	public View createView() {
		
		//Inflate the detail view
		View detailView = ViewUtils.inflate(R.layout.location_detail, null, context);
		
		//Add Map
		addMap(detailView);
		
		//Add Info
		bindInfo(detailView);
		
		//Form items
		addItems(detailView);

		return detailView;
	}
	
	
	@Override
	public void onDetach() {
	}
	
	
	/******************************************************************************************************
	 * OnClickListener
	 */
	@Override
	public void onClick(View view) {
		// Clicks are dispatched by view id, so an item row reaches the first case only if its view
		// carries the detailItem id.
		switch(view.getId()) {
			case R.id.detailItem:
				FieldItem item = (FieldItem) view.getTag();
				// A row without a FieldItem tag, or an item without a handler, does nothing.
				NavigationHandler handler = item != null ? item.getNavigationHandler() : null;
				
				//Handle accordingly
				if(handler != null) {
					handler.navigate(context);
				}
				break;
				
			case R.id.directions:
				//Launch Google Maps to handle navigation
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, location.getGoogleMapsUri());
				context.startActivity(intent);
				break;
		}
	}

}
