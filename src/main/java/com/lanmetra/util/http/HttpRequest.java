package com.lanmetra.util.http;

import java.util.List;

import org.apache.http.Header;

/**
 * Options for one HttpTask request. A null method means POST when there is a body, else GET.
 */
public class HttpRequest {
	public String method;
	public String contentType;
	public byte[] body;
	public List<Header> headers;

	private HttpCallback callback;

	public HttpRequest() {
	}

	public HttpRequest(HttpCallback callback) {
		this.callback = callback;
	}

	/**
	 * Sends this request to the url off the main thread; the callback, if any, gets the result.
	 */
	public void send(String url) {
		// Each call starts a new task, so one request may be sent more than once. The null second
		// argument is never read.
		new HttpTask(callback).execute(url, null, this);
	}
}
