/*
 * Shows a form for changing the app user's email address or password and reports the outcome. The
 * layout and graphic depend on the handler's setting type, which comes from the sapId of its first
 * setting. On OK, the field values become a JSON tree stored on that first setting. A local
 * broadcast receiver is then registered and the handler's navigate is called. When the handler
 * broadcasts the server response, the receiver either finishes the activity or shows the form
 * again, and shows a toast.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.cache.LocalCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUserFragment extends HandlerFragment implements View.OnClickListener {

	
	/**
	 * Same object as the base handler, cast once so its setting-specific members can be used; it
	 * stays null when the no-argument constructor is used, and the methods below read it without a
	 * null check.
	 */
	private AppUserHandler appUserHandler = null;

	
	public AppUserFragment() {
		super();
	}

	public AppUserFragment(NavigationHandler handler) {
		super(handler);

		this.appUserHandler = (AppUserHandler) this.handler;
	}
	
	
	/**
	 * Handles the EVENT_TAG broadcast sent once the upload completes or fails. It unregisters
	 * itself first, so each submit yields one result. For example, a body
	 * {"success":false,"error_description":"..."} shows the form again and toasts that
	 * description. A null body shows the form again and toasts the per-type failure string.
	 */
	private BroadcastReceiver settingChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterSettingChangeReceiver();
			
			boolean success = false;
			String message = null;

			AppUserHandler.SettingType settingType = (AppUserHandler.SettingType) intent.getSerializableExtra(AppUserHandler.KEY_SETTING_TYPE);
			
			if (settingType == AppUserHandler.SettingType.NONE) {
				// without a setting type there is nothing to report
				return;
			}
			
			byte[] responseBytes = intent.getByteArrayExtra(AppUserHandler.KEY_SETTINGCHANGE_RESPONSE);
			// A missing body counts as failure; a body that is not valid JSON, or JSON without a
			// success key, stays counted as success.
			success = (responseBytes != null);
			
			if (responseBytes != null) {
				try {
					String responseString = new String(responseBytes);
					JSONObject json = new JSONObject(responseString);
					
					if (json.has("success")) {
						success = json.getBoolean("success");
					}
					
					if (!success && json.has("error_description")) {
						message = json.getString("error_description");
					}
				}
				catch(JSONException e) {}
			}
			
			// getActivity is null once the fragment is detached, so the screen step is skipped,
			// but the toast below still shows through the application context.
			if (getActivity() != null) {
				if (success) {
					// close the activity once the change went through
					getActivity().finish();
				}
				else {
					// show the content again so that the user can try again
					showContent();
				}
			}
			
			// -1 means no toast resource; only EMAIL and PASSWORD set one, since NONE has already
			// returned.
			int messageResId = -1;
			
			switch(settingType) {
				case EMAIL:
					messageResId = success ? R.string.toast_email_verification_sent : R.string.toast_email_change_fail;
					break;
				case PASSWORD:
					messageResId = success ? R.string.toast_password_change_success : R.string.toast_password_change_fail;
					break;
			}
			
			if (message != null) {
				// the server returned an error_description
				Toast.makeText(TheChurchApp.getAppContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
			else if (messageResId != -1) {
				// otherwise show the message for this setting type
				Toast.makeText(TheChurchApp.getAppContext().getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
			}
		}
	};

	
	/**
	 * Called just before each submit; it is paired with the unregister in onReceive or onDestroy,
	 * so at most one pending result is listened for.
	 */
	private void registerSettingChangeReceiver() {
		LocalBroadcastManager m = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
		m.registerReceiver(settingChangeReceiver, new IntentFilter(AppUserHandler.EVENT_TAG));
	}
	
	
	private void unregisterSettingChangeReceiver() {
		LocalBroadcastManager m = LocalBroadcastManager.getInstance(TheChurchApp.getAppContext());
		m.unregisterReceiver(settingChangeReceiver);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		this.setBackgroundResource(getBackgroundResourceId());

		// The form is wired up only when the handler's settings list is reported non-empty;
		// otherwise the base view is returned without the OK listener.
		if (StringUtils.isNotEmpty(this.appUserHandler.settings)) {
			initializeContent();
		}

		return v;
	}
	

	@Override
	public void initializeContent() {
		ImageView graphicImage = (ImageView) this.findViewById(R.id.imageView);

		Point displaySizeDp = DeviceUtil.getDisplaySizeDp();
		
		// The graphic is only shown on displays taller than 600 dp; on shorter ones the image is
		// hidden and the title's top margin is zeroed to save space.
		if (displaySizeDp.y > 600) {
			graphicImage.setImageBitmap(getSettingGraphic());
		}
		else {
			graphicImage.setVisibility(View.GONE);
			
			View title = this.findViewById(R.id.auth_change_title);
			if (title != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
				params.topMargin = 0;
				title.setLayoutParams(params);
			}
		}

		Button okButton = (Button) this.findViewById(R.id.button);
		okButton.setOnClickListener(this);
		
		showContent();
	}


	/**
	 * Loads the mail or lock graphic through LocalCache at the pixel size of the matching
	 * dimension resource; NONE returns null, leaving the image empty.
	 */
	private Bitmap getSettingGraphic() {
		Bitmap bitmap = null;
		String resourceName = null;
		int resourceSizeDimen = -1;

		switch (this.appUserHandler.getSettingType()) {
			case EMAIL:
				resourceName = "graphic_mail";
				resourceSizeDimen = R.dimen.graphic_mail_size;
				break;
			case PASSWORD:
				resourceName = "graphic_lock";
				resourceSizeDimen = R.dimen.graphic_lock_size;
				break;
		}

		if (resourceName != null && resourceSizeDimen != -1) {
			bitmap = LocalCache.getCachedBitmap(resourceName, (int) getResources().getDimension(resourceSizeDimen));
		}

		return bitmap;
	}


	@Override
	public int getLayoutResourceId() {
		int layoutResId;
		
		switch (this.appUserHandler.getSettingType()) {
			case EMAIL:
				layoutResId = R.layout.auth_change_email;
				break;
			case PASSWORD:
				layoutResId = R.layout.auth_change_password;
				break;
			default:
				// NONE, from a missing or unknown sapId, gets the error layout.
				layoutResId = R.layout.error;
				break;
		}
		
		return layoutResId;
	}

	
	@Override
	public int getBackgroundResourceId() {
		return R.color.white;
	}


	@Override
	public void onClick(View v) {
		// Non-empty text from editText0 and editText1 is collected in order; blank or absent
		// fields are skipped, so positions shift. For example, if editText0 is blank and editText1
		// has text, EMAIL sends that text and PASSWORD sends nothing.
		List<String> valueList = new ArrayList<String>();

		int[] editTextIds = {R.id.editText0, R.id.editText1};

		for (int i = 0; i < editTextIds.length; i++) {
			EditText editText = (EditText) this.findViewById(editTextIds[i]);

			String value = null;

			if (editText != null) {
				value = editText.getText().toString();
			}

			if (StringUtils.isNotEmpty(value)) {
				valueList.add(value);
			}
		}

		Object settingValue = null;

		switch (this.appUserHandler.getSettingType()) {
			case EMAIL:
				if (valueList.size() >= 1) {
					settingValue = valueList.get(0);
				}
				break;
			case PASSWORD:
				if (valueList.size() >= 2) {
					// PASSWORD sends the whole two-element list, not a single string.
					settingValue = valueList;
				}
				break;
		}

		// With too few values the click does nothing and gives no feedback.
		if (settingValue != null) {
			showLoading();

			// Registered before navigate starts the upload, so the response broadcast cannot
			// arrive before the receiver is listening.
			this.registerSettingChangeReceiver();
			// Serialized with the handler's Gson setup and stored on the first setting, which
			// navigate uploads as part of the handler's own JSON.
			this.appUserHandler.settings.get(0).value = this.appUserHandler.createGsonBuilder().create().toJsonTree(settingValue);
			this.appUserHandler.navigate(this.getActivity());
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops listening if the fragment is destroyed while a submit is still pending.
		unregisterSettingChangeReceiver();
	}
}
