// Stand-in for Google Sign-In's GoogleSignInOptions and its Builder (Play services are not here).
// The stand-in sign-in asks no server, so the options carry nothing.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions	DEFAULT_SIGN_IN	= new GoogleSignInOptions();

	/** Builder. */
	public static final class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		/** Asks for a server auth code for the given web client id. */
		public Builder requestServerAuthCode(String serverClientId)
		{
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions();
		}
	}
}
