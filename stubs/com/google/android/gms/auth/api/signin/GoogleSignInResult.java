// Stand-in for Google Sign-In's GoogleSignInResult (Play services are not here): isSuccess() tells
// whether it succeeded, getSignInAccount() is the account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult
{
	private final GoogleSignInAccount	account;

	/** @param account the signed-in account, or null when nobody signed in */
	GoogleSignInResult(GoogleSignInAccount account)
	{
		this.account = account;
	}

	public boolean isSuccess()
	{
		return null != account;
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return account;
	}
}
