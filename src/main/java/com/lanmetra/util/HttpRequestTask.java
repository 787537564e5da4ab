/*
 * Runs one Apache HTTP request off the main thread and reports the outcome to a callback, tagged
 * with a key chosen by the caller. Only a 200 response is turned into a QueryResponse; every other
 * outcome becomes an error.
 */
package com.lanmetra.util;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequestTask extends AsyncTask<Object, Integer, Object> {

    private ResponseCallback callback;
    private HttpRequestBase request;
    private String key;

    public HttpRequestTask() {
    }

    public HttpRequestTask(String key, ResponseCallback callback) {
        this.callback = callback;
        this.key = key;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgressValues(values);
    }

    protected void onProgressValues(Integer... values) {
        // Subclasses can override
    }

    private ResponseCallback getCallback() {
        return callback;
    }

    @Override
    protected void onPreExecute() {
        // Subclasses can override
    }

    @Override
    protected Object doInBackground(Object... args) {
        // The first execute argument must be an HttpRequestBase; any other type throws
        // ClassCastException.
        request = (HttpRequestBase) args[0];
        QueryResponse response = null;

        HttpClient client = new DefaultHttpClient();
        // Uses a new client for each request. Null replies, non-200 statuses, and I/O or protocol
        // exceptions all leave the response null.
        try {
            HttpResponse reply = client.execute(request);
            if (reply != null) {
                if (NetworkUtil.hasStatus(reply, HttpStatus.SC_OK)) {
                    response = new QueryResponse(reply);
                }
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return response;
    }

    @Override
    protected void onPostExecute(Object response) {
        // Runs on the main thread. The callback is used unconditionally, so the task must be built
        // with the two-argument constructor.
        boolean isError = response == null;
        if (isError)
            getCallback().onError(key);
        else
            getCallback().onSuccess(key, response);
    }
}
