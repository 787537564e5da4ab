package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.AppUtil;

/**
 * The application: hands out the app's context and preferences, and keeps the app-wide state of
 * one run (the activity in front, a handler waiting for MainActivity, the debug-mode notice).
 */
public class TheChurchApp extends Application
{
	private static final String PREF_LAUNCH_COUNT = "launchCount";
	private static final String PREF_DEBUG_MODE = "debugMode";

	private static TheChurchApp instance = null;
	private static Activity currentActivity = null;
	/**
	 * These statics last for the process. initialized is reset only by onMainActivityFinished.
	 */
	private static boolean initialized = false;
	private static boolean debugModeNotice = false;

	/**
	 * A handler from a deep link or a push message, selected by MainActivity once its tabs exist.
	 */
	public static ActionHandler pendingActionHandler = null;



	@Override
	public void onCreate()
	{
		super.onCreate();
		// Application.onCreate runs before any activity, so the static getters have a context from
		// then on.
		instance = this;
	}



	public static Context getAppContext() { return instance; }

	/**
	 * The activity in front, for what needs an activity (starting a sign-in); else the app.
	 */
	public static Context getCurrentContext()
	{
		return currentActivity != null ? currentActivity : instance;
	}



	/**
	 * Once per run of the app (until MainActivity finishes): a debug mode left on announces itself.
	 */
	public static void initialize()
	{
		if (!initialized)
		{
			initialized = true;
			// The notice comes from the stored setting only at the first initialize of a run.
			debugModeNotice = getPreferences().getBoolean(PREF_DEBUG_MODE, false);
		}
	}



	/**
	 * Every start through the splash screen counts as a launch.
	 */
	public static void onSplashStarted()
	{
		// commit writes synchronously, so the new count is stored before this returns.
		getPreferences().edit().putInt(PREF_LAUNCH_COUNT, getLaunchCount() + 1).commit();
	}



	public static int getLaunchCount()
	{
		return getPreferences().getInt(PREF_LAUNCH_COUNT, 0);
	}



	/**
	 * The setup of the main app has loaded: uploads left queued by an earlier run go out now.
	 */
	public static void onAppSetupComplete()
	{
		AsyncDataUploader.transmitQueuedItems();
	}



	public static void onMainActivityFinished()
	{
		// The next initialize reads the debug setting again.
		initialized = false;
	}



	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}

	public static void setCurrentActivity(Activity activity)
	{
		currentActivity = activity;
	}

	/**
	 * With no activity in front, a push message starts the app instead of navigating.
	 */
	public static void onActivityPaused()
	{
		currentActivity = null;
	}



	public static SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}



	/**
	 * Images are cached per app version, so an update loads them again.
	 */
	public static String getCacheVersion()
	{
		return AppUtil.getVersionCode();
	}



	/**
	 * Turning debug mode on shows the notice on the next start of MainActivity.
	 */
	public static void setDebugMode(boolean on)
	{
		getPreferences().edit().putBoolean(PREF_DEBUG_MODE, on).commit();
		// Turning debug mode off also clears a pending notice.
		debugModeNotice = on;
	}

	public static boolean isDebugMode()
	{
		// Read from preferences on each call. The notice, by contrast, holds for the whole run.
		return getPreferences().getBoolean(PREF_DEBUG_MODE, false);
	}

	public static boolean hasDebugModeNotice()
	{
		return debugModeNotice;
	}

	public static void clearDebugModeNotice()
	{
		debugModeNotice = false;
	}
}
