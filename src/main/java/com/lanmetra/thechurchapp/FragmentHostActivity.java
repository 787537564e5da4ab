package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.widgets.FadingTextView;

/**
 * Generic activity that shows the fragment of the handler it is started with (the handler
 * parcel a NavigationHandler puts in its intent), or a fragment handed over by
 * showFragmentInNewActivity.
 */
public class FragmentHostActivity extends AppCompatActivity
{
	/**
	 * A fragment cannot travel in an intent, so it waits here for the activity that shows it.
	 */
	private static Fragment pendingFragment = null;

	/**
	 * The handler from the intent; null when the activity was started without one.
	 */
	protected NavigationHandler handler = null;

	private View.OnClickListener titleClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			handler.onActionItemClicked(R.id.actionbar_title);
		}
	};



	public static void showFragmentInNewActivity(Fragment fragment, Context context)
	{
		// Only one fragment can wait. A second call before the new activity is created replaces
		// the first.
		pendingFragment = fragment;
		Intent intent = new Intent(context, FragmentHostActivity.class);
		context.startActivity(intent);
	}



	/**
	 * Replaces the fragment shown; back returns to the previous one.
	 */
	public void showFragmentInCurrentActivity(Fragment fragment)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (fragment instanceof HandlerFragment)
			((HandlerFragment)fragment).setupCustomAnimations(ft);
		ft.replace(android.R.id.content, fragment);
		// Unlike displayFragment, this goes on the back stack, so back undoes the replacement.
		ft.addToBackStack(null);
		ft.commit();
	}



	/**
	 * Shows the activity's first fragment. It is not on the back stack, so back leaves the
	 * activity.
	 */
	protected void displayFragment(Fragment fragment)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (fragment instanceof HandlerFragment)
		{
			HandlerFragment handlerFragment = (HandlerFragment)fragment;
			handlerFragment.setupCustomAnimations(ft);

			// Only phones are held to the orientations the fragment supports.
			if (!DeviceUtil.isLargeScreenLayout())
				setRequestedOrientation(handlerFragment.getSupportedOrientations());
		}
		ft.replace(android.R.id.content, fragment);
		ft.commit();
	}



	/**
	 * Subclasses that style their own action bar return false.
	 */
	protected boolean shouldThemeActionBar()
	{
		return true;
	}



	public void setActionBarTitle(String title)
	{
		FadingTextView titleView = (FadingTextView)findViewById(R.id.actionbar_title);
		if (titleView != null)
			titleView.setText(title);
		else if (getSupportActionBar() != null) // a fragment's own toolbar (SettingsFragment) has no title view
			getSupportActionBar().setTitle(title);
	}



	public void setTitleClickable(boolean clickable)
	{
		FadingTextView txtTitle = (FadingTextView)findViewById(R.id.actionbar_title);
		if (txtTitle != null)
		{
			txtTitle.setClickable(clickable);
			// Making the title unclickable also removes the listener, so no click reaches the
			// handler.
			txtTitle.setOnClickListener(clickable ? this.titleClickListener : null);
		}
	}



	public void showActionBar(boolean visible)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (visible)
				actionBar.show();
			else
				actionBar.hide();
		}
	}



	@Override
	public void onBackPressed()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The fragment handles back first; true means it used the key.
		if (fragment instanceof HandlerFragment && ((HandlerFragment)fragment).onBackKeyPressed())
			return;

		super.onBackPressed();
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		// Before any setup has loaded (the error screen on a fresh start) there is no top bar palette.
		if (actionBar != null && shouldThemeActionBar() && AppInstance.getCurrent().displayOptions.getPalette(DisplayOptions.KEY_TOP_BAR) != null)
		{
			// A top bar color of 0 keeps the theme's background.
			int color = AppInstance.getCurrent().getTopBarColor();
			if (color != 0)
				actionBar.setBackgroundDrawable(new ColorDrawable(color));
		}

		// Read before the fragment is shown, because both the title setup and the fragment come
		// from it.
		handler = getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
		if (handler != null)
			setTitleClickable(handler.supportsActionItem(R.id.actionbar_title));

		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
		{
			if (pendingFragment != null)
			{
				displayFragment(pendingFragment);
				// Cleared once shown, so a later start without a fragment does not show it again.
				pendingFragment = null;
			}
			else if (handler != null)
			{
				Fragment fragment = handler.getFragment();
				handler.loadData();
				// When the handler has no fragment, a BlankFragment fills the screen.
				displayFragment(fragment != null ? fragment : new BlankFragment());
			}
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up finishes this activity, returning to whatever started it.
				finish();
				return true;

			case R.id.nowPlayingButton:
				AudioPlayer.getInstance().show(this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}



	@Override
	public void onPause()
	{
		super.onPause();

		// Pairs with onResume: between pause and resume the app has no activity in front.
		TheChurchApp.onActivityPaused();
	}



	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		AppUtil.addNowPlayingButton(menu, this);
		return true;
	}



	@Override
	public void onResume()
	{
		super.onResume();

		TheChurchApp.setCurrentActivity(this);
	}
}
