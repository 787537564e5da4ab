package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.gson.GsonAdapterFactory;
import com.lanmetra.util.http.HttpRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActionHandler - a base class for all action handlers.  Action handlers process data
 * and transform it into views on screen.
 */
public class ActionHandler extends android.databinding.BaseObservable implements FeedListener {

	/* Public ********************************************************************************/
	
	// json keys and values
	public static final String TAG = "ActionHandler",
							   JSON_KEY_HANDLER = "handler",
							   JSON_KEY_URL = "url",
							   JSON_KEY_CONTENTURL = "contentUrl";

	/*
	 * error responses with at most this many characters are treated as empty
	 */
	public static final int MIN_RESPONSE_CONTENT_LENGTH = 5;

	/* Private *******************************************************************************/
	
	// json keys and values
	private static final String JSON_KEY_TYPE = "type";
	
	// data types - for deserialization via gson
	private static final String JSON_VALUE_CONTENT = "content";
	
	/* Json fields ***************************************************************************/
	@Expose @SerializedName(JSON_KEY_URL) protected Uri feedUri = null;
	/**
	 * Only serialized: the handler name is written out by toJson but never filled from incoming
	 * JSON.
	 */
	@Expose(deserialize = false) @SerializedName(JSON_KEY_HANDLER) protected String handlerName = null;
	/**
	 * When set, loadData reads this cache entry instead of requesting feedUri.
	 */
	@Expose @SerializedName("assetKey") public String feedCacheKey = null;
	@Expose public HashMap<String, String> headers = null;
	
	@Expose public String command;
	
	@Expose public String authProviderId;

    @Expose public List<String> authProviderIds;

	@Expose public JsonElement initData;
	
	/* Enums *********************************************************************************/
	public enum DataState {
		NOT_LOADED,
		DOWNLOADING,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
	}

	public static enum LoadFailureReason { AUTH_FAILED, DISABLED, EMPTY, NONE }
	
	// current state of data as loaded by the feed by calling getData()
	public DataState dataState = DataState.NOT_LOADED;

    public boolean hasAttemptedAuthLogin = false;
    public boolean hasAttemptedAuthRefresh = false;

    // indicates if authentication flow currently in progress
    public boolean isValidatingAuth = false;
	
	/* Static ********************************************************************************/
	public static ActionHandler CreateHandler(JsonObject json) {
		if (json == null)
			return null;
		
		String type = StringUtils.getString(json, JSON_KEY_TYPE);

        // Any type other than "content", including a missing type, yields a navigation handler.
        return (JSON_VALUE_CONTENT.equals(type)) ? ContentHandler.CreateHandler(json) : NavigationHandler.CreateHandler(json);
	}
	
	/**
	 * Get the corresponding ActionHandler based off the action json.
	 */
	public static ActionHandler CreateHandler(String action) {
		ActionHandler handler = null;
		try {
			JsonParser parser = new JsonParser();
			JsonArray arrayElement = parser.parse(action).getAsJsonArray();

			JsonObject object = null;
			// Stops at the first array element that produces a handler; object then still refers
			// to that element for the gson pass below.
			for (int i = 0; i < arrayElement.size() && handler == null; i++) {
				object = arrayElement.get(i).getAsJsonObject();

				handler = CreateHandler(object);
			}

			if (handler != null) {
				// parse the object json using gson
				handler.createGsonBuilder().
					registerTypeAdapterFactory(NavigationHandlerAdapter.factory).
					create().
					fromJson(object, handler.getClass());
			}
		} catch (Exception e) {
			handler = null;
		}

		return handler;
	}

