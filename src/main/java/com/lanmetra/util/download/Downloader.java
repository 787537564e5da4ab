/*
 * Fetches a URL's whole body on a pooled background thread. Each chunk goes both into a byte
 * buffer and into an MD5 digest, so the hash is ready when the last chunk arrives. The listener
 * first decides on the caller's thread whether to start at all. After that, progress, completion
 * or failure reach it through posts to one main-thread handler, in the order they were posted.
 */
package com.lanmetra.util.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * Downloads a URL's content in the background, hashing it with MD5 as it arrives. The listener
 * is called on the main thread.
 */
public class Downloader {
    public interface DownloadListener {
        void onDownloadComplete(byte[] data, String url, String md5, Object userdata);

        void onDownloadFailed(String url, String method, Object userdata);

        /** Asked before the download starts; false skips it. */
        boolean shouldBeginDownload(String url, String method, Object userdata);

        void onProgressChanged(String url, Object userData, long bytesReceived, long totalBytes, long MD5Progress);
    }

    private static final String METHOD = "GET";
    /**
     * Created when the class loads and bound to the main looper, so every listener call after the
     * first runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void download(final String url, final Object userdata, final DownloadListener listener) {
        // If this returns false, nothing is queued and neither completion nor failure is ever
        // reported.
        if (!listener.shouldBeginDownload(url, METHOD, userdata))
            return;

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    final byte[] data = fetch(url, digest, userdata, listener);
                    // digest() is called only after fetch returns, so the hash covers every
                    // buffered byte.
                    final String md5 = toHex(digest.digest());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete(data, url, md5, userdata);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, from opening the connection through reading or getting the
                    // MD5 provider, ends in one failure callback and no data.
                    Log.w("Downloader", "Download of " + url + " failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed(url, METHOD, userdata);
                        }
                    });
                }
            }
        });
    }

    private static byte[] fetch(final String url, MessageDigest digest, final Object userdata, final DownloadListener listener) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        InputStream in = connection.getInputStream();
        // getContentLength gives -1 when the server sends no length, and that value reaches the
        // progress callback unchanged.
        final long totalBytes = connection.getContentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
            digest.update(buffer, 0, count);
            // Each chunk captures its own final count, so every posted progress call reports the
            // total at that chunk; the same count is passed as MD5Progress because the digest is
            // updated in step.
            final long received = out.size();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgressChanged(url, userdata, received, totalBytes, received);
                }
            });
        }
        in.close();
        return out.toByteArray();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
