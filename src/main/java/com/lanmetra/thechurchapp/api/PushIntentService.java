/*
 * Handles incoming GCM messages in the background and turns them into system notifications.
 * onHandleIntent drops repeated collapse keys, takes the text from one of three extras and passes
 * an optional actions payload to showNotification. That builds a notification whose tap sends a
 * broadcast to PushActivationReceiver carrying those actions.
 */
package com.lanmetra.thechurchapp.api;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.AppUtil;

import java.util.Random;
import java.util.Set;

public class PushIntentService extends IntentService {
	public PushIntentService() {
		super("PushIntentService");

		PushBroadcastReceiver.initialize();
		Log.d("PushIntentService", "Starting intent service YOUR_GCM_SENDER_ID");
	}

	/**
	 * Shows nothing for a null message.
	 */
	private static void showNotification(Context context, String message, Bundle actions) {
		if (message != null) {
			// Starts from the message hash and adds each action value's hash, so different
			// payloads get separate PendingIntents, while an identical payload reuses one and
			// FLAG_UPDATE_CURRENT refreshes its extras.
			int requestCode = message.hashCode();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String title = context.getString(R.string.app_name);
			Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			long when = System.currentTimeMillis();
			
			Intent intent = new Intent(context, PushActivationReceiver.class);

			if (actions != null) {
				Set<String> keys = actions.keySet();
				
				for (String key : keys) {
					String value = actions.getString(key);
					
					requestCode += value.hashCode();
					intent.putExtra(key, value);
				}
			}
				
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setAutoCancel(true) 
				.setContentIntent(pendingIntent)
				.setContentText(message)
				.setContentTitle(title)
				.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AppUtil.getNotificationIconId() : R.mipmap.icon)
				.setSound(ringtone)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title))
				.setTicker(message)
				.setWhen(when);

			Notification notification = builder.build();
			// A random id keeps each notification separate instead of replacing an earlier one.
			notificationManager.notify(new Random().nextInt(), notification);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Only GCM messages with extras are handled; other message types are ignored.
		if (!intent.getExtras().isEmpty() && "gcm".equals(messageType)) {
			SharedPreferences settings = TheChurchApp.getPreferences();
			String prevCollapseKey = settings.getString("prevPushCollapseKey", null);
			String collapseKey = intent.getStringExtra("collapse_key");
			
			// Shown when there is no collapse key, a key other than the last one stored, or
			// do_not_collapse; e.g. keys news, news, event, news show the first, third and fourth.
			if ((collapseKey == null) || !collapseKey.equals(prevCollapseKey) || collapseKey.equals("do_not_collapse")) {
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putString("prevPushCollapseKey", collapseKey);
				// commit writes synchronously, so the stored key is in place before the
				// notification is built.
				editor.commit();

				// Text comes from msg, then message, then default; if all three are missing,
				// showNotification does nothing.
				String message = intent.getStringExtra("msg");
				
				if (message == null) {
					message = intent.getStringExtra("message");
				}
				
				if (message == null) {
					message = intent.getStringExtra("default");
				}
				
				Bundle actions = new Bundle();

				if (intent.hasExtra("actions")) {
					actions.putString("actions", intent.getStringExtra("actions"));
				}
					
				// An empty bundle becomes null so the PendingIntent carries no action extras.
				showNotification(this, message, !actions.isEmpty() ? actions : null);
			}
		}
	}
}
