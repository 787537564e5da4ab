// Stand-in for the Facebook SDK's FacebookAuthorizationException (the SDK and its login service
// are not here): a FacebookException whose message FacebookAuthenticator shows.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException
{
}
