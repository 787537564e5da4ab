// Stand-in for the Facebook SDK's FacebookException (the SDK and its login service are not here),
// under the obfuscated name FacebookAuthenticator uses.
package com.facebook;

public class j extends RuntimeException
{
}
