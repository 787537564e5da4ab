/*
 * Boots the app's main screen: it shows a splash layout, resolves an app key through ApiManager,
 * requests the "setup" feed and turns it into an ApplicationStructure, then builds a tabbed
 * ViewPager over its navigation items. Control runs onCreate, loadAppKey, onResolved, FeedLoaded,
 * onStructureReady and then initializeContent, which is held back until at least 2000 ms after
 * onCreate. A resolver or feed error opens the error activity and finishes this one. The structure
 * is handed across configuration changes, so a recreated activity builds content at once.
 * NavigationPagerAdapter keeps the pager page and the action bar tab in step, with at most five of
 * each.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.AppKeyResolverListener;
import com.lanmetra.thechurchapp.api.ContentViewCallback;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.audio.AudioLibrary;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ActivityBackground;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppShortcutManager;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenuController;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements FeedListener, AppKeyResolverListener, ContentViewCallback
{
	/**
	 * Set in onCreate; onStructureReady measures from it to keep the splash up for at least 2000
	 * ms.
	 */
	private long startTimeMillis = 0;
	/**
	 * Used by isActivityDestroyed below API 17; onDestroy sets it before anything else.
	 */
	private boolean destroyed = false;
	private AppMenuController appMenu = null;
	private int pendingCount = 0;
	private MainActivity.NavigationPagerAdapter pagerAdapter = null;
	private ApplicationStructure appStructure = null;
	/**
	 * Built in setupTitleView and attached by setTitleClickable only while the selected tab's
	 * handler supports the title action.
	 */
	private View.OnClickListener titleClickListener = null;
	
	
	
	/**
	 * Clears the app menu's history, then starts SubAppMainActivity for a sub app or MainActivity
	 * otherwise. The "appKey" extra is read back by loadAppKey and onDestroy. The cast after
	 * startActivity means from must be an Activity, or a ClassCastException is thrown once the
	 * activity has already been started.
	 */
	public static void launch(String appKey, Context from, int flags)
	{
		AppMenuController.clearHistory();
		
		Class<?> activityCls = AppInstance.getOrCreate(appKey).isSubApp() ? SubAppMainActivity.class : MainActivity.class;
		Intent intent = new Intent(from, activityCls);
		intent.addFlags(flags);
		intent.putExtra("appKey", appKey);
	    from.startActivity(intent);
	    ((Activity)from).overridePendingTransition(0, 0);
	}
	
	
	
	private void loadAppKey()
	{
		// show spinner if load takes too long
		final Handler handler = new Handler();
		// The runnable is posted once and reveals the spinner 2000 ms after loading begins.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ViewUtils.setVisibleAnimated(findViewById(R.id.splash_spinner), true, MainActivity.this);
			}
		}, 2000);
		
		// get the app key
		Intent intent = getIntent();
		String appKey = intent.getStringExtra("appKey");
		// With no key in the intent, a non-utility build falls back to the key constant, while an
		// app utility build passes null to requestSetup.
		if (appKey == null && !ApiManager.isAppUtility())
		{
			appKey = "YOUR_APP_KEY";
		}
		// This activity receives the result through onResolved or onResolveError.
		ApiManager.getInstance().requestSetup(appKey, this);
	}
	
	
	
	private void setupTitleView()
	{
		final FadingTextView txtTitle = (FadingTextView)findViewById(R.id.actionbar_title);
		getSupportActionBar().setTitle(null);
		if (txtTitle != null)
		{
			txtTitle.setText("Sample Chapel");
			txtTitle.setClickable(false);
		}
		
		final MainActivity activity = this;
		
		// The listener reads pagerAdapter when it is clicked, not when it is built, so it can be
		// made before any content exists. A click goes to the current tab's navigation handler.
		this.titleClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NavigationItem item = activity.pagerAdapter != null ? activity.pagerAdapter.currentNavigationItem() : null;
				NavigationHandler navHandler = item != null ? item.getNavigationHandler() : null;
				if (navHandler != null)
				{
					navHandler.onActionItemClicked(R.id.actionbar_title);
				}
			}
		};
	}
	
	
	
	private void initializeContent()
	{
		Log.i("MainActivity", "initializeContent()");
		
		// This method can run from a delayed post, so it stops if the activity has finished or
		// been destroyed in the meantime.
		if (isFinishing() || isActivityDestroyed())
			return;
		
		if (!DeviceUtil.isLargeScreenLayout())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		ActivityBackground.applyDefaultBackground(this);
		
		ViewPager layout = new ViewPager(this);
		// The adapter's constructor makes itself the pager's adapter and page listener. The pager
		// needs an ID before setContentView so that FragmentStatePagerAdapter can attach its
		// fragments and restore their state.
		pagerAdapter = new NavigationPagerAdapter(this, layout);
		layout.setId(R.id.viewPager);
		// At most five pages exist, so a limit of four keeps every page alive whichever one is
		// shown.
		layout.setOffscreenPageLimit(4);
		
		setContentView(layout);
		// appStructure must be non-null here; callers reach this only after a successful parse or
		// with a retained structure.
		pagerAdapter.setNavigationItems(appStructure.navigationItems);
		
		appMenu = AppMenuController.create(this);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// The side menu trigger is registered only when the menu controller has a drawer
			// toggle; otherwise the up arrow is turned off.
			if (appMenu != null && appMenu.getDrawerToggle() != null)
			{
				AppInstance.getCurrent().getTriggerManager().registerTrigger(TriggerKey.SIDEMENU, R.id.app_menu_button);
			}
			else
			{
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
			
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// onCreate hides the bar during loading, so it is usually shown at once here; a bar
			// that is already showing is shown again 100 ms later.
			if (!actionBar.isShowing()) actionBar.show();
			else layout.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					actionBar.show();
				}
			}, 100);
		}
		
		TheChurchApp.setCurrentActivity(this);
		
		AppInstance.getCurrent().getTriggerManager().setActivity(this);

		// Takes the handler SplashActivity stored from a deep link and clears it so it is not
		// applied a second time.
		selectActionHandler(TheChurchApp.pendingActionHandler);
		TheChurchApp.pendingActionHandler = null;
	}
	
	
	
	private void logDebugMode()
	{
		AppUtil.showToast(this, "Debug mode is ON");
	}
	
	
	
	private boolean isActivityDestroyed()
	{
		// Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1); older devices use the
		// flag set in onDestroy.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? this.isDestroyed() : this.destroyed;
	}
	
	
	
	@Override
	public void FeedLoadError(Exception error)
	{
		Log.e("MainActivity", "Structure Load Error: " + error.toString());
		if (!isFinishing())
		{
			AppUtil.launchErrorActivity(this);
			finish();
		}
	}

	
	
	@Override
	public void FeedLoaded(String json, int status, Map<String,String> headers)
	{
		boolean success = true;
		Exception error = null;
		try
		{
			// XML bodies are filled in by the structure's own parser. Any other body goes through
			// Gson, which reads only @Expose fields and uses NavigationHandlerAdapter's factory
			// for navigation handler values.
			if (StringUtils.isXml(json))
			{
				appStructure = new ApplicationStructure();
				@SuppressWarnings("rawtypes")
				Parser parser = appStructure.getParser();
				if (parser != null)
				{
					parser.parse(json, appStructure);
				}
			}
			else
			{
				Gson gson = new GsonBuilder()
				        .excludeFieldsWithoutExposeAnnotation()
				        .registerTypeAdapterFactory(NavigationHandlerAdapter.factory)
				        .create();
				appStructure = gson.fromJson(json, ApplicationStructure.class);
			}
		}
		catch (Exception ex)
		{
			success = false;
			error = ex;
		}
		
		// An empty or null body parses to no structure without an exception.
		if (!success || appStructure == null)
		{
			// Covers a parse that returned no structure without throwing, so FeedLoadError always
			// gets a non-null exception.
			if (error == null) error = new Exception("Structure failed to load");
			// Clears any half-built structure left by a parser that threw partway through.
			appStructure = null;
			FeedLoadError(error);
		}
		else if (!AppInstance.getCurrent().isBlockAppLaunch())
		{
			// When launch is blocked nothing is built yet; a later showContent call runs
			// onStructureReady instead.
			onStructureReady();
		}
	}


	public void onStructureReady()
	{
		if (appStructure.header != null)
		{
			AppInstance.getCurrent().applyBrandColor(appStructure.header.tintColorHex);
		}
		
		// load shortcuts on initial load
		if (!ApiManager.isAppUtility() && !AppInstance.getCurrent().isSubApp())
		{
			AppShortcutManager.getInstance().loadData();
		}
		
		// Example: if the structure is ready 700 ms after onCreate, initializeContent is posted
		// with a 1300 ms delay; at 2500 ms it runs at once. At exactly 2000 ms it is posted with a
		// zero delay.
		long msDiff = (new Date()).getTime() - startTimeMillis;
		if (msDiff > 2000)
		{
			initializeContent();
		}
		else
		{
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					initializeContent();
				}
			}, 2000 - msDiff);
		}
	}


	
	/**
	 * Needs pagerAdapter and appStructure, so it is only usable after initializeContent. It
	 * accepts only navigation handlers and compares them with equals against the first getCount()
	 * items, at most five. A match selects that tab, which fires onTabSelected; otherwise the
	 * handler is stamped with a timestamp extra and opened separately, showing the "content
	 * unavailable" error if that fails.
	 */
	public void selectActionHandler(ActionHandler actionHandler)
	{
		if (actionHandler == null || !(actionHandler instanceof NavigationHandler))
			return;
		
		NavigationHandler navHandler = (NavigationHandler)actionHandler;
		
		List<NavigationItem> items = this.appStructure.navigationItems;
		int index = -1;
		for (int i = 0; i < this.pagerAdapter.getCount(); i++)
		{
			if (navHandler.equals(items.get(i).getNavigationHandler()))
			{
				index = i;
				break;
			}
		}
		
		if (index >= 0)
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setSelectedNavigationItem(index);
			}
		}
		else
		{
			navHandler.setExtra("sapTimestamp", String.valueOf(System.currentTimeMillis()));
			NavigationHandler.navigateOrShowError(navHandler, this, R.string.error_content_is_unavailable, 0);
		}
	}


	@Override
	public void onResolveError(Exception error)
	{
		Log.e("MainActivity", "App Key Resolver Error: " + (error != null ? error.toString() : "unknown"));
		if (!isFinishing())
		{
			AppUtil.launchErrorActivity(this);
			finish();
		}
	}


	@Override
	public void onResolved(String appKey)
	{
		// The resolved key is used to request the "setup" feed, which answers through FeedLoaded
		// or FeedLoadError.
		ApiManager.getInstance().requestFeed(appKey, "setup", this);		
	}

	@Override
	public void showContent(boolean force)
	{
		// Does nothing until a structure has parsed. Each call schedules another initializeContent
		// through onStructureReady.
		if (appStructure != null)
		{
			onStructureReady();
		}
	}
	
	
	
	/**
	 * Acts as the pager's adapter, its page listener and the listener for every tab, so a swipe
	 * selects the matching tab and a tab tap moves the pager. Both paths load that tab's data.
	 */
	public static class NavigationPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener
	{
		private final MainActivity activity;
		private final ActionBar actionBar;
		private final ViewPager viewPager;
		private List<NavigationItem> navigationItems;
		
		
		
		public NavigationPagerAdapter(MainActivity activity, ViewPager viewPager)
		{
			// The action bar is captured once here, so setNavigationItems adds tabs to whichever
			// bar existed when the adapter was made.
			super(activity.getSupportFragmentManager());
			this.actionBar = activity.getSupportActionBar();
			this.activity = activity;
			this.viewPager = viewPager;
			this.viewPager.setAdapter(this);
			
			this.viewPager.addOnPageChangeListener(this);
		}
		
		
		
		private void loadTabData(int index)
		{
			NavigationItem item = this.navigationItems.get(index);
			NavigationHandler navHandler = item.getNavigationHandler();
			if (navHandler != null)
			{
				navHandler.loadData();
			}
		}
		
		
		public NavigationItem currentNavigationItem()
		{
			int index = this.viewPager.getCurrentItem();
			// Maps the pager's current page index to the item at the same position.
			return index >= 0 ? this.navigationItems.get(index) : null;
		}
		
		
		
		/**
		 * Adds a tab for each of the first five items only, matching getCount. Titles longer than
		 * 10 characters are broken across two lines; for example, a 13-character name is split
		 * near its middle. notifyDataSetChanged then has the pager build its pages.
		 */
		public void setNavigationItems(List<NavigationItem> items)
		{
			this.navigationItems = items;
			if (items != null)
			{
				int index = 0;
				for (NavigationItem item : this.navigationItems)
				{
					if (index >= 5) break;

					String title = item.getName();
					if (title != null && title.length() > 10){
						title = FormatUtil.breakLineAtMiddle(title);
					}
					
					ActionBar.Tab tab = this.actionBar.newTab().setText(title).setTabListener(this);
					this.actionBar.addTab(tab);
					index++;
				}
			}
			notifyDataSetChanged();
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			if (this.navigationItems != null)
			{
				NavigationItem item = this.navigationItems.get(position);
				// When a page's fragment is destroyed, the item gets a copy of its handler, so the
				// next getItem asks the copy for a fragment.
				item.setNavigationHandler(item.getNavigationHandler().copy());
				
				super.destroyItem(container, position, object);
			}
		}
		
		
		@Override
		public int getCount()
		{
			// Example: seven navigation items give five pages, the same number as the tabs.
			return this.navigationItems != null ? Math.min(this.navigationItems.size(), 5) : 0;
		}

		
		@Override
		public Fragment getItem(int position)
		{
			if (this.navigationItems == null)
				return null;
			
			Log.d("MainActivity", "getItem(" + position + ")");

			NavigationItem item = this.navigationItems.get(position);
			NavigationHandler navHandler = item.getNavigationHandler();
			if (navHandler != null)
			{
				// Items without a handler get a BlankFragment, so every position still has a page.
				return navHandler.getFragment();
			}
			else
			{
				return new BlankFragment();
			}
		}
		
		
		
		@Override
		public void onPageScrollStateChanged(int state) {}
		
		
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		
		
		@Override
		public void onPageSelected(int position)
		{
			if (this.navigationItems == null) return;
			
			Log.d("MainActivity", "onPageSelected(" + position + ")");
			// Selecting the tab that matches the swiped page keeps the tab bar in step with the
			// pager.
			this.actionBar.setSelectedNavigationItem(position);
			loadTabData(position);
		}
		
		
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {}
		
		
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
		{
			if (this.navigationItems == null) return;
			
			final int index = tab.getPosition();
			
			Log.d("MainActivity", "onTabSelected(" + index + ")");
			this.viewPager.setCurrentItem(index);
			loadTabData(index);
			// Each tab selection resets the title text to the fixed string.
			this.activity.setActionBarTitle("Sample Chapel");

			// getItem asks the handler for its fragment, and that fragment is told it is now the
			// active tab.
			Fragment fragment = getItem(index);
			if (fragment != null && fragment instanceof HandlerFragment)
			{
				((HandlerFragment)fragment).onTabActive(true);
			}
			
			NavigationItem item = this.navigationItems.get(index);
			NavigationHandler navHandler = item.getNavigationHandler();
			if (navHandler != null)
			{
				// The title becomes clickable only if the handler supports the title action. An
				// item with no handler leaves the previous state in place.
				this.activity.setTitleClickable(navHandler.supportsActionItem(R.id.actionbar_title));
			}
		}



		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
		{
			// Tells the fragment for the tab being left that it is no longer active; getItem
			// returns null when there are no items.
			Fragment fragment = getItem(tab.getPosition());
			if (fragment != null && fragment instanceof HandlerFragment)
			{
				((HandlerFragment)fragment).onTabActive(false);
			}
		}
		
		
	}


	@Override
	public void onStart()
	{
		super.onStart();
		
		// The debug-mode toast is shown once, and then the notice is cleared.
		if (TheChurchApp.hasDebugModeNotice())
		{
			logDebugMode();
			TheChurchApp.clearDebugModeNotice();
		}
	}
	
	
	
	@Override
	public void onTrimMemory (int level)
	{
		super.onTrimMemory(level);
		
		// Passes the memory-trim level on to the image-loading components built by
		// AppComponentFactory.
		AppComponentFactory.create(this).onTrimMemory(level);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("MainActivity", "starting onCreate()");
		super.onCreate(savedInstanceState);
		
		TheChurchApp.initialize();
		
		// Start of the minimum splash period measured in onStructureReady.
		this.startTimeMillis = (new Date()).getTime();
		
		// don't animate into/out of activity
		overridePendingTransition(0, 0);
		
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);

		// The splash layout is set only on a fresh start, not when the activity is restored from
		// saved state.
		if (savedInstanceState == null)
			setContentView(R.layout.splash);
		
		setupTitleView();
		AudioLibrary.checkAndMigrateAudioDownloads(this);
		AppUtil.updateSecurityProvider(this);
		
		// A structure handed over by onRetainCustomNonConfigurationInstance skips the whole key
		// and feed load when it has content.
		this.appStructure = (ApplicationStructure)getLastCustomNonConfigurationInstance();
		if (this.appStructure == null || !this.appStructure.hasContent())
		{
			if (DeviceUtil.isLargeScreenLayout() == false) {
				// phones are portrait-only
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}

			ActionBar actionBar = getSupportActionBar();
			// The bar stays hidden while loading; initializeContent shows it again.
			if (actionBar != null) actionBar.hide();

			loadAppKey();
			Log.i("MainActivity", "finishing onCreate()");
		}
		else
		{
			initializeContent();
		}
	}


	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy so that isActivityDestroyed already reports true on devices
		// below API 17.
		destroyed = true;
		super.onDestroy();
		if (appMenu != null)
			appMenu.release();
		// Runs only when the activity is really finishing, not when it is recreated for a
		// configuration change.
		if (this.isFinishing())
		{
			// the app instance removed is this activity's own, which a sub app that failed to load never made current
			String appKey = getIntent().getStringExtra("appKey");
			if (appKey != null)
				AppInstance.setCurrent(AppInstance.getOrCreate(appKey));
			// Removes whichever instance is current; the line above makes that the instance for
			// this activity's key when one was passed.
			AppInstance.removeCurrent();
			
			TheChurchApp.onMainActivityFinished();
		}
	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back is first offered to the selected tab's HandlerFragment; if it returns true, the key
	    // press is consumed there.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && this.pagerAdapter != null)
			{
				int position = actionBar.getSelectedNavigationIndex();
				Fragment fragment = this.pagerAdapter.getItem(position);
				if (fragment != null && fragment instanceof HandlerFragment)
				{
					if (((HandlerFragment)fragment).onBackKeyPressed()) return true;
				}
			}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		// The drawer toggle gets first chance at the item; only if it does not consume it is the
		// now-playing button checked, which opens the audio player.
		if (appMenu != null && appMenu.getDrawerToggle() != null)
		{
			result = appMenu.getDrawerToggle().onOptionsItemSelected(item);
		}
		
		if (!result)
		{
			switch (item.getItemId())
			{
				case R.id.nowPlayingButton:
					AudioPlayer player = AudioPlayer.getInstance();
					player.show(this);
					result = true;
					break;
					
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}

	    return result;
	}
	
	
	@Override
	public void onPause()
	{
	    super.onPause();

	    if (this.isFinishing())
	    {
	    	if (appMenu != null)
	    	{
	    		// On finish, this activity's structure is removed from the app menu's history.
	    		appMenu.removeFromHistory(appStructure);
	    	}
	    }
	    
	    TheChurchApp.onActivityPaused();
	}

	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Adds the now-playing button every time the menu is prepared; returning true keeps the
		// menu displayed.
		AppUtil.addNowPlayingButton(menu, this);
	    return true;
	}


	@Override
	public void onResume()
	{
	    super.onResume();

	    TheChurchApp.setCurrentActivity(this);
	    
	    if (appMenu != null)
	    {
	    	// Re-syncs the side menu's selection with this activity's structure each time it
	    	// resumes.
	    	appMenu.syncSelection(appStructure);
	    }
	}

	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The value returned here is what getLastCustomNonConfigurationInstance gives onCreate
		// after a configuration change.
		return this.appStructure;
	}

	
	
	@Override
	public void setActionBarTitle(String title)
	{
		FadingTextView txtTitle = (FadingTextView)findViewById(R.id.actionbar_title);
		if (txtTitle != null)
		{
			txtTitle.setText(title);
		}
	}
	
	
	public void setTitleClickable(boolean clickable)
	{
		FadingTextView txtTitle = (FadingTextView)findViewById(R.id.actionbar_title);
		if (txtTitle != null)
		{
			txtTitle.setClickable(clickable);
			// Turning clickability off also removes the listener, so taps on the title do nothing.
			txtTitle.setOnClickListener(clickable ? this.titleClickListener : null);
		}
	}
	
	
}
