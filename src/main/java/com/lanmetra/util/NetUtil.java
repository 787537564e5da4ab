package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A set of network utilities.
 * 
 */
public class NetUtil {
  /**
   * The serialized names are the lowercase JSON strings. Renaming a constant keeps the JSON form,
   * but changing an annotation changes it.
   */
  public static enum ConnectionMode {
    /** Any connection mode */
    @SerializedName("any")
    Any,
    /** Offline connection mode */
    @SerializedName("offline")
    Offline,
    /** Online connection mode */
    @SerializedName("online")
    Online
  }

  /**
   * Attempt to get a file descriptor for the given path. This will only work for files in the assets path.
   * 
   * @param path
   * @return The file descriptor or null if the path was invalid.
   */
  public static AssetFileDescriptor openOfflineFile(Context ctx, String path) {
    // Stays null when the path is not an offline URL or the asset cannot be opened, so callers
    // must check for null.
    AssetFileDescriptor fd = null;

    if (NetUtil.isOfflineUrl(path)) {
      try {
        // Asset paths are relative to the assets root, so the scheme, host and leading slash are
        // stripped before openFd.
        path = normalizeOfflinePath(path);
        fd = ctx.getAssets().openFd(path);
      } catch (Exception e) {
        Log.d("NetUtil", "Error getting file descriptor for offline file: " + e.toString());
      }
    }

    return fd;
  }

  public static Uri withHttpScheme(Uri uri) {
    if (uri != null && (uri.getScheme() == null || "".equals(uri.getScheme()))) {
      String path = normalizeOfflinePath(uri.toString());
      if (!assetExists(path)) {
        uri = Uri.parse(String.format("http://%s", uri.toString()));
      }
    }

    return uri;
  }

  /**
   * Get the network connection mode.
   * 
   * @return The connection mode.
   */
  public static ConnectionMode getConnectionMode() {
    // Only Online or Offline is ever returned, never Any.
    ConnectionMode mode = null;

    if (isOnline()) {
      mode = ConnectionMode.Online;
    } else {
      mode = ConnectionMode.Offline;
    }

    return mode;
  }

  /**
   * A helper method that retrieves a URL as a string or returns a default value if the URL is null.
   * 
   * @param url - The URL.
   * @param defaultValue - The default value if the URL is null.
   * @return The URL as a string or a default value if the URL was null.
   */
  public static String urlOrDefault(URL url, String defaultValue) {
    return (url == null) ? defaultValue : url.toString();
  }

