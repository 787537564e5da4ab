// Stand-in for Google Play services' ConnectionResult (Play services are not here): why a client
// could not connect. The only failure the stand-in reports is that Play services are missing, so
// it carries nothing more.
package com.google.android.gms.common;

public final class ConnectionResult
{
}
