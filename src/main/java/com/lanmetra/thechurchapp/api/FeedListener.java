/*
 * Callback pair receiving a downloaded feed's body, status and headers, or an error.
 */
package com.lanmetra.thechurchapp.api;

import java.util.Map;

public interface FeedListener {
	public void FeedLoaded(String response, int status, Map<String, String> headers);
	public void FeedLoadError(Exception error);
}
