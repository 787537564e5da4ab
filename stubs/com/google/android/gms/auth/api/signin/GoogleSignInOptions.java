// Stand-in for Google Sign-In's GoogleSignInOptions (Play services are not here), under the
// obfuscated names GoogleAuthenticator uses: d_3 is the default sign-in, a_2 the builder.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions	d_3	= new GoogleSignInOptions(null);

	/** The web client a server auth code is asked for; null asks for none. */
	final String	serverClientId;

	private GoogleSignInOptions(String serverClientId)
	{
		this.serverClientId = serverClientId;
	}

	/** Builder. */
	public static final class a_2
	{
		private String	serverClientId;

		public a_2(GoogleSignInOptions options)
		{
			this.serverClientId = options.serverClientId;
		}

		/** Asks for a server auth code for the given web client id. */
		public a_2 a(String serverClientId)
		{
			this.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions c()
		{
			return new GoogleSignInOptions(serverClientId);
		}
	}
}
