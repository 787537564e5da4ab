// Stand-in for the Facebook SDK's CallbackManager (the SDK and its login service are not here):
// Factory.create() makes one, onActivityResult(requestCode, resultCode, data) hands it an activity
// result. The stand-in login answers through the LoginManager, not through an activity result, so
// no activity result is a login result here.
package com.facebook;

import android.content.Intent;

public class CallbackManager
{
	/** Factory. */
	public static final class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager();
		}
	}

	private CallbackManager()
	{
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Always false; the SDK handles login results.
		return false;
	}
}
