package com.lanmetra.util.http;

import com.lanmetra.util.NetworkUtil;

import java.util.Map;

/**
 * Receives the outcome of an HttpTask on the main thread: onResponse for any response the server
 * sent (whatever its status), onError when no response arrived.
 */
public abstract class HttpCallback {

	/**
	 * By default a non-error response with a body is handed to onSuccess as text.
	 */
	public void onResponse(byte[] data, int status, Map<String, String> headers) {
		if (!NetworkUtil.isErrorStatus(status) && data != null) {
			// Error statuses and empty bodies stop here. new String uses the platform default
			// charset, which is UTF-8 on Android.
			onSuccess(new String(data));
		}
	}

	public void onSuccess(String content) {
	}

	public void onError(Exception error) {
	}
}
