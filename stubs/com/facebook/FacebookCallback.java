// Stand-in for the Facebook SDK's FacebookCallback (the SDK and its login service are not here):
// onSuccess(result) on success, onCancel() on cancel, onError(error) on failure.
package com.facebook;

public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
