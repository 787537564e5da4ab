// Stand-in for one of the Facebook SDK's login exceptions (the SDK and its login service are not
// here), under the obfuscated name FacebookAuthenticator uses: a j whose message it shows.
package com.facebook;

public class g extends j
{
}
