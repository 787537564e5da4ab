// Stand-in for Google Play services' GoogleCloudMessaging (Play services and the push service are
// not here): registers the device for push and reads the type of a push message intent. A device
// token is handed out only when a test has set one with setToken; otherwise registering fails with
// an IOException, as on a device without Play services.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging
{
	/** The device token a registration returns; null means the push service is not available. */
	private static String	token	= null;

	/**
	 * Test hook: registrations return this token from now on; null makes them fail again.
	 */
	public static void setToken(String deviceToken)
	{
		token = deviceToken;
	}

	/**
	 * A new instance every call, unlike Play services, which shares one.
	 */
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	private GoogleCloudMessaging()
	{
	}

	/** Registers the device with the given senders and returns its device token. */
	public String register(String... senderIds) throws IOException
	{
		if (null == token)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return token;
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
