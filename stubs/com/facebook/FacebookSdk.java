// Stand-in for the Facebook SDK's FacebookSdk (the SDK and its login service are not here).
package com.facebook;

public final class FacebookSdk
{
	/**
	 * Sets the Facebook app id. The stand-in talks to no Facebook server, so the id has nowhere to
	 * go.
	 */
	public static void setApplicationId(String applicationId)
	{
	}
}