  /**
   * Check whether or not the given URL is an offline URL.
   * 
   * @param url - The URL to check
   * @return True if the URL is offline, false otherwise.
   */
  public static boolean isOfflineUrl(String url) {
    boolean result = false;

    try {
      // A string that cannot be parsed as a URI throws here and is reported as not offline.
      URI uri = new URI(url);

      // paths starting with a slash are not treated as offline
      result = !url.startsWith("/") && (!uri.isAbsolute() || "file".equals(uri.getScheme()) || "android.resource".equals(uri.getScheme()));
    } catch (Exception e) {
      Log.d("NetUtil", "Error checking for offline URL: " + url);
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Check whether or not the app is online.
   * 
   * @return True if online, false if not.
   */
  public static boolean isOnline() {
    // False when the connectivity service is unavailable or no active network is connected.
    boolean result = false;

    // check if we are online
    ConnectivityManager connMgr = (ConnectivityManager) TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connMgr != null) {
      NetworkInfo info = connMgr.getActiveNetworkInfo();
      result = (info != null) && info.isConnected();
    }

    return result;
  }

  /**
   * An asset that opens but reports zero available bytes counts as missing, the same as a failed
   * open.
   */
  public static boolean assetExists(String path) {
    // attempt to open the file, if it fails we assume it doesn't exist
    try {
      InputStream is = TheChurchApp.getAppContext().getAssets().open(path);
      int size = is.available();
      is.close();
      if (size > 0) {
        return true;
      }
    } catch (Exception e) {
      // ignore
    }

    Log.d("NetUtil", "...Attempted to open the file but couldn't so it's most likely not an offline file");
    return false;
  }

  /**
   * Convert a URL as a string into a URL object. This will properly handle offline URLs.
   * 
   * @param urlStr
   * @return The URL object or null if it could not be parsed.
   */
  public static URL toUrl(String urlStr) {
    URL result = null;

    try {
      if (NetUtil.isOfflineUrl(urlStr)) {
        // if the url is an offline file, turn it into a file url
        // (making sure to make relative paths absolute)
        result = toFileUrl(urlStr);
      } else {
        result = new URL(urlStr);
      }
    } catch (Exception e) {
      Log.e("NetUtil", e.toString());
      e.printStackTrace();
      result = null;
    }

    return result;
  }

  /**
   * Checks whether the connection should be considered fast.
   * 
   * @return True or false indicating whether the connection should be considered fast.
   */
  public static boolean isFastConnection() {
    // Only Wi-Fi and the listed mobile subtypes count as fast. Other network types, other mobile
    // subtypes and no connection all give false.
    boolean result = false;
    ConnectivityManager connMgr = (ConnectivityManager) TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connMgr != null) {
      NetworkInfo info = connMgr.getActiveNetworkInfo();
      if (info != null && info.isConnected()) {
        switch (info.getType()) {
          case ConnectivityManager.TYPE_WIFI: {
            result = true;
            break;
          }

          case ConnectivityManager.TYPE_MOBILE: {
            switch (info.getSubtype()) {
              case TelephonyManager.NETWORK_TYPE_HSDPA:

              case TelephonyManager.NETWORK_TYPE_EVDO_A:
              case TelephonyManager.NETWORK_TYPE_EVDO_B:

              case TelephonyManager.NETWORK_TYPE_HSUPA:
              case TelephonyManager.NETWORK_TYPE_HSPA:
              case TelephonyManager.NETWORK_TYPE_HSPAP:

              case TelephonyManager.NETWORK_TYPE_UMTS:
              case TelephonyManager.NETWORK_TYPE_EHRPD:
              case TelephonyManager.NETWORK_TYPE_LTE:
                result = true;
                break;
            }
            break;
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns "unknown" without a connectivity service and "none" without an active network.
   * Otherwise it returns the type name and state, such as "WIFI CONNECTED".
   */
  public static String getConnectionDescription() {
    String result = "unknown";

    ConnectivityManager connMgr = (ConnectivityManager) TheChurchApp.getAppContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connMgr != null) {
      NetworkInfo info = connMgr.getActiveNetworkInfo();
      if (info != null) {
        result = info.getTypeName() + " " + info.getState().toString();
      } else {
        result = "none";
      }
    }

    return result;
  }

  /**
   * The order matters: an absolute URL wins, then a bundled asset, and only then is http assumed.
   * Returns null for null input or when every attempt fails.
   */
  public static URL parseUrl(String sourceUrl) {
    URL url = null;

    if (sourceUrl != null) {
      // first attempt to parse as an absolute URL
      try {
        url = new URL(sourceUrl);
      } catch (Exception e) {
        url = null;
        // ignore
      }

      // if that fails, see if it's an offline resource
      if (!(url != null && StringUtils.isNotEmpty(url.getProtocol()))) {
        try {
          if (assetExists(normalizeOfflinePath(sourceUrl))) {
            url = toFileUrl(sourceUrl);
          } else {
            // else assume http
            url = new URL(String.format("http://%s", sourceUrl));
          }
        } catch (Exception e) {
          // nothing to do
        }
      }
    }

    return url;
  }

  public static Uri getResourceUri(String sourceUrl) {
    String normalizedPath = normalizeOfflinePath(sourceUrl);

    String packageName = "com.example.app";
    String url = String.format("android.resource://%s/%s", packageName, normalizedPath);

    return Uri.parse(url);
  }

  /**
   * An offline path becomes a file URL whose "localhost" host is replaced, so the URI points under
   * /android_asset. When no URL can be built, the normalized string is parsed as is.
   */
  public static Uri getAssetUri(String file) {
    file = normalizeOfflinePath(file);

    URL url = toUrl(file);

    String uriString;
    if (url == null) {
      uriString = file;
    } else {
      uriString = url.toString().replaceFirst("localhost", "/android_asset");
    }

    return Uri.parse(uriString);
  }

  public static String normalizeOfflinePath(String path) {
    if (isOfflineUrl(path)) {
      // if this is an offline URL, make sure to strip off the localhost. This allows other URL's to work as well
      URL url = toUrl(path);
      // An android.resource URL has no URL form and is kept as it is.
      if (url != null) {
        // The leading slash is removed so the path is relative to the assets root.
        path = url.getPath().replaceFirst("^\\/", "");

        // prefix the path with the folder if it isn't an asset
        if (!assetExists(path)) {
          path = prefixFolder(path);
        }
      }
    }

    return path;
  }

  private static String prefixFolder(String path) {
    String localeFolder = "";
    if (!path.contains(localeFolder)) {
      path = String.format("%s/%s", localeFolder, path);
    }
    return path;
  }

  private static URL toFileUrl(String urlStr) throws MalformedURLException, URISyntaxException {
    return new URI("file://localhost/").resolve(urlStr).toURL();
  }
}
