// Stand-in for the Facebook SDK's FacebookSdk (the SDK and its login service are not here), under
// the obfuscated name FacebookAuthenticator uses.
package com.facebook;

public final class n
{
	/**
	 * Sets the Facebook app id. The stand-in talks to no Facebook server, so the id has nowhere to
	 * go.
	 */
	public static void a(String applicationId)
	{
	}
}
