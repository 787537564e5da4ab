// Stand-in for Google Play services' GoogleCloudMessaging (Play services and the push service are
// not here): reads the type of a push message intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	private GoogleCloudMessaging()
	{
	}

	/**
	 * The message_type extra of the intent; a message without one is a plain data message,
	 * "gcm".
	 */
	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return (null != type) ? type : "gcm";
	}
}
