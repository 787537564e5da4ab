package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.HandlerActivity;
import com.lanmetra.util.imageloader.AppComponentFactory;

/**
 * Extension of the HandlerActivity that shows the event details view.
 * EventDetailHandler uses it as the target activity in Amazon store builds.
 */
public class AmazonEventMapActivity extends HandlerActivity {
	
	@Override
	protected void onPreContentSet() {
		// construct the content delegate 
		if (contentDelegate == null) {
			// Built only once per activity; a later onPreContentSet keeps the existing delegate.
			// The handler cast assumes this activity is only opened for an EventDetailHandler.
			contentDelegate = new EventDetailView(AppComponentFactory.create(this), (EventDetailHandler) handler, this);
		}
	}
	
}
