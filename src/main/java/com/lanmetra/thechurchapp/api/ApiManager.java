/*
 * Drives the app's network calls: a setup request that loads an app's configuration and yields its
 * structure URL, and feed requests that fetch content directly, through a wrapper URL or from a
 * bundled file. One shared instance holds the retry state (hostIndex, attempts, exhausted) used by
 * both kinds of request. Each failure goes through advanceHost, which either allows another try or
 * marks the hosts exhausted; a final failure, a feed success or a main-app setup success resets
 * the state. Setup builds its URL from hosts[hostIndex], so each retry reaches the next host,
 * while a feed retry reuses its URL.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpRequest;
import com.lanmetra.util.http.HttpTask;
import com.lanmetra.util.cache.LocalCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

public class ApiManager {
	private static final String LOG_TAG = "AppApi";
	private static ApiManager instance = null;
	/**
	 * Host names put into the setup base URL; its length of three caps how many failures in a row
	 * are tried before a request reports its error.
	 */
	private static final String[] hosts = { "api", "api1", "api2" };
	/**
	 * Shared formatter for the date query parameter; the constructor sets it to the device's
	 * default time zone, and the pattern ends in a numeric zone offset.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Index into hosts for the next setup URL, shared by every request made through the singleton.
	 */
	private int hostIndex = 0;			
	/**
	 * Failures since the last reset, compared against hosts.length in advanceHost.
	 */
	private int attempts = 0;
	/**
	 * Set once attempts reaches hosts.length; the error handlers read it to choose between
	 * retrying and reporting.
	 */
	private Boolean exhausted;

	/**
	 * Starts at host 0 with no attempts, sets the shared formatter's zone, then logs device
	 * details, some of which also go into request URLs.
	 */
	private ApiManager() {
		this.resetAttempts();
		dateFormat.setTimeZone(TimeZone.getDefault());

		Log.d(LOG_TAG, "android.os.Build.DEVICE: " + Build.DEVICE);
    	Log.d(LOG_TAG, "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
		Log.d(LOG_TAG, "android.os.Build.MODEL: " + Build.MODEL);
    	Log.d(LOG_TAG, "android.os.Build.PRODUCT: " + this.getProductName());
    	Log.d(LOG_TAG, "android.os.Build.BRAND: " + Build.BRAND);
    	Log.d(LOG_TAG, "android.os.Build.DISPLAY: " + Build.DISPLAY);
    	Log.d(LOG_TAG, "android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
	}	
	
	/**
	 * Creates the single instance on first call; all callers share its retry state.
	 */
	public static ApiManager getInstance()	{
      if (instance == null) {
         instance = new ApiManager();
      }
      
      return instance;
	}
	
	/**
	 * A bundled offline setup file takes priority over the network URL. The system property
	 * thechurchapp.api.base (with %s for the host name) points the setup call at another server.
	 */
	private String buildSetupUrl(String appKey) {
		String url = this.getOfflineSetupPath();
		url = ((url != null) ? url : 
			String.format(System.getProperty("thechurchapp.api.base", "https://%s.appservice.example") + "/apps/%s/setup?device=%s&v=android_tca_%s&%s&launches=%d&appkey=%s&key=%s_%s&os_v=%s&date=%s",
					ApiManager.hosts[this.hostIndex], appKey, 
					this.getProductName(), "3.6.0", this.buildUserParams(), TheChurchApp.getLaunchCount(), appKey, "YOUR_API_KEY", appKey,
					Build.VERSION.RELEASE, this.currentDateString()
			));

		// Tag the request with the built-in app key as referrer when needed
		url = this.appendReferrerKey(url);
		
		return url;
	}
	
	/**
	 * Picks the feed source: a bundled asset matching the URL, else the wrapper_url constant with
	 * the original URL encoded as destination and feedTag as handler.
	 */
	private String resolveFeedUrl(String url, String feedTag) {
		String localFeedPath = this.findOfflineFile(url);
		String feedUrl = localFeedPath;
		
		if (feedUrl == null) {
			AppInstance appInstance = AppInstance.getCurrent();
			String wrapperUrl = appInstance.getConstants().get("wrapper_url");

			if (wrapperUrl != null) {
				feedUrl = String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&date=%s&handler=%s",
						wrapperUrl, this.urlEncode(url), 
						this.getProductName(), "3.6.0", this.buildUserParams(), "YOUR_APP_KEY", "YOUR_API_KEY", "YOUR_APP_KEY", 
						Build.VERSION.RELEASE, this.currentDateString(), this.urlEncode(feedTag)
				);
			} else {
				// Without a wrapper the original URL is returned unchanged, skipping the referrer
				// tagging below.
				return url;
			}
		}
		
		// Tag the request with the built-in app key as referrer when needed
		feedUrl = this.appendReferrerKey(feedUrl);
		
		return feedUrl;
	}
	
	/**
	 * Retries setup on the next host until hosts run out; with three hosts, failure one moves to
	 * host 1, failure two to host 2, failure three resets the state and passes the error to the
	 * listener.
	 */
	private void handleSetupError(Exception error, String appKey, AppKeyResolverListener listener) {
		this.advanceHost();
		
		if (!this.exhausted) {
			this.requestSetup(appKey, listener);
		} else {
			this.resetAttempts();
			listener.onResolveError(error);
		}
	}
	
	/**
	 * Same retry rule as setup, but the feed URL does not depend on hostIndex, so each retry
	 * repeats the same request and only the shared count changes.
	 */
	private void handleFeedError(Exception error, String url, String feedTag, FeedListener listener, HttpRequest httpRequest) {
		Log.d(LOG_TAG, "Failed to download feed: " + url + " ERROR: " + error.toString());

		this.advanceHost();
	
		if (!this.exhausted) {
			this.requestFeedWithOptions(url, feedTag, listener, httpRequest);
		} else {
			this.resetAttempts();
			listener.FeedLoadError(error);
		}
	}

	/**
	 * Any completed response lands here whatever its status; the count is reset before the
	 * listener gets the body, which may be null.
	 */
	private void handleFeedResponse(String response, int status, Map<String, String> headers, FeedListener listener) {
		Log.d(LOG_TAG, "Downloaded feed: \n" + response);

		this.resetAttempts();

		listener.FeedLoaded(response, status, headers);
	}
	
	private void handleSetupResponse(String response, String appKey, AppKeyResolverListener listener) {
		AppInstance appInstance = null;
		
		try {
			appInstance = AppInstance.getOrCreate(appKey);
			boolean isSubApp = appInstance.isSubApp();

			// Sub-apps leave the shared attempt count as it is; only a main-app setup clears it.
			if (!isSubApp) {
				this.resetAttempts();
			}

			appInstance.applyConfig(response);
			appInstance.getLocalCache().setDelegate(listener);
			
			// Checked before setCurrent, so a configuration without structure_url never becomes
			// the current instance.
			if (!appInstance.getConstants().containsKey("structure_url")) {
				throw new JSONException("Setup result for appKey \"" + appKey + "\" does not contain structure_url");
			}
			
			AppInstance.setCurrent(appInstance);
			
			// Start-up hooks and push registration run only for the main app, not for app utility
			// or sub-app setups.
			if (!ApiManager.isAppUtility() && !isSubApp) {
				TheChurchApp.onAppSetupComplete();
	
				if (ApiManager.getInstance().getPushTokenUrl() != null && AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext())) {
					PushUtil.registerForPush();
				}
			}
		} catch (JSONException e) {
			// A JSON failure goes straight to the listener, with no retry on another host.
			listener.onResolveError(e);
			
			return;
		}

		listener.onResolved(appInstance.getConstants().get("structure_url"));
	}

	/**
	 * Appends build release, app keys and the push token URL to the caller's list; needs a current
	 * AppInstance.
	 */
	public static void addDiagnostics(List<Pair<String, String>> diagnostics) {
		AppInstance appInstance = AppInstance.getCurrent();
		String appKey = appInstance.getAppKey();
		// Makes sure the singleton exists, which logs device details on first creation.
		ApiManager.getInstance();
		diagnostics.add(Pair.create("app build version", Build.VERSION.RELEASE));
		diagnostics.add(Pair.create("app key", "YOUR_APP_KEY"));
		
		if (!appKey.equals("YOUR_APP_KEY")) {
			diagnostics.add(Pair.create("current app key", appKey));
		}
		
		HashMap<String, String> constants = AppInstance.getCurrent().getConstants();
		if (constants.containsKey("push_token_url")) {
			diagnostics.add(Pair.create("push_token_url", constants.get("push_token_url")));
		}
	}
	
	/**
	 * Returns the asset path for url under the local prefix when such an asset is bundled,
	 * otherwise null.
	 */
	private String findOfflineFile(String url) {
		String localFilePath = "";
		
		if (localFilePath != null) {
			localFilePath = String.format("%s/%s", "", url);
			
			if (NetUtil.assetExists(localFilePath)) {
				return localFilePath;
			}
		}

		return null;
	}
	
	/**
	 * Encodes with UTF-8; if that encoding is unavailable the input comes back unchanged.
	 */
	private String urlEncode(String url) {
		try {
			url = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Fall back to the unencoded value
		}
		
		return url;
	}
	
	/**
	 * Replaces the built-in key in the URL with the current key and appends referrerkey, using &
	 * when a query exists and ? otherwise; e.g. .../feed?x=1 gets &referrerkey=..., .../feed gets
	 * ?referrerkey=...
	 */
	private String appendReferrerKey(String url) {
		AppInstance appInstance = AppInstance.getCurrent();

		// Tag the request with the built-in app key as referrer when running as apputility or under another app key
		if (ApiManager.isAppUtility() || (appInstance != null && !appInstance.getAppKey().equals("YOUR_APP_KEY"))) {
			String newUrl = url.replace("YOUR_APP_KEY", appInstance.getAppKey());
			url = String.format("%s%sreferrerkey=%s", newUrl, newUrl.contains("?") ? "&" : "?", "YOUR_APP_KEY");
		}
		
		return url;
	}

	/**
	 * Compares the built-in app key with the literal apputility.
	 */
	public static Boolean isAppUtility() {
		return "apputility".equals("YOUR_APP_KEY");
	}

	// Rotate to the next API host until every host has been tried
	private void advanceHost() {
		int hostCount = ApiManager.hosts.length;
		
		// Counts the failure first, so with three hosts the third failure in a row sets exhausted
		// without moving the index; the index never wraps to 0, because exhaustion comes first.
		++this.attempts;
		
		if (hostCount <= this.attempts) {
			this.exhausted = true;
		} else {
			this.hostIndex = (this.hostIndex + 1) % hostCount;
		}
	}
	
	/**
	 * Back to the first host with a clean count; called at construction and after the final
	 * failures and successes listed in the handlers.
	 */
	private void resetAttempts() {
		this.attempts = 0;
		this.hostIndex = 0;
		this.exhausted = false;
	}

	/**
	 * Build.PRODUCT with spaces turned into underscores, e.g. "my device" becomes "my_device", for
	 * the device URL parameter.
	 */
	private String getProductName() {
		String product = Build.PRODUCT;

		product = product.replaceAll(" ", "_");

		return product;
	}
	
	/**
	 * Returns the bundled offline setup file's path when that asset exists, otherwise null, so the
	 * network URL is built.
	 */
	private String getOfflineSetupPath() {		
		if (("" != null) && ("" != null))
		{
			String localConfigPath = String.format("%s/%s", "", "");
	
			Log.d(LOG_TAG, ("Checking to see if offline setup file exists: " + localConfigPath));
			
			if (NetUtil.assetExists(localConfigPath)) {
				return localConfigPath;
			}
		}
		
		return null;
	}
	
	/**
	 * Install identifiers for the query: uid and suiid when an install uid exists, else suiid
	 * alone; e.g. a null uid and install id 42 give suiid=42.
	 */
	private String buildUserParams() {
		String suid = AppUtil.getInstallUid(); 
		String suiid = AppUtil.getInstallId();
		
		return (suid != null) ? String.format("uid=%s&suiid=%s", suid, suiid) : String.format("suiid=%s", suiid);
	}
	
	private String currentDateString() {
		Date date = AppUtil.getCurrentDate();
		
		return ApiManager.dateFormat.format(date);
	}
	
	//---------------------------------------------------------- Public methods -----------------------------------------------------------//
	
	public void requestSetup(final String appKey, final AppKeyResolverListener listener) {
		// An empty key counts as a failed attempt: handleSetupError uses up one attempt and, if
		// any remain, retries with a null key.
		if (StringUtils.isEmpty(appKey)) {
			this.handleSetupError(new Exception("App Key Missing"), null, listener);	
			
			return;
		}
		
		String url = this.buildSetupUrl(appKey);
		ApiManager manager = this;
		
		Log.d(LOG_TAG, "Making API setup call: " + url);
		
		HttpTask task = new HttpTask(new HttpCallback() {
			@Override
			public void onResponse(byte[] responseBytes, int status, Map<String, String> headers) {
				// Only a non-error status with a body counts as success; otherwise onError(null)
				// runs, so the listener's final error can be null.
				if (!NetworkUtil.isErrorStatus(status) && (responseBytes != null)) {
					String response = new String(responseBytes);

					manager.handleSetupResponse(response, appKey, listener);
				} else {
					onError(null);
				}
			}
			
			@Override
			public void onError(Exception error) {
				manager.handleSetupError(error, appKey, listener);
			}
		});
		
		task.execute(url);
	}
	
	public void requestFeed(String url, String feedTag, FeedListener listener) {
		this.requestFeedWithOptions(url, feedTag, listener, null);
	}
	
	public void requestFeedWithOptions(String url, String feedTag, FeedListener listener, HttpRequest httpRequest) {	
		// A null or empty URL takes the retry path like a failed download, so the listener gets
		// "Feed URL cannot be empty!" once the attempts are used up.
		if ((url != null) && !url.equals("")) {
			final String resolvedUrl = this.resolveFeedUrl(url, feedTag);
			ApiManager manager = this;

			Log.d(LOG_TAG, "Making API feed call: " + resolvedUrl);

			HttpTask task = new HttpTask(new HttpCallback() {
				@Override
				public void onResponse(byte[] responseBytes, int status, Map<String, String> headers) {
					String response = null;

					if (responseBytes != null) {
						response = new String(responseBytes);
					}

					// Unlike setup, the status is not checked here; a retry happens only through
					// onError.
					manager.handleFeedResponse(response, status, headers, listener);
				}
				
				@Override
				public void onError(Exception error) {
					// Retries with the caller's url, not resolvedUrl, so each attempt resolves it
					// again.
					manager.handleFeedError(error, url, feedTag, listener, httpRequest);
				}
			});

			task.execute(resolvedUrl, null, httpRequest);
		} else {
			this.handleFeedError(new Exception("Feed URL cannot be empty!"), url, feedTag, listener, httpRequest);
		}
	}

	public String getCallbackUrl() {
		AppInstance appInstance = AppInstance.getCurrent();

		return appInstance.getConstants().get("callback_url");
	}

	/**
	 * Delivers a cached feed through the same handler as a download, with status -1 and no
	 * headers, which also resets the attempt count.
	 */
	public void loadCachedFeed(String cacheKey, String feedFile, FeedListener listener) {
		byte[] feedData = (cacheKey != null ? LocalCache.getCachedFile(cacheKey) : null);
		
		if (feedData != null) {
			this.handleFeedResponse(new String(feedData), -1, null, listener);
		} else {
			// A null key reports "key"; a missing cache entry reports "file".
			String message = String.format("Feed cache %s should not be empty!", (cacheKey == null) ? "key" : "file");
			listener.FeedLoadError(new Exception(message));
		}
	}
	
	public String getSettingsUrl(){
		AppInstance appInstance = AppInstance.getCurrent();

		return appInstance.getConstants().get("settings_url");
	}
	
	/**
	 * Counts only when feature_notifications is exactly "1"; push registration in
	 * handleSetupResponse depends on this being non-null.
	 */
	public String getPushTokenUrl() {
		HashMap<String, String> constants = AppInstance.getCurrent().getConstants();
		return "1".equals(constants.get("feature_notifications")) ? constants.get("push_token_url") : null;
	}
}