	/**
	 * Creates a navigation action from a SAP uri whose first path segment holds
	 * the base64 encoded action json.
	 */
	public static ActionHandler createSapActionItem(Uri uri) {
		if (NetworkUtil.isSapUri(uri) || NetworkUtil.isLanmetraSapUri(uri)) {
			ActionHandler handler = null;

			List<String> paths = uri.getPathSegments();
			String action = null;
			if (paths != null && paths.size() > 0) {
				try {
					// The first path segment is URL-safe base64; a decoding failure leaves action
					// null and the method returns null.
					action = new String(Base64.decode(paths.get(0), Base64.URL_SAFE));
				} catch (Exception e) {
				}
			}

			if (StringUtils.isNotEmpty(action)) {
				// Wrapped in brackets because CreateHandler(String) expects a JSON array.
				String jsonStr = String.format("[%s]", action);

				try {
					handler = CreateHandler(jsonStr);
				} catch (Exception e) {
				}

				// Only navigation handlers are accepted from a SAP uri; content handlers are
				// discarded.
				if (!(handler instanceof NavigationHandler))
					return null;
			}

			// Reached with a null handler when the uri has no path segments.
			return handler;
		}
		else
			return null;
	}

	/* Instance ******************************************************************************/
	public ActionHandler() {
		super();	
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Overload, not an override of Object.equals; collections using equals(Object) will not call
	 * it.
	 */
	public boolean equals(ActionHandler action) {
		return action != null &&
				getClass().equals(action.getClass()) &&
				FormatUtil.equalsSafe(getHandlerName(), action.getHandlerName()) &&
				FormatUtil.equalsSafe(getFeedSource(), action.getFeedSource()) &&
				FormatUtil.equalsSafe(feedCacheKey, action.feedCacheKey);
	}

	/**
	 * Gets the displayable string name of the source for this action.
	 */
	public String getFeedSource() {
		return getFeedUri() != null ? getFeedUri().toString() : "";
	}

	/**
	 * Gets the URI that indicates the source of the JSON data parsed to initialize this action.
	 * Will return null if this action has no source URI.
	 */
	public Uri getFeedUri() {
		return feedUri;
	}

	/**
	 * Gets the name of the handler that was initialized to create this instance.
	 */
	public String getHandlerName() {
		return handlerName;
	}

	public HttpRequest getHttpURLConnectionOptions() {
		HttpRequest options = null;

		// Returns null unless the active auth provider applies to feedUri, so requests without one
		// go out with no credentials.
		AuthProvider authProvider = AppInstance.getCurrent().getAuthProviders().findProvider(authProviderId);
		if (authProvider != null && authProvider.isAllowedUri(feedUri)) {
			options = new HttpRequest();
			options.headers = authProvider.getHeaders();
		}

		return options;
	}

	/**
	 * Child classes should override to return a correct parser for the format of data used.
	 */
	public Parser getParser() {
		return null;
	}

	/**
	 * Determines whether data is loaded and ready to read
	 */
	public boolean hasData() {
		return dataState == DataState.DOWNLOAD_COMPLETE;
	}

	/**
	 * Check if we are currently authorized for the current auth provider.
	 */
	public boolean isAuthorized() {
		return AppInstance.getCurrent().getAuthProviders().isLoggedIn(authProviderId);
	}

	/**
	 * Convenience method for feed overrides to begin the loading of data without needing to
	 * know what the feed URL is (which should be managed by this handler anyway).
	 */
	public boolean loadData() {
		boolean canLoadData = false;

		// With neither a source uri nor a cache key there is nothing to load, so the state goes
		// straight to failed.
		if (feedUri == null && feedCacheKey == null) {
			dataState = DataState.DOWNLOAD_FAILED;
		}
		else {
			canLoadData = loadData(this.feedUri != null ? this.feedUri.toString() : null);
		}
		return canLoadData;
	}

	/**
	 * Downloads the data from the feed url, or from the cache when a cache key is set.
	 */
	protected boolean loadData(String feedUri) {
		boolean canLoadData = true;

		if (feedUri == null && feedCacheKey == null) {
			dataState = DataState.DOWNLOAD_FAILED;
			canLoadData = false;
		}
		else if (dataState != DataState.DOWNLOADING &&
				 dataState != DataState.DOWNLOAD_COMPLETE) {
			dataState = DataState.DOWNLOADING;

			ApiManager api = ApiManager.getInstance();
			if (this.feedCacheKey != null) {
				api.loadCachedFeed(this.feedCacheKey, getHandlerName(), this);
			} else {
				api.requestFeedWithOptions(feedUri, getHandlerName(), this, getHttpURLConnectionOptions());
			}
		}

		return canLoadData;
	}

	public void loadDataFailed(LoadFailureReason loadFailureReason) {
		dataState = DataState.DOWNLOAD_FAILED;
	}

	/**
	 * Override to perform callbacks on parsing completed.  Parse can either be immediate (JSON) or
	 * asynchronous (XML).
	 *
	 * Derived classes should call super.onParseCompleted() after processing
	 *
	 */
	protected void onParseCompleted() {
		dataState = DataState.DOWNLOAD_COMPLETE;
	}

	protected AuthProvider.EventType onReceiveAuthEvent(Intent intent) {
		AuthProvider authProvider = AppInstance.getCurrent().getAuthProviders().getActiveProvider();
		AuthProvider.EventType eventType = AuthProvider.EventType.NONE;

		// if no auth provider, no need update
		if (authProvider == null)
			return eventType;

		// check event type
		eventType = (AuthProvider.EventType)intent.getSerializableExtra("eventType");
		// A missing eventType extra makes this switch throw a NullPointerException.
		switch (eventType) {
			case FINISHED: // authorization finished
				isValidatingAuth = false;
				unregisterAuthReceiver();

				// reload data if auth successful
				boolean success = intent.getBooleanExtra("success", false);
				if (success) {
					// Reset first, otherwise loadData would skip because dataState may already be
					// DOWNLOAD_COMPLETE or DOWNLOADING.
					dataState = DataState.NOT_LOADED;
					loadData();
				} else {
					// A failed auth does not discard data that already loaded.
					if (dataState != DataState.DOWNLOAD_COMPLETE) {
						loadDataFailed(LoadFailureReason.AUTH_FAILED);
					}
				}

				break;
			default:
				break;
		}

		return eventType;
	}

	/**
	 * parseJson - parses handler json data and populates fields.
	 * 
	 * @return true if parsing completed without errors, false otherwise
	 */
	public boolean parseJson(String json) {
		// parse the object json using gson
		createGsonBuilder().
			registerTypeAdapterFactory(NavigationHandlerAdapter.factory).
			create().
			fromJson(json, this.getClass());
		
		// Always true; gson errors surface as exceptions caught in FeedLoaded.
		return true;
	}
	
	/**
	 * readFromParcel - restores handler state from a parcel.
	 */
	public void readFromParcel(Parcel in) {
		// Must read in the same order writeToParcel writes, after the handler name and feed uri
		// strings, which are expected to be consumed before this call.
		this.authProviderId = in.readString();

        List<String> authProviderIds = new ArrayList<String>();
        in.readStringList(authProviderIds);
        // An empty list is restored as null so it matches a handler that never had ids.
        this.authProviderIds = (authProviderIds.size() <= 0) ? null : authProviderIds;

		this.feedCacheKey = in.readString();
		dataState = Enum.valueOf(DataState.class, in.readString());
	}

    public void refreshAuthCredentialsWithProviderIds(List<String> authProviderIds, boolean forceRefresh) {
        if (!this.hasAttemptedAuthLogin) {
            // A login is forced on the second attempt, or on the first when the account has no SAP
            // token.
            this.hasAttemptedAuthLogin = this.hasAttemptedAuthRefresh || !StringUtils.isNotEmpty(AppInstance.getCurrent().getAppUserHandler().getSapToken());
            this.hasAttemptedAuthRefresh = true;

            AuthProvider authProvider = AppInstance.getCurrent().getAuthProviders().findProvider(authProviderId);
            if (authProvider != null) {
                this.isValidatingAuth = true;
                registerAuthReceiver();
                // Passes null ids through when the response header listed none.
                authProvider.authenticate(null, authProviderIds, hasAttemptedAuthLogin || forceRefresh);
            }
        }
    }

	protected void registerAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
	}

