// Stand-in for the Facebook SDK's LoginBehavior (the SDK and its login service are not here).
package com.facebook.login;

public enum LoginBehavior
{
	NATIVE_WITH_FALLBACK
}
