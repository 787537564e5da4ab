// Stand-in for Google Play services' device registration for push (Play services are not here),
// under the obfuscated names PushUtil uses: a(context) gets it, a(senderId) returns the device
// token. A token is handed out only when a test has set one with setToken; otherwise registering
// fails with an IOException, as on a device without Play services.
package com.google.android.gms.b;

import android.content.Context;

import java.io.IOException;

public class a_2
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

	public static a_2 a(Context context)
	{
		return new a_2();
	}

	private a_2()
	{
	}

	public String a(String senderId) throws IOException
	{
		if (null == token)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return token;
	}
}
