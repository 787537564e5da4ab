// Stand-in for the Facebook SDK's CallbackManager (the SDK and its login service are not here),
// under the obfuscated names FacebookAuthenticator uses: a_2.a() makes one, a(requestCode,
// resultCode, data) hands it an activity result. The stand-in login answers through the login
// manager (c.m), not through an activity result, so no activity result is a login result here.
package com.facebook;

import android.content.Intent;

public class e
{
	/** Factory. */
	public static final class a_2
	{
		public static e a()
		{
			return new e();
		}
	}

	private e()
	{
	}

	public boolean a(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
