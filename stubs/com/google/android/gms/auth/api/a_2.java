// Stand-in for Google Play services' Auth entry point (Play services are not here), under the
// obfuscated names GoogleAuthenticator uses: e_3 is the sign-in API a client is built with, h the
// sign-in calls.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class a_2
{
	public static final Api<GoogleSignInOptions>	e_3	= new Api<GoogleSignInOptions>();
	public static final GoogleSignInApi				h	= new GoogleSignInApi();
}
