// Stand-in for the Facebook SDK's AccessToken (the SDK and its login service are not here);
// getToken() is the token string.
package com.facebook;

public final class AccessToken
{
	private final String	token;

	public AccessToken(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}
}
