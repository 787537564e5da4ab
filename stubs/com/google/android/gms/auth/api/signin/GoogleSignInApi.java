// Stand-in for Google Sign-In's GoogleSignInApi (Play services are not here). No sign-in screen is
// rebuilt: nobody is signed in unless a test hands the stand-in an account with signInNext; then
// the client connects and the result of the next sign-in intent carries that account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi
{
	private static final String	ACTION_SIGN_IN	= "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	/** Server auth code of the account the next sign-in returns; null signs nobody in. */
	private static String		nextServerAuthCode	= null;

	/**
	 * Test hook: the next sign-in returns an account with this server auth code.
	 */
	public static void signInNext(String serverAuthCode)
	{
		nextServerAuthCode = serverAuthCode;
	}

	/**
	 * Whether a test has handed over an account; without one the client cannot connect, as
	 * without Play services.
	 */
	public static boolean hasNextSignIn()
	{
		return null != nextServerAuthCode;
	}

	/**
	 * Signs out the account of an earlier sign-in; the stand-in keeps none, so there is nothing to
	 * clear.
	 */
	public void signOut(GoogleApiClient client)
	{
	}

	/** The intent that starts the sign-in screen. */
	public Intent getSignInIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_SIGN_IN);
	}

	/**
	 * Reads the result the sign-in screen returned: null without data, otherwise the account a
	 * test handed over (used up here), or a failed result when there is none.
	 */
	public GoogleSignInResult getSignInResultFromIntent(Intent data)
	{
		if (null == data)
			return null;

		// The data's contents are ignored, unlike Play services, which reads the result from them.
		GoogleSignInAccount account = (null != nextServerAuthCode) ? new GoogleSignInAccount(nextServerAuthCode) : null;
		nextServerAuthCode = null;
		return new GoogleSignInResult(account);
	}
}
