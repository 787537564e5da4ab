// Stand-in for the Facebook SDK's LoginBehavior (the SDK and its login service are not here),
// under the obfuscated name FacebookAuthenticator uses.
package com.facebook.c;

public enum i
{
	NATIVE_WITH_FALLBACK
}
