/*
 * Tweet composer for the Twitter flow. It fills its text box from the handler's status and appends
 * link-preview text for the handler's URL. It shows a live count of characters left out of 140 and
 * posts through `TwitterPresenter`. Results come back by task name in `onSuccess` and `onError`.
 * The presenter must exist before the greeting and buttons are used, which the order in
 * `onCreateView` ensures.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.LinkPreview;
import com.lanmetra.util.ResponseCallback;
import com.lanmetra.util.TwitterPresenter;

@SuppressLint("ValidFragment")
public class TwitterTweetFragment extends HandlerFragment implements
		LinkPreview.Listener, ResponseCallback {

	private TwitterPresenter presenter;

	/**
	 * No-arg constructor needed for Android to recreate the fragment.
	 */
	public TwitterTweetFragment() {
	}

	public TwitterTweetFragment(TwitterHandler handler) {
		super(handler);
	}

	private void setSpinnerVisibility(int visibility) {
		ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
		spinner.setVisibility(visibility);
	}

	private void setTextViewText(int resource, String text) {
		TextView textView = (TextView) findViewById(resource);
		textView.setText(text);
	}

	private String getEditText(int resource) {
		EditText editText = (EditText) findViewById(resource);
		return editText.getText().toString().trim();
	}

	private void bindCloseButton() {
		final TwitterTweetFragment fragment = this;
		ImageButton closeButton = (ImageButton) findViewById(R.id.close);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.finishActivity();
			}

		});
	}

	private void bindLogoutButton() {
		final TwitterTweetFragment fragment = this;
		TextView logoutButton = (TextView) findViewById(R.id.logout);

		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.logout();
			}

		});
	}

	private void showGreeting() {
		// Reads the username from the presenter, so the presenter must be created first.
		setTextViewText(R.id.hello, String.format("Hello, %s",
				presenter.getUsername()));
	}

	private void bindTweetButton() {
		final TwitterTweetFragment fragment = this;
		Button tweetButton = (Button) findViewById(R.id.tweet_button);

		tweetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.setSpinnerVisibility(View.VISIBLE);
				fragment.submitTweet();
			}

		});
	}

	private void loadHandlerState() {
		TwitterHandler handler = (TwitterHandler) this.handler;

		// The preview result arrives through `onPreviewLoaded` and is appended to the text box.
		if (handler.url != null) {
			LinkPreview preview = new LinkPreview(this);
			preview.load(handler.url);
		}

		// The counter and its text watcher are set up only when a status was passed. With a null
		// status the count is never refreshed.
		if (handler.status != null) {
			TextView textView = (TextView) findViewById(R.id.text);
			textView.setText(handler.status);
			textView.addTextChangedListener(createTextWatcher());
			updateCharacterCount();
		}
	}

	private void submitTweet() {
		String message = getEditText(R.id.text);
		presenter.postTweet(message);
	}

	private void updateCharacterCount() {
		TextView remaining = (TextView) findViewById(R.id.count);
		// Counts the trimmed text, so outer spaces are free. For example, 150 characters gives
		// -10, which is shown in red.
		int length = 140 - getEditText(R.id.text).length();
		remaining.setText(String.valueOf(length));

		int resourceId = R.color.white;
		if (length < 0)
			resourceId = R.color.error_red;

		int color = ContextCompat.getColor(TheChurchApp.getAppContext(), resourceId);
		remaining.setTextColor(color);
	}

	/**
	 * Ends the presenter's session and closes the screen, so the next share starts from login only
	 * if the presenter reports no session.
	 */
	private void logout() {
		presenter.logout();
		finishActivity();
	}

	private void finishActivity() {
		getActivity().finish();
	}

	private TextWatcher createTextWatcher() {
		final TwitterTweetFragment fragment = this;

		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fragment.updateCharacterCount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		};
	}

	@Override
	public void onError(String task) {
		setSpinnerVisibility(View.GONE);

		// Only "new_status_task" failures alert the user. The text is left in place for another
		// try.
		if (task.equals("new_status_task")) {
			String title = getString(R.string.twitter_failed);
			String message = getString(R.string.twitter_failed_instructions);
			AppUtil.showAlert(getActivity(), title, message);
		}
	}

	@Override
	public void onSuccess(String task, Object result) {
		setSpinnerVisibility(View.GONE);

		// After a successful post, a toast confirms it and the activity closes.
		if (task.equals("new_status_task")) {
			AppUtil.showToast(getActivity(),
					getString(R.string.twitter_status_updated));
			finishActivity();
		}
	}

	@Override
	public void onPreviewLoaded(String url, String text) {
		TextView textView = (TextView) findViewById(R.id.text);
		// Appends with a single space, for example "Great talk" plus "Sermon title" gives "Great
		// talk Sermon title". If the watcher is attached, this also refreshes the character count.
		textView.setText(String.format("%s %s", textView.getText(), text));
	}

	@Override
	public int getBackgroundResourceId() {
		return R.color.overlay_sharing_black;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.twitter_tweet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setBackgroundResource(getBackgroundResourceId());

		getActivity().getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The presenter is built before `showGreeting` needs it, and `loadHandlerState` runs last,
		// once the layout views exist.
		presenter = new TwitterPresenter(this);

		bindCloseButton();
		bindLogoutButton();
		showGreeting();
		bindTweetButton();
		loadHandlerState();

		return view;
	}

}
