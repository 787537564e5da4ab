// Stand-in for the Facebook SDK's FacebookException (the SDK and its login service are not here).
package com.facebook;

public class FacebookException extends RuntimeException
{
}
