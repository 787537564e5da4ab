// Stand-in for the Facebook SDK's CallbackManager (the SDK and its login service are not here),
// under the obfuscated names FacebookAuthenticator uses: a_2.a() makes one, a(requestCode,
// resultCode, data) hands it a login result, which goes on to the registered login callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.c.o;

public class e
{
	/** Request code of a login result. */
	public static final int		LOGIN_REQUEST_CODE	= 0xFB;
	/** Extra of a login result that holds the access token. */
	public static final String	EXTRA_ACCESS_TOKEN	= "access_token";

	/** Factory. */
	public static final class a_2
	{
		public static e a()
		{
			return new e();
		}
	}

	private h<o>	loginCallback	= null;

	private e()
	{
	}

	/**
	 * Where the login manager registers the login callback.
	 */
	public void setLoginCallback(h<o> callback)
	{
		this.loginCallback = callback;
	}

	/**
	 * A login result with an access token is a success; any other login result is a cancel.
	 * Returns whether the result was a login result for a registered callback.
	 */
	public boolean a(int requestCode, int resultCode, Intent data)
	{
		if (LOGIN_REQUEST_CODE != requestCode || null == loginCallback)
			return false;

		String token = (null != data) ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
		if (Activity.RESULT_OK == resultCode && null != token)
			loginCallback.a(new o(new AccessToken(token)));
		else
			loginCallback.a();
		return true;
	}
}
