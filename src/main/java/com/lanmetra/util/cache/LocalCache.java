package com.lanmetra.util.cache;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppKeyResolverListener;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.BitmapTools;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * An app's on-disk cache of the assets (feeds and images) its config's cache manifest lists, by
 * asset key. The manifest is a JSON object that maps each key to the asset's URL (relative URLs
 * are resolved against the manifest's); its hash names the version, so a version already cached
 * whole is not fetched again. The files live under the app's files dir in localcache/(app key)/.
 */
public class LocalCache {
    private static final String TAG = "LocalCache";
    private static final String MANIFEST_FILE = "manifest.json";
    /**
     * Joined with the app key, so each app keeps its own cached version hash in the shared
     * preferences.
     */
    private static final String PREF_HASH = "localCacheHash_";

    private final String appKey;
    private final File directory;
    private AppKeyResolverListener delegate;

    public LocalCache(String appKey) {
        this.appKey = appKey;
        this.directory = new File(new File(TheChurchApp.getAppContext().getFilesDir(), "localcache"), appKey);
    }

    /**
     * The delegate is told to show its content once a manifest that holds back the app's launch
     * has been cached.
     */
    public void setDelegate(AppKeyResolverListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Caches the manifest's assets in the background unless this version is cached already, then
     * lets the app launch if it was waiting. A failed load also lets it launch, with whatever is
     * cached.
     */
    public void initializePendingManifest(final String url, final String hash) {
        final SharedPreferences prefs = TheChurchApp.getPreferences();
        // A null url leaves nothing to cache. A hash equal to the stored one means that version
        // was cached whole already. Either way launch goes on at once. A null hash never matches,
        // so it always downloads.
        if (url == null || (hash != null && hash.equals(prefs.getString(PREF_HASH + appKey, null)))) {
            onManifestDone();
            return;
        }

        // Bound to the main looper, so onManifestDone runs on the main thread whichever thread
        // called this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cacheManifest(new URL(url));
                    // Stored only after the manifest and every asset were written; any failure
                    // skips it, so the next call downloads that version again. commit() blocks,
                    // which is fine on this background thread.
                    prefs.edit().putString(PREF_HASH + appKey, hash).commit();
                } catch (Exception e) {
                    Log.e(TAG, "Caching manifest " + url + " failed: " + e);
                }

                // Posted after success and failure alike, so a launch held back by the manifest is
                // always released.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onManifestDone();
                    }
                });
            }
        });
    }

    private void cacheManifest(URL manifestUrl) throws Exception {
        new File(directory, "assets").mkdirs();
        File manifestFile = new File(directory, MANIFEST_FILE);
        // The manifest is written first; an asset that fails to download ends the loop with an
        // exception.
        download(manifestUrl, manifestFile);

        // the manifest is kept with absolute URLs, so getCacheImageItem can match them
        JSONObject manifest = new JSONObject(new String(readFile(manifestFile), "UTF-8"));
        JSONObject resolved = new JSONObject();
        for (Iterator<String> keys = manifest.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A relative value resolves against the manifest URL: "img/a.png" beside
            // ".../app/manifest.json" becomes ".../app/img/a.png".
            URL assetUrl = new URL(manifestUrl, manifest.getString(key));
            download(assetUrl, fileForKey(key));
            resolved.put(key, assetUrl.toString());
        }

        // Replaces the downloaded text with the key-to-absolute-URL map.
        OutputStream out = new FileOutputStream(manifestFile);
        try {
            out.write(resolved.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Runs on the main thread. The delegate is told only while launch is blocked; the flag is
     * cleared first, so a second call does nothing.
     */
    private void onManifestDone() {
        AppInstance appInstance = AppInstance.getOrCreate(appKey);
        if (appInstance.isBlockAppLaunch()) {
            appInstance.setBlockAppLaunch(false);
            if (delegate != null) {
                delegate.showContent(true);
            }
        }
    }

    /**
     * The cached bytes of the asset with the key, or null if it is not cached.
     */
    public static byte[] getCachedFile(String key) {
        // Static: reads the cache of AppInstance.getCurrent(), whichever app that is.
        File file = AppInstance.getCurrent().getLocalCache().fileForKey(key);
        try {
            return file.exists() ? readFile(file) : null;
        } catch (IOException e) {
            Log.e(TAG, "Reading " + file + " failed: " + e);
            return null;
        }
    }

    /**
     * The cached image with the key scaled to the width (kept as it is for a width of 0 or less),
     * or null if it is not cached.
     */
    public static Bitmap getCachedBitmap(String key, int width) {
        byte[] data = getCachedFile(key);
        Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        return (bitmap != null && width > 0) ? BitmapTools.BitmapOps.scale(width, bitmap) : bitmap;
    }

    /**
     * What the image loader should load for the URL: the cached file of the asset with that URL,
     * or else the URL itself. The URL alone identifies the asset, so cacheId is not needed to find
     * it.
     */
    public static Object getCacheImageItem(String url, int cacheId) {
        LocalCache cache = AppInstance.getCurrent().getLocalCache();
        File manifestFile = new File(cache.directory, MANIFEST_FILE);
        try {
            if (manifestFile.exists()) {
                JSONObject manifest = new JSONObject(new String(readFile(manifestFile), "UTF-8"));
                for (Iterator<String> keys = manifest.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    File file = cache.fileForKey(key);
                    // Matches against the absolute URLs cacheManifest stored. The first matching
                    // key with a file present wins; a listed asset with no file falls through.
                    if (url.equals(manifest.getString(key)) && file.exists())
                        return file;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Reading the manifest failed: " + e);
        }
        // No manifest, no match or a read error: the loader gets the URL and fetches it itself.
        return url;
    }

    private File fileForKey(String key) {
        try {
            // Encoded so a key holding "/" or other path characters stays one file name in
            // assets/; "a/b" becomes "a%2Fb". UTF-8 is always supported, so the catch cannot be
            // reached.
            return new File(new File(directory, "assets"), URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void download(URL url, File file) throws IOException {
        InputStream in = url.openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so it loops until the array is full or the
            // stream ends.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0)
                offset += count;
        } finally {
            in.close();
        }
        return data;
    }
}
