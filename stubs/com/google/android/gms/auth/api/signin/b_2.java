// Stand-in for Google Sign-In's GoogleSignInResult (Play services are not here), under the
// obfuscated names GoogleAuthenticator uses: c() tells whether it succeeded, a() is the account.
package com.google.android.gms.auth.api.signin;

public final class b_2
{
	private final GoogleSignInAccount	account;

	/** @param account the signed-in account, or null when nobody signed in */
	b_2(GoogleSignInAccount account)
	{
		this.account = account;
	}

	public boolean c()
	{
		return null != account;
	}

	public GoogleSignInAccount a()
	{
		return account;
	}
}
