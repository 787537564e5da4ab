/*
 * Navigation handler for app-user actions, built from JSON and chosen by its command: log out,
 * upload a changed setting, or retry an auth provider token request with a code. For a setting
 * change it queues a PUT of its own JSON to updateUrl through AsyncDataUploader. It relays the raw
 * response, on completion or failure, as a local EVENT_TAG broadcast that the fragment it creates
 * listens for. It also keeps a token in shared preferences and crosses parcels by writing its
 * settings as JSON.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.thechurchapp.handlers.settings.SettingTypeAdapter;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.List;

public class AppUserHandler extends NavigationHandler {

	
	/**
	 * Action and extra keys of the broadcast built in handleSettingChangeResponse and read by
	 * AppUserFragment.
	 */
	public static final String EVENT_TAG = "AppUserHandlerEvent";
	public static final String KEY_SETTING_TYPE = "settingType";
	public static final String KEY_SETTINGCHANGE_RESPONSE = "settingChangeResponse";
	
	private static final String COMMAND_LOGOUT = "logOut";
	private static final String COMMAND_UPDATESETTINGS = "updateSettings";
	
	private static final String COMMAND_RETRYAUTHACTION = "retryAuthAction";
	
	/**
	 * sapId values of the first setting that getSettingType maps to PASSWORD and EMAIL.
	 */
	private static final String VALUE_APPUSER_PASSWORD = "app_user_password";
	private static final String VALUE_APPUSER_EMAIL = "app_user_email";
	
	public enum SettingType {
		NONE, EMAIL, PASSWORD
	}
	
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationHandlerCreator();
	
	/**
	 * Created lazily by getFragment and then reused, so repeated calls return the same fragment.
	 */
	protected HandlerFragment fragment = null;
	
	@Expose public String code;
	@Expose public List<Setting> settings;
	/**
	 * When Gson honours Expose, this is read from JSON but left out when serializing;
	 * writeToParcel carries it separately.
	 */
	@Expose(serialize = false) private String updateUrl;
	
	private String sapToken;
	
	
	public AppUserHandler() {
		super();
	}
	
	/**
	 * Uses a plain GsonBuilder, so neither Expose filtering nor the setting type adapter added in
	 * createGsonBuilder applies here.
	 */
	public static AppUserHandler createWithJson(String json) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		Gson gson = gsonBuilder.create();
		AppUserHandler handler = gson.fromJson(json, AppUserHandler.class);
		return handler;
	}
	
	
	@Override
	public GsonBuilder createGsonBuilder() { 
		GsonBuilder gsonBuilder = super.createGsonBuilder();
		// Used for parceling and, in the fragment, for turning form input into the setting's JSON
		// value.
		gsonBuilder.registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
		return gsonBuilder;
	}

	
	@Override
	public HandlerFragment getFragment() {
		if (this.fragment == null) {
			this.fragment = new AppUserFragment(this);
		}
		
		return this.fragment;
	}
	
	
	public String getSapToken() {
		// Falls back to the sap_token preference only when the cached value is empty; it stays
		// empty when the preference is absent too.
		if (StringUtils.isEmpty(this.sapToken)) {
			SharedPreferences prefs = TheChurchApp.getPreferences();
			
			if (prefs.contains("sap_token")) {
				this.sapToken = prefs.getString("sap_token", null);
			}
		}
		
		return this.sapToken;
	}
	
	
	public void setSapToken(String sapToken) {
		this.sapToken = sapToken;
		
		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		
		// An empty or null token removes the preference, so getSapToken cannot reload an old one;
		// commit writes synchronously.
		if (StringUtils.isNotEmpty(this.sapToken)) {
			editor.putString("sap_token", this.sapToken);
		}
		else {
			editor.remove("sap_token");
		}
		
		editor.commit();
	}
	
	
	public AppUserHandler.SettingType getSettingType() {
		AppUserHandler.SettingType settingType = AppUserHandler.SettingType.NONE;
		
		// Only the first setting decides; no settings or an unknown sapId give NONE.
		if (StringUtils.isNotEmpty(this.settings)) {
			Setting setting = this.settings.get(0);
			String sapId = setting.sapId;
			
			if (VALUE_APPUSER_PASSWORD.equals(sapId)) {
				settingType = AppUserHandler.SettingType.PASSWORD;
			}
			else if (VALUE_APPUSER_EMAIL.equals(sapId)) {
				settingType = AppUserHandler.SettingType.EMAIL;
			}
		}
		
		return settingType;
	}
	
	
	/**
	 * Waits for the provider's FINISHED event and unregisters, leaving other event types
	 * registered. On success it rebuilds the handler from AuthManager.handlerJson, wrapped in
	 * brackets as a one-element array, and navigates it. Creation errors are swallowed, leaving
	 * nothing to navigate.
	 */
	private BroadcastReceiver retryAuthActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AuthProvider.EventType eventType = (AuthProvider.EventType) intent.getSerializableExtra("eventType");
			
			if (eventType == AuthProvider.EventType.FINISHED) {
				LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
					.unregisterReceiver(retryAuthActionReceiver);
				
				boolean success = intent.getBooleanExtra("success", false);
				
				if (success) {
					// try to create the AuthManager handler from its stored json
					ActionHandler authManagerHandler = null;
					
					try {
						String handlerJson = String.format("[%s]", AuthManager.handlerJson);
						authManagerHandler = ActionHandler.CreateHandler(handlerJson);
					}
					catch (Exception e) {}
					
					if (authManagerHandler != null && authManagerHandler instanceof NavigationHandler) {
						NavigationHandler nHandler = (NavigationHandler) authManagerHandler;
						nHandler.navigate(context);
					}
				}
			}
		}
	};

	
	@Override
	public void navigate(Context context, int requestCode, int resultCode) {
		if (COMMAND_LOGOUT.equals(this.command)) {
			// log out of the auth providers
			AppInstance.getCurrent().getAuthProviders().logout();
			
			// Navigation home uses the application context, not the passed context.
			NavigationHandler.navigate("home", (String) null, TheChurchApp.getAppContext());
		}
		else if (COMMAND_UPDATESETTINGS.equals(this.command) && StringUtils.isNotEmpty(this.settings)) {
			final Setting setting = this.settings.get(0);
			
			// The change is only uploaded once a value is filled in; without one, base navigation
			// runs instead.
			if (setting.value != null) {
				// Captured before the asynchronous upload so the broadcast reports the type as it
				// was at submit.
				final AppUserHandler.SettingType settingType = getSettingType();
				
				AsyncDataUploader.UploadItem item = new AsyncDataUploader.UploadItem();
				item.providerId = this.authProviderId;
				item.url = this.updateUrl;
				item.body = this.toJson();
				item.httpMethod = "PUT";
				// Queue key from the setting's featureType name, for example a constant NAME gives
				// "Settings_NAME".
				item.key = String.format("Settings_%s", setting.featureType.name());
				
				// Both outcomes relay the raw response unchanged; the fragment treats a null body
				// as failure.
				item.listener = new AsyncDataUploader.UploadItem.UploadListener() {
					@Override
					public void onQueueItemComplete(AsyncDataUploader.UploadItem item, byte[] response) {
						handleSettingChangeResponse(settingType, response);
					}
					@Override
					public void onQueueItemFailed(AsyncDataUploader.UploadItem item, byte[] response) {
						handleSettingChangeResponse(settingType, response);
					}
				};
				
				AsyncDataUploader.getInstance().queueItem(item);
				AsyncDataUploader.transmitQueuedItems();
			}
			else {
				super.navigate(context, requestCode, resultCode);
			}
		}
		else if (COMMAND_RETRYAUTHACTION.equals(this.command) && this.authProviderId != null) {
			AuthProvider authProvider = AppInstance.getCurrent().getAuthProviders().findProvider(this.authProviderId);
			
			if (authProvider != null) {
				// The receiver is registered only for a MainActivity context with stored
				// AuthManager JSON. It must be in place before the token request so the FINISHED
				// event is not missed.
				if (context instanceof MainActivity && StringUtils.isNotEmpty(AuthManager.handlerJson)) {
					// re-create the AuthManager handler once the provider has finished
					LocalBroadcastManager m = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
					m.registerReceiver(retryAuthActionReceiver, new IntentFilter("authProviderEvent"));
				}
				
				AppInstance.getCurrent().getAuthProviders().activeProviderId = this.authProviderId;
				// The provider is marked active before the code is posted as a form field, for
				// example code abc posts "code=abc".
				authProvider.postTokenRequest(String.format("code=%s", this.code));
			}
		}
	}
	
	
	/**
	 * The byte array extra may be null when no body came back.
	 */
	private void handleSettingChangeResponse(AppUserHandler.SettingType settingType, byte[] response) {
		Intent intent = new Intent(EVENT_TAG);
		intent.putExtra(KEY_SETTING_TYPE, settingType);
		intent.putExtra(KEY_SETTINGCHANGE_RESPONSE, response);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Reads in the same order writeToParcel writes after the base class: command, settings JSON,
	 * update URL; both sides must change together.
	 */
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		
		this.command = source.readString();
		String settingsJson = source.readString();
		GsonBuilder gsonBuilder = this.createGsonBuilder();
		Gson gson = gsonBuilder.create();
		// TypeToken keeps the generic element type, so the JSON array comes back as Setting
		// objects.
		Type listType = new TypeToken<List<Setting>>() {}.getType();
		
		this.settings = gson.fromJson(settingsJson, listType);
		this.updateUrl = source.readString();
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeString(this.command);
		GsonBuilder gsonBuilder = this.createGsonBuilder();
		Gson gson = gsonBuilder.create();
		// Null settings are written as the JSON text null, which reads back as a null list.
		String settingsJson = gson.toJson(this.settings);
		dest.writeString(settingsJson);
		dest.writeString(this.updateUrl);
	}
}
