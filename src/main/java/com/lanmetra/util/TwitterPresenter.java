package com.lanmetra.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own Twitter client: signs in with a username and password (xAuth), posts statuses and
 * keeps the session in the app's preferences. Results go to the callback under the task names
 * "authentication_task" and "new_status_task".
 *
 * The service's address is the system property "twitter.api.url" (default Twitter's API host).
 */
public class TwitterPresenter {
	private static final String TAG = "TwitterPresenter";

	private static final String AUTHENTICATION_TASK = "authentication_task";
	private static final String NEW_STATUS_TASK = "new_status_task";

	private static final String PREF_TOKEN = "twitter_oauth_token";
	private static final String PREF_USERNAME = "twitter_username";

	private final ResponseCallback callback;
	private String username;
	private String password;

	public TwitterPresenter(ResponseCallback callback) {
		this.callback = callback;
	}

	private static String getBaseUrl() {
		// Read on every request, so a change to the property applies to the next post.
		return System.getProperty("twitter.api.url", "https://api.twitter.com");
	}

	private static HttpPost createPost(String path, List<NameValuePair> form) {
		HttpPost post = new HttpPost(getBaseUrl() + path);
		try {
			// UTF-8 is a charset every Java runtime must support, so this catch is not reached.
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.toString());
		}
		return post;
	}

	private SharedPreferences getPreferences() {
		return TheChurchApp.getPreferences();
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		// Read from the preferences saved at login, not from the field setUsername sets.
		return getPreferences().getString(PREF_USERNAME, null);
	}

	public boolean isAuthenticated() {
		// A saved token is all that is checked; the service is not asked.
		return getPreferences().getString(PREF_TOKEN, null) != null;
	}

	/**
	 * The session is saved before the callback hears of the success, so the tweet screen it opens
	 * finds it; a reply without a token counts as a failed login.
	 */
	public void login() {
		// setUsername and setPassword must be called first; unset fields are sent as they stand.
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("x_auth_username", username));
		form.add(new BasicNameValuePair("x_auth_password", password));
		form.add(new BasicNameValuePair("x_auth_mode", "client_auth"));

		new HttpRequestTask(AUTHENTICATION_TASK, new ResponseCallback() {
			@Override
			public void onSuccess(String task, Object result) {
				// The result of this task is read as a QueryResponse.
				QueryResponse response = (QueryResponse) result;
				String token = response.getParameter("oauth_token");

				if (StringUtils.isNotEmpty(token)) {
					// commit writes at once rather than in the background, so the token is stored
					// when the callback runs.
					getPreferences().edit()
						.putString(PREF_TOKEN, token)
						.putString(PREF_USERNAME, username)
						.commit();
					callback.onSuccess(task, result);
				} else {
					callback.onError(task);
				}
			}

			@Override
			public void onError(String task) {
				callback.onError(task);
			}
		}).execute(createPost("/oauth/access_token", form));
	}

	public void postTweet(String status) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("status", status));

		HttpPost post = createPost("/1.1/statuses/update.json", form);
		// The token saved at login, or "" when none is saved.
		post.setHeader("Authorization", String.format("OAuth oauth_token=\"%s\"", getPreferences().getString(PREF_TOKEN, "")));

		// Both outcomes go straight to the caller's callback under new_status_task.
		new HttpRequestTask(NEW_STATUS_TASK, callback).execute(post);
	}

	public void logout() {
		// Both keys go in one commit; this object's username and password fields stay set.
		getPreferences().edit()
			.remove(PREF_TOKEN)
			.remove(PREF_USERNAME)
			.commit();
	}
}
