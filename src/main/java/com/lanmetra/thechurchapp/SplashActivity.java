/*
 * Entry activity that logs display info, initializes the app and locks phones to portrait. In an
 * app utility build it opens AppUtilityActivity; otherwise it reads any deep link and launches
 * MainActivity. A link with the expected scheme and host carries a URL-safe Base64 first path
 * segment, which is decoded, wrapped in brackets and parsed into an ActionHandler. A navigation
 * handler from the link is stored in TheChurchApp.pendingActionHandler for
 * MainActivity.initializeContent to apply. Either way this activity finishes after launching the
 * next one.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.DebugLog;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

public class SplashActivity extends Activity
{
	
	private void initSplash()
	{
		logDeviceInfo();
		
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		TheChurchApp.onSplashStarted();
		TheChurchApp.initialize();
	}
	
	
	private void logDeviceInfo()
	{
		DebugLog.log("SplashActivity", this.getPackageName());
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
		
		DebugLog.log("SplashActivity", metrics.widthPixels + "x" + metrics.heightPixels);
		DebugLog.log("SplashActivity", metrics.toString());
	}

	
	
	private Boolean isAppUtilityBuild()
	{
		return "apputility".equals("YOUR_APP_KEY");
	}
	
	
	private void launchAppUtility()
	{
		if (!isFinishing()) {
			Intent intent = new Intent(this, AppUtilityActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	
	/** True when the link is one of the app's own shortcuts, which AppShortcutManager publishes. */
	private boolean isAppShortcut(Uri link)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
			return false;
		// Dynamic shortcuts exist only from API 25; a link counts as a shortcut only if it equals
		// a shortcut intent's data URI exactly.
		for (ShortcutInfo shortcut : getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
			if (shortcut.getIntent() != null && link.equals(shortcut.getIntent().getData()))
				return true;
		}
		return false;
	}

	
	private void handleDeepLink()
	{
		if (isFinishing()) {
			return;
		}

		TheChurchApp.setCurrentActivity(this);
		
		ActionHandler jsonHandler = null;
		String jsonSelectHandler = null;
		
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		
		// Links with any other scheme or host still launch MainActivity, but with no pending
		// handler.
		if (data != null && "sapyourappkey".equals(data.getScheme()) && "sap".equals(data.getHost()))
		{
			List<String> params = data.getPathSegments();
			String param = params != null && params.size() > 0 ? params.get(0) : null;
			String me2eUrl = null;
			try {
				// A missing or malformed segment throws; the exception is swallowed, leaving
				// me2eUrl null so no handler is built.
				me2eUrl = new String(Base64.decode(param, Base64.URL_SAFE));
			} catch (Exception ex) {}

			if (StringUtils.isNotEmpty(me2eUrl)) {
				// Example: decoded text X becomes "[X]" before it is passed to CreateHandler.
				jsonSelectHandler = String.format("[%s]", me2eUrl);
				try {
					jsonHandler = ActionHandler.CreateHandler(jsonSelectHandler);
					Log.d("SplashActivity", "ActionHandler is " + (jsonHandler == null ? "NULL" : "NOT NULL"));
				} catch (Exception ex) {}

				if (jsonHandler != null && jsonHandler instanceof NavigationHandler) {
					// The link is open to any other app or page: only the app's own shortcuts set headers.
					if (jsonHandler.headers != null && isAppShortcut(data)) {
						for (Map.Entry<String, String> entry : jsonHandler.headers.entrySet()) {
							BasicHeader header = new BasicHeader(entry.getKey(), entry.getValue());
							NetworkUtil.setHeader(header);
						}
					}

					// Only navigation handlers are kept; MainActivity selects or opens them once
					// its content is built.
					TheChurchApp.pendingActionHandler = jsonHandler;
				}
			}
		}
		
		
		// launch MainActivity!!!
		MainActivity.launch("YOUR_APP_KEY", this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Finishing here keeps the splash out of the back stack.
		finish();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initSplash();

		if (DeviceUtil.isLargeScreenLayout() == false) {
			// phones are portrait-only
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		if (isAppUtilityBuild()) {
			launchAppUtility();
		} else {
			handleDeepLink();
		}
	}


	@Override
	public void onStop()
	{
		super.onStop();
		
		// Reports each stop to the app through the same pause hook MainActivity calls.
		TheChurchApp.onActivityPaused();
	}
}
