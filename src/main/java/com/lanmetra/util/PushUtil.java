package com.lanmetra.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.util.http.HttpRequest;

public class PushUtil {
	/**
	 * Prevents a second registration from starting while one runs. It is never reset, so there is
	 * at most one attempt per process.
	 */
	private static boolean registering = false;
	
	/** Register for push. */
	public static void registerForPush() {
		// get device token and verify the key version matches the current app version
		final SharedPreferences prefs = TheChurchApp.getPreferences();
		String deviceToken = prefs.getString("PushDeviceToken", null);
		String tokenVersion = prefs.getString("PushAppVersion", null);
		
		// get the version code
		final String versionCode = AppUtil.getVersionCode();
		
		// Re-registers when no token is stored or the stored token was saved under a different
		// version code.
		if( !versionCode.equals(tokenVersion) || deviceToken == null ) {
			final String senderId = "YOUR_PUSH_SENDER_ID";
			if( senderId.length() > 0 && !registering ) {
				registering = true;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Log.d("PushUtil", "Trying to register for push notifications");
							
							// attempt to register
						    String deviceToken = GoogleCloudMessaging.getInstance(TheChurchApp.getAppContext()).register(senderId);
							if( deviceToken != null ) {
								Log.d("PushUtil", "Got token=" + deviceToken);

								// save in the preferences
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("PushDeviceToken", deviceToken);
								editor.putString("PushAppVersion", versionCode);
								// The token and version are committed together before sending, so
								// a later call finds the stored token and sends it again.
								editor.commit();
								
								sendTokenToServer( deviceToken );
							}
						} catch (Exception e) {
							Log.e("PushUtil", "Failed to register for push notifications: " +  e.getMessage());
						}
						
						return null;
					}
				}.execute();
			}
		}
		else {
			// make sure token is sent to the server
			sendTokenToServer( deviceToken );
		}
	}
	
	/** Sends the push token to the server. */
	public static void sendTokenToServer(String token) {
		// tag the app install id, so we can associate each token with the app installation
		String pathFormat = "%s?token=%s&suiid=%s";
		// For example, the result is "<push token url>?token=abc&suiid=123".
		String pushTokenPath = String.format(pathFormat, ApiManager.getInstance().getPushTokenUrl(), token, AppUtil.getInstallId());
		
		new HttpRequest(null).send(pushTokenPath);
	}
}
