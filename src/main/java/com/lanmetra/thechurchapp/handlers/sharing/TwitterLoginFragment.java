/*
 * Login screen for the Twitter flow. The user's credentials go to a `TwitterPresenter`, which
 * reports back through `onSuccess` and `onError` keyed by task name. On successful authentication
 * it marks the handler authenticated, navigates again so the tweet screen opens, and finishes its
 * own activity. If the presenter already reports a session while the view is created, it skips
 * straight to that step.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ResponseCallback;
import com.lanmetra.util.TwitterPresenter;

@SuppressLint("ValidFragment")
public class TwitterLoginFragment extends HandlerFragment implements ResponseCallback {
	
	private TwitterPresenter presenter;
	
	/**
	 * Android recreates fragments through a public no-arg constructor. The handler constructor
	 * below is why `ValidFragment` lint is suppressed.
	 */
	public TwitterLoginFragment() {
	}

	public TwitterLoginFragment(TwitterHandler handler) {
		super(handler);
	}
	
	private void bindCloseButton() {
		final TwitterLoginFragment fragment = this;
		ImageButton closeButton = (ImageButton)findViewById(R.id.close);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragment.dismissFragment();
			}
			
		});
	}
	
	private void setSpinnerVisibility(int visibility) {
		ProgressBar spinner = (ProgressBar)findViewById(R.id.spinner);
		spinner.setVisibility(visibility);
	}
	
	private void setEditText(int resource, String text) {
		EditText editText = (EditText)findViewById(resource);
		editText.setText(text);
	}
	
	private String getEditText(int resource) {
		EditText editText = (EditText)findViewById(resource);
		// Leading and trailing spaces are removed before the credentials are sent.
		return editText.getText().toString().trim();
	}
	
	private void bindLoginButton() {
		final TwitterLoginFragment fragment = this;
		Button loginButton = (Button)findViewById(R.id.login_button);
		
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spinner stays visible until `onError` or `onSuccess` hides it.
				fragment.setSpinnerVisibility(View.VISIBLE);
				fragment.submitCredentials();
			}
			
		});
	}
	
	private void submitCredentials() {
		String username = getEditText(R.id.username);
		String password = getEditText(R.id.password);
		
		presenter.setUsername(username);
		presenter.setPassword(password);
		presenter.login();
	}
	
	private void onLoginSucceeded() {
		TwitterHandler handler = (TwitterHandler)this.handler;
		// Setting the flag before `navigate` means a handler restored from its parcel builds
		// `TwitterTweetFragment` instead of this login screen. This activity is then finished.
		handler.setAuthenticated(true);
		handler.navigate(getActivity());
		dismissFragment();
	}
	
	private void dismissFragment() {
		setSpinnerVisibility(View.GONE);
		getActivity().finish();
	}
	
	@Override
	public void onError(String task) {
		setSpinnerVisibility(View.GONE);
		
		// Only failures of "authentication_task" alert the user. The password is cleared while the
		// username is kept for retry.
		if (task.equals("authentication_task")) {
			String title = getString(R.string.login_failed);
			String message = getString(R.string.login_failed_instructions);
			AppUtil.showAlert(getActivity(), title, message);
			
			setEditText(R.id.password, "");
		}
	}
	
	@Override
	public void onSuccess(String task, Object result) {
		setSpinnerVisibility(View.GONE);
		
		if (task.equals("authentication_task")) {
			onLoginSucceeded();
		}
	}

	@Override
	public int getBackgroundResourceId() {
		return R.color.overlay_sharing_black;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.twitter_login;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setBackgroundResource(getBackgroundResourceId());
		
		// Makes the dialog window full screen and keeps the keyboard hidden until a field is
		// tapped.
		getActivity().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		bindCloseButton();
		bindLoginButton();
		
		// Created after the buttons are bound. An existing session sends the user straight to the
		// tweet screen from inside `onCreateView`.
		presenter = new TwitterPresenter(this);
		if (presenter.isAuthenticated())
			onLoginSucceeded();
		
		return view;
	}
	
}
