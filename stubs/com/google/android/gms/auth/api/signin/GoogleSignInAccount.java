// Stand-in for Google Sign-In's GoogleSignInAccount (Play services are not here): the account a
// sign-in returned; h() is its server auth code, the obfuscated name GoogleAuthenticator calls.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
	private final String	serverAuthCode;

	GoogleSignInAccount(String serverAuthCode)
	{
		this.serverAuthCode = serverAuthCode;
	}

	public String h()
	{
		return serverAuthCode;
	}
}
