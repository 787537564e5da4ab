/*
 * Activity that hosts a navigation handler passed in its launch intent and shows the view supplied
 * by a ContentDelegate. onCreate unparcels the handler and calls showContent. showContent installs
 * the view and then either starts the handler's data load or, if the data is already loaded, calls
 * onDone at once. onDone sets the action bar title from the handler and passes the event on to the
 * delegate; onCancel and onResume also pass their events on. Configuration changes rebuild the
 * content so the layout matches the new screen shape.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amazon.geo.maps.MapActivity;
import com.lanmetra.thechurchapp.api.ActionCallback;
import com.lanmetra.thechurchapp.api.ContentViewCallback;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.map.ContentDelegate;

/**
 * HandlerActivity - generic activity for hosting content handlers
 * 
 */
public class HandlerActivity extends MapActivity implements ActionCallback, ContentViewCallback {
	
	/* Fields ****************************************************/
	protected ContentDelegate contentDelegate;
	protected FragmentCompatNavigationHandler handler = null;
	
	/* Private ***************************************************/
	private void showContent() {
		// If the intent carried no handler parcel, no content view is set.
		if (handler != null) {
			onPreContentSet();
			// The activity, acting as ActionCallback and ContentViewCallback, is given to the
			// handler before loadData is called.
			handler.setHandlerFragmentCompatCallback(this);
			setContentView(createContentView());
			
			// If a download is already in progress, loadData leaves it running and does not start
			// another, so calling this again after a configuration change does not fetch the data
			// twice.
			if (!handler.hasData())
				handler.loadData();
			else
				onDone();
		}
	}

	/* Instance **************************************************/
	@Override
	public void onDone() {
		// A failed or still-pending load leaves the title unchanged.
		if (handler != null && handler.hasData())
			setActionBarTitle(handler.getTitle());
		
		if (contentDelegate != null)
			contentDelegate.onDone();
	}

	@Override
	public void onCancel() {
		if (contentDelegate != null)
			contentDelegate.onCancel();
	}

	protected void onPreContentSet() {
		
	}

	public View createContentView() {
		return contentDelegate != null ? contentDelegate.getContentView() : null;
	}
	
	/**
	  * Whether a route is displayed on the map.
	  * @return false by default
	  */
	 protected boolean isRouteDisplayed() {
		 return false;
	 }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On a small screen, a turn to landscape is forced back to portrait instead of being
		// re-rendered; large screens are re-rendered in either orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !DeviceUtil.isLargeScreenLayout())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			// renders the content every time so we can switch from phone layout <-> tablet layout (embedded route panel)
			showContent();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // add back button with up navigation to action bar
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setLogo(AppUtil.getActionBarIconId());
        }

		// Requests a 32-bit RGBA window surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);

        // throws ClassCastException if an incorrect type is passed
        handler = (FragmentCompatNavigationHandler)intent.getParcelableExtra("keyHandlerParcel");
		
		showContent();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; close activity
	        finish();
	        break;
		// Handles the now-playing item that onPrepareOptionsMenu adds through AppUtil.
		case R.id.nowPlayingButton:
			// show now playing panel
			AudioPlayer.getInstance().show(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to be shown; returning true lets the menu be displayed.
		AppUtil.addNowPlayingButton(menu, this);
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (contentDelegate != null)
			contentDelegate.onResume();
	}


	/* Interface implementations *********************************/
	@Override
	public void setActionBarTitle(String title) {
		if (getActionBar() != null) {
			// The title goes into a FadingTextView with the id actionbar_title; if the current
			// layout has no such view, nothing happens.
			FadingTextView titleView = (FadingTextView)findViewById(R.id.actionbar_title);
			if (titleView != null)
				titleView.setText(title);
		}
	}
}
