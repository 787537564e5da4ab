// Stand-in for the Facebook SDK's AccessToken (the SDK and its login service are not here); b()
// is the token string, the obfuscated name FacebookAuthenticator calls.
package com.facebook;

public final class AccessToken
{
	private final String	token;

	public AccessToken(String token)
	{
		this.token = token;
	}

	public String b()
	{
		return token;
	}
}
