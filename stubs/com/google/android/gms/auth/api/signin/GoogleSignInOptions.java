// Stand-in for Google Sign-In's GoogleSignInOptions (Play services are not here), under the
// obfuscated names GoogleAuthenticator uses: d_3 is the default sign-in, a_2 the builder. The
// stand-in sign-in asks no server, so the options carry nothing.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions	d_3	= new GoogleSignInOptions();

	/** Builder. */
	public static final class a_2
	{
		public a_2(GoogleSignInOptions options)
		{
		}

		/** Asks for a server auth code for the given web client id. */
		public a_2 a(String serverClientId)
		{
			return this;
		}

		public GoogleSignInOptions c()
		{
			return new GoogleSignInOptions();
		}
	}
}
