// Stand-in for the Facebook SDK's FacebookCallback (the SDK and its login service are not here),
// under the obfuscated names FacebookAuthenticator uses: a(result) on success, a() on cancel,
// a(error) on failure.
package com.facebook;

public interface h<RESULT>
{
	void a(RESULT result);

	void a();

	void a(j error);
}
