package com.lanmetra.util;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text that shares a link: the linked page's title followed by the link, or the link alone
 * when the page has no title or cannot be read.
 */
public class LinkPreview {
    public interface Listener {
        void onPreviewLoaded(String url, String text);
    }

    private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** The title is looked for in the start of the page only. */
    private static final int MAX_CHARS = 64 * 1024;
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;

    public LinkPreview(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the page in the background and tells the listener on the main thread.
     */
    public void load(final String url) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String title = readTitle(url);
                return title != null ? title + " " + url : url;
            }

            @Override
            protected void onPostExecute(String text) {
                listener.onPreviewLoaded(url, text);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String readTitle(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while (page.length() < MAX_CHARS && (count = reader.read(buffer)) > 0) {
                page.append(buffer, 0, count);
            }
            reader.close();

            Matcher matcher = TITLE_PATTERN.matcher(page);
            if (matcher.find()) {
                String title = Html.fromHtml(matcher.group(1)).toString().replaceAll("\\s+", " ").trim();
                return title.length() > 0 ? title : null;
            }
        } catch (Exception e) {
            Log.w("LinkPreview", "No preview for " + url + ": " + e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