	public String toJson() {
		return createGsonBuilder().create().toJson(this);
	}

	protected void unregisterAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(AUTH_PROVIDER_RECEIVER);
	}

	public void writeToParcel(Parcel dest, int flags) {
		String feedUriStr = (this.feedUri != null) ? this.feedUri.toString() : null;

		dest.writeString(handlerName);
		dest.writeString(feedUriStr);
		dest.writeString(authProviderId);
		dest.writeStringList(authProviderIds);
		dest.writeString(feedCacheKey);
		// Written by name; readFromParcel uses Enum.valueOf, so renaming a DataState constant
		// breaks restoring older parcels.
		dest.writeString(dataState.name());
	}

	/* Interface Implementations *************************************************************/
	private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveAuthEvent(intent);
		}
	};
	
	@Override
	public void FeedLoaded(String responseContent, int responseCode, Map<String, String> responseHeaders) {
		boolean isParseSuccess = false;

		// check if the response requested more authentication, and begin flow if so
		if (NetworkUtil.isAuthError(responseCode) && StringUtils.isNotEmpty(this.authProviderId)) {
			// Comma separated provider ids, e.g. "a,b" becomes ["a","b"].
			String authscope = responseHeaders.get("sap_login_provider_ids");
			List<String> authProviderIds = (StringUtils.isNotEmpty(authscope)) ? Arrays.asList(authscope.split(",")) : null;
			this.refreshAuthCredentialsWithProviderIds(authProviderIds, false);
		}

		// An error status with a body of 5 characters or fewer counts as empty; longer error
		// bodies are still parsed.
		if (NetworkUtil.isErrorStatus(responseCode) &&
			(responseContent == null || responseContent.length() <= MIN_RESPONSE_CONTENT_LENGTH)) {

			loadDataFailed((NetworkUtil.isAuthError(responseCode)) ? LoadFailureReason.AUTH_FAILED : LoadFailureReason.NONE);

		} else {
			Exception error = null;

			try	{
				// XML goes to the subclass parser; without one, parsing counts as failed.
				if (StringUtils.isXml(responseContent)) {
					Parser parser = getParser();
					if (parser != null) {
						parser.parse(responseContent, this);
						isParseSuccess = true;
					}
				} else {
					isParseSuccess = parseJson(responseContent);
				}
			} catch (Exception e) {
				error = e;
			}

			if (isParseSuccess) {
				onParseCompleted();
			} else {
				FeedLoadError(error == null ? new Exception() : error);
			}

			// Listeners are notified after both success and parse failure, but not on the
			// empty-error path above.
			notifyChange();
		}
	}

	public GsonBuilder createGsonBuilder() {
		final ActionHandler ah = this;

		// Only @Expose fields are read or written.
		return new GsonBuilder().
		excludeFieldsWithoutExposeAnnotation().
		registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY).
		registerTypeAdapterFactory(ColorPaletteMapTypeAdapter.FACTORY).
		registerTypeAdapterFactory(DateTypeAdapter.FACTORY).
		registerTypeAdapterFactory(UriTypeAdapter.FACTORY).
        registerTypeAdapterFactory(StringListTypeAdapter.FACTORY).
		registerTypeAdapterFactory(GsonAdapterFactory.FACTORY).
		registerTypeAdapter(SharingData.class, // an action sheet: its share actions read into one SharingData
			new JsonDeserializer<SharingData>() {
				@Override
				public SharingData deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
					SharingData sharingData = new SharingData();
					for (JsonElement action : json.isJsonArray() ? json.getAsJsonArray() : new JsonArray()) {
						ActionHandler handler = CreateHandler("[" + action + "]");
						if (handler instanceof ShareHandler)
							sharingData.updateFrom((ShareHandler) handler);
					}
					return sharingData;
				}
			}).
		registerTypeAdapter(this.getClass(), // deserializes into this instance
			new InstanceCreator<ActionHandler>() {
				@Override
				public ActionHandler createInstance(Type type) {
					return ah;
				}
			});
	}

	@Override
	public void FeedLoadError(Exception e) {
		if (e != null) {
			e.printStackTrace();
			Log.e(TAG, "Feed Load Error: " + e.toString());
		}

		loadDataFailed(LoadFailureReason.NONE);
	}
}
