// Stand-in for the Facebook SDK's LoginManager (the SDK and its login service are not here), under
// the obfuscated names FacebookAuthenticator uses. No login screen is rebuilt: a login answers at
// once through the registered callback, with a cancel, unless a test has handed over an access
// token with signInNext, which that login then returns.
package com.facebook.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.e;
import com.facebook.h;

import java.util.Collection;

public class m
{
	private static final m		instance			= new m();

	/** Access token the next login returns; null logs nobody in. */
	private static String		nextAccessToken		= null;

	private e					callbackManager		= null;
	private h<o>				callback			= null;

	/**
	 * Test hook: the next login returns this access token.
	 */
	public static void signInNext(String accessToken)
	{
		nextAccessToken = accessToken;
	}

	public static m a()
	{
		return instance;
	}

	private m()
	{
	}

	/**
	 * Sets how the login screen is shown; there is none here, so there is nothing to set.
	 */
	public void a(i behavior)
	{
	}

	/**
	 * Registers the login callback with the callback manager.
	 */
	public void a(e callbackManager, h<o> callback)
	{
		this.callbackManager = callbackManager;
		this.callback = callback;
	}

	/**
	 * Logs in with read permissions. The result comes later on the main thread, as from a login
	 * screen, to the callback registered last: a success with the handed-over access token, else a
	 * cancel. Registered without a callback manager, it reaches nobody.
	 */
	public void a(Activity activity, Collection<String> permissions)
	{
		final h<o> receiver = (null != callbackManager) ? callback : null;
		final String token = nextAccessToken;
		nextAccessToken = null;
		if (null == receiver)
			return;

		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (null != token)
					receiver.a(new o(new AccessToken(token)));
				else
					receiver.a();
			}
		});
	}
}
