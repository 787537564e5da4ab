package com.lanmetra.thechurchapp.api;

/**
 * Callback for ApiManager.requestSetup: onResolved gets the structure URL of the resolved app.
 * It is also the app's local cache delegate, which calls showContent once content held back for
 * the cache may be shown.
 */
public interface AppKeyResolverListener {
	public void onResolved(String structureUrl);
	/**
	 * Gets the failure when the app key does not resolve.
	 */
	public void onResolveError(Exception error);
	public void showContent(boolean force);
}
