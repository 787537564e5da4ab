// Stand-in for the Facebook SDK's LoginResult (the SDK and its login service are not here), under
// the obfuscated names FacebookAuthenticator uses: a() is the access token.
package com.facebook.c;

import com.facebook.AccessToken;

public final class o
{
	private final AccessToken	accessToken;

	public o(AccessToken accessToken)
	{
		this.accessToken = accessToken;
	}

	public AccessToken a()
	{
		return accessToken;
	}
}
