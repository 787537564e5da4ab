// Stand-in for Google Sign-In's GoogleSignInAccount (Play services are not here): the account a
// sign-in returned, with its server auth code.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount
{
	private final String	serverAuthCode;

	GoogleSignInAccount(String serverAuthCode)
	{
		this.serverAuthCode = serverAuthCode;
	}

	public String getServerAuthCode()
	{
		return serverAuthCode;
	}
}
