// Stand-in for the Facebook SDK's LoginManager (the SDK and its login service are not here). No
// login screen is rebuilt: a login answers at once through the registered callback, with a
// cancel, unless a test has handed over an access token with signInNext, which that login then
// returns.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager
{
	private static final LoginManager		instance			= new LoginManager();

	/** Access token the next login returns; null logs nobody in. */
	private static String					nextAccessToken		= null;

	private CallbackManager					callbackManager		= null;
	private FacebookCallback<LoginResult>	callback			= null;

	/**
	 * Test hook: the next login returns this access token.
	 */
	public static void signInNext(String accessToken)
	{
		nextAccessToken = accessToken;
	}

	public static LoginManager getInstance()
	{
		return instance;
	}

	private LoginManager()
	{
	}

	/**
	 * Sets how the login screen is shown; there is none here, so there is nothing to set.
	 */
	public void setLoginBehavior(LoginBehavior behavior)
	{
	}

	/**
	 * Registers the login callback with the callback manager.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		this.callbackManager = callbackManager;
		this.callback = callback;
	}

	/**
	 * Logs in with read permissions. The result comes later on the main thread, as from a login
	 * screen, to the callback registered last: a success with the handed-over access token, else a
	 * cancel. Registered without a callback manager, it reaches nobody.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		final FacebookCallback<LoginResult> receiver = (null != callbackManager) ? callback : null;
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
					receiver.onSuccess(new LoginResult(new AccessToken(token)));
				else
					receiver.onCancel();
			}
		});
	}
}
