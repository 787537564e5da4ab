package com.lanmetra.util;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;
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

    /**
     * The lazy match with DOTALL takes the first title, even one spread over several lines.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;

    public LinkPreview(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the page in the background and tells the listener on the main thread.
     */
    public void load(final String url) {
        // The thread pool lets several previews load at once instead of queueing behind other
        // tasks.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String title = readTitle(url);
                // The text is never null: without a title it is the link alone.
                return title != null ? title + " " + url : url;
            }

            @Override
            protected void onPostExecute(String text) {
                // The url is passed back because loads can finish in any order.
                listener.onPreviewLoaded(url, text);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String readTitle(String url) {
        try {
            // The page is decoded as UTF-8 whatever charset it declares, and is read whole before
            // matching.
            Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                page.append(buffer, 0, count);
            }
            reader.close();

            Matcher matcher = TITLE_PATTERN.matcher(page);
            if (matcher.find()) {
                // fromHtml turns entities such as &amp; into characters; a title of only
                // whitespace gives null.
                String title = Html.fromHtml(matcher.group(1)).toString().replaceAll("\\s+", " ").trim();
                return title.length() > 0 ? title : null;
            }
        } catch (Exception e) {
            // Any failure, from a bad URL to a network error, is logged and leaves the link alone.
            Log.w("LinkPreview", "No preview for " + url + ": " + e);
        }
        return null;
    }
}
