package com.lanmetra.util.http;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmetra.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes one HTTP request off the main thread and hands the result to its HttpCallback on the main
 * thread. Arguments: the URL, then optionally a second value (left null by every caller and not
 * read) and the HttpRequest with the method, body and headers.
 */
public class HttpTask extends AsyncTask<Object, Void, Object> {
	private static final String TAG = "HttpTask";

	private final HttpCallback callback;
	private int status;
	private Map<String, String> headers;

	public HttpTask(HttpCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... args) {
		String url = (String) args[0];
		// With only a URL, a GET goes out carrying the shared headers alone.
		HttpRequest request = (args.length > 2) ? (HttpRequest) args[2] : null;
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();

			// The shared headers go on every request, the request's own ones after them.
			NetworkUtil.applyHeaders(connection);

			byte[] body = null;
			if (request != null) {
				body = request.body;
				// An explicit method wins; otherwise a body implies POST.
				String method = (request.method != null) ? request.method : ((body != null) ? "POST" : "GET");
				connection.setRequestMethod(method);
				if (request.contentType != null) {
					connection.setRequestProperty("Content-Type", request.contentType);
				}
				NetworkUtil.applyHeaders(request.headers, connection);
			}

			if (body != null) {
				// Must be set before getOutputStream, or no body can be written.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			// Sends the request and waits. If it throws, status stays 0 and the exception is the
			// result.
			status = connection.getResponseCode();

			headers = new HashMap<String, String>();
			// Only the first value of each header name is kept.
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
				// The status line is listed under a null name.
				if (entry.getKey() != null && !entry.getValue().isEmpty()) {
					headers.put(entry.getKey(), entry.getValue().get(0));
				}
			}

			// getInputStream throws on error statuses, so their body comes from the error stream.
			// That stream may be null when there is no body, and data stays null.
			InputStream in = NetworkUtil.isErrorStatus(status) ? connection.getErrorStream() : connection.getInputStream();
			byte[] data = null;
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, count);
				}
				in.close();
				data = bytes.toByteArray();
			}

			return data;
		} catch (Exception e) {
			Log.d(TAG, "Request failed: " + url + " " + e.toString());

			// Returned rather than thrown, so onPostExecute can tell a failure from a body on the
			// main thread.
			return e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback == null) {
			return;
		}

		// status and headers were set in doInBackground; AsyncTask makes them visible here.
		if (result instanceof Exception) {
			callback.onError((Exception) result);
		} else {
			callback.onResponse((byte[]) result, status, headers);
		}
	}
}
