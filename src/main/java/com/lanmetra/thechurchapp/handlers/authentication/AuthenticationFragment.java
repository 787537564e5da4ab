/*
 * Shows a sign-in screen for an AuthenticationHandler. It fills in the banner, the title and a
 * remembered username. On Sign In it hashes the typed password, sends the username and hash as
 * query parameters to the handler's auth service URL, and parses the XML reply. ACCEPTED hands off
 * to the handler's success NavigationHandler, REJECTED shows a plain error dialog, and
 * REJECTED_WITH_ACTION shows a dialog that offers to open a link in the external browser. A
 * spinner is shown while the request runs and hidden on every reply or error, while the
 * remember-me checkbox and the authRemember and authUsername preferences carry the username across
 * visits.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.crypto.PasswordHasher;
import com.lanmetra.widgets.BetterImageView;

import java.util.Map;

public class AuthenticationFragment extends HandlerFragment {
	/**
	 * Set only by the handler-taking constructor; initializeContent, the success navigation and
	 * the banner click all read it.
	 */
	private AuthenticationHandler authenticationHandler = null;

	@Override
	public int getLayoutResourceId() {
		return R.layout.authentication;
	}

	/**
	 * showContent runs last, after every view has been filled in; the divider is optional in the
	 * layout, so it is tinted with the theme's block colour only when it is present.
	 */
	@Override
	public void initializeContent() {
		
		View loginDivider = findViewById(R.id.login_divider);
		if (loginDivider != null)
			loginDivider.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().block));
		
		setScreenTitle();
		setupBanner(authenticationHandler);
		setupSignIn(authenticationHandler);
		setupRememberMe();
		
		showContent();
	}
	
	/**
	 * Ignores the options passed in and always uses the display options of the current
	 * AppInstance.
	 */
	@Override
	protected void updateLoadingView(DisplayOptions displayOptions) {
		super.updateLoadingView(AppInstance.getCurrent().displayOptions);
	}

	public AuthenticationFragment(){
		
	}
	
	/**
	 * The lint suppression covers a fragment constructor with arguments; this is the constructor
	 * that wires the handler in.
	 */
	@SuppressLint("ValidFragment")
	public AuthenticationFragment(AuthenticationHandler handler){
		super(handler);
		authenticationHandler = handler;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	private void setScreenTitle() {
		setTitle(getString(R.string.authentication_title));
	}
	
	/**
	 * Assumes the id names a TextView, or a subclass of it, in this fragment's layout.
	 */
	private String getTextOfView(int viewID) {
		final TextView authNameText = (TextView)findViewById(viewID);
		return authNameText.getText().toString();
	}
	
	private void setTextOfView(int viewID, String newText) {
		final TextView authNameText = (TextView)findViewById(viewID);
		authNameText.setText(newText);
	}
	
	/**
	 * Uri.Builder encodes each value and adds it after any existing query; for example, base S,
	 * user ann and hash h give S?username=ann&hashedPassword=h.
	 */
	private String buildAuthUrl(String authServiceURL, String username, String hashedPassword) {
		
		Uri.Builder authUrlBuilder = Uri.parse(authServiceURL).buildUpon();
		
        //add the username
        authUrlBuilder.appendQueryParameter("username", username);
        //add the hashed password
        authUrlBuilder.appendQueryParameter("hashedPassword", hashedPassword);
        
        return authUrlBuilder.build().toString();
	}
	
	/**
	 * When the handler has no banner URL the banner keeps its layout visibility; otherwise it is
	 * shown with rounded corners, its click target is wired and its image is loaded.
	 */
	private void setupBanner(AuthenticationHandler handler) {
		
		//BANNER SETUP
		if(handler.hasBannerImage()){
			BetterImageView banner = (BetterImageView)findViewById(R.id.banner);
			banner.setVisibility(View.VISIBLE);
			banner.setCornerRadius(8);
			banner.setOnClickListener(createBannerClickListener(handler));
			ImageLoader.loadImage(banner, handler.getBannerImageURL(), true);
		}
	}
	
	/**
	 * A null parse result is treated as REJECTED, so the REJECTED_WITH_ACTION branch, which
	 * dereferences authResult, is only reached with a non-null result.
	 */
	private void handleAuthResult(String responseString, final AuthenticationHandler handler) {
		final AuthenticationResult authResult = new AuthenticationResultParser().parse(responseString);
		
		AuthenticationStatus status = AuthenticationStatus.REJECTED;
		if (authResult != null) {
			status = authResult.getStatus();
		}
		
		switch (status) {
			case ACCEPTED:
				navigateToSuccess();
				break;
				
			case REJECTED:
				showErrorDialog(getString(R.string.authentication_failed));
				break;
				
			case REJECTED_WITH_ACTION:
				// The server's message goes on its own line beneath the generic failure string.
				String message = getString(R.string.authentication_failed) + "\n" + authResult.getMessage();
				showAuthErrorDialog(message, authResult.getLink());
				break;
		}
	}
	
	/**
	 * The positive button, labelled ignore, only dismisses; the negative button, labelled fix,
	 * opens the link; the dialog is not cancelable, so one of them must be chosen.
	 */
	private void showAuthErrorDialog(String message, final String link) {
		String cancelText = getString(R.string.ignore);
		String fixNowText = getString(R.string.fix);
		
		AlertDialog.Builder authErrorDialogBuilder = new AlertDialog.Builder(getActivity());
        authErrorDialogBuilder
        	.setMessage(message)
        	.setCancelable(false)
        	.setPositiveButton(cancelText, createDismissListener())
        	.setNegativeButton(fixNowText, createExternalBrowserListener(link));
        final AlertDialog alert = authErrorDialogBuilder.create();
        alert.show();
	}
	
	private DialogInterface.OnClickListener createExternalBrowserListener(final String link) {
		final Context context = getActivity();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				NavigationHandler.navigate("externalBrowser", link, context);
			}
		};
		
		return listener;
	}
	
	/**
	 * On click, asks the fragment's own handler for the banner target and navigates there with the
	 * activity captured when the listener was built; a null target makes the click do nothing.
	 */
	private View.OnClickListener createBannerClickListener(final AuthenticationHandler currentHandler) {
		final Context context = getActivity();
		final AuthenticationHandler h = this.authenticationHandler;
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NavigationHandler authenticationSuccessHandler = h.getBannerHandler();
				if (authenticationSuccessHandler != null) {
					authenticationSuccessHandler.navigate(context);
				}
			}
		};
		
		return listener;
	}
	
	/**
	 * With no success handler, a successful sign-in leaves the user on this screen.
	 */
	private void navigateToSuccess() {
		NavigationHandler authenticationSuccessHandler = authenticationHandler.getAuthenticationSuccessHandler();
		if (authenticationSuccessHandler != null) { //if we were supplied a handler to navigate to upon successful login
			authenticationSuccessHandler.navigate(getActivity());
		}
	}
	
	private void setSpinnerVisibility(int visibility) {
		final ProgressBar spinner = (ProgressBar)findViewById(R.id.spinner);
		spinner.setVisibility(visibility);
	}
	
	private void showErrorDialog(String message) {
		String okText = getString(R.string.ok);
		
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
        errorDialogBuilder
        	.setMessage(message)
        	.setCancelable(false)
        	.setNeutralButton(okText, createDismissListener());
        
        final AlertDialog alert = errorDialogBuilder.create();
        alert.show();
	}
	
	private DialogInterface.OnClickListener createDismissListener() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		
		return listener;
	}
	
	/**
	 * restoreCredentials runs before the request, so a remembered username is saved on every
	 * attempt, whatever the outcome.
	 */
	private void authenticate(String url, final AuthenticationHandler handler) {
		setSpinnerVisibility(View.VISIBLE);
		restoreCredentials();
		
		final AuthenticationFragment authFragment = this;
		ApiManager.getInstance().requestFeed(url, handler.getHandlerName(), new FeedListener() {
			@Override
			public void FeedLoaded(final String responseString, int responseCode, Map<String,String> responseHeaders){
				// An HTTP error status goes through FeedLoadError with no exception, which hides
				// the spinner, logs nothing and shows no dialog.
				if(NetworkUtil.isErrorStatus(responseCode)){
					FeedLoadError(null);
				}else{
					// The spinner is hidden before the result is handled, so it is gone by the
					// time a dialog or navigation follows.
					authFragment.setSpinnerVisibility(View.GONE);
					handleAuthResult(responseString, handler);
				}
			}
			
			@Override
			public void FeedLoadError(Exception e){
				authFragment.setSpinnerVisibility(View.GONE);
				if (e != null) {
					Log.d("AuthenticationFragment", "ERROR: " + e.toString());
				}
			}
		});
	}
	
	/**
	 * commit writes synchronously, so the stored values are in place before this method returns.
	 */
	private void saveCredentials(String username) {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putBoolean("authRemember", true);
		editor.putString("authUsername", username);
		// The password is never kept; one kept by an earlier version is dropped.
		editor.remove("authPassword");
		editor.commit();
	}
	
	/**
	 * The service URL is read once, when setupSignIn builds the listener; the username and
	 * password are read from the fields on each click.
	 */
	private View.OnClickListener createSignInClickListener(final AuthenticationHandler handler) {
		final String authServiceURL = handler.getAuthServiceURL();
		final AuthenticationFragment authFragment = this;
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = getUsername();
				String hashedPassword = getPassword();
				
				String authUrl = buildAuthUrl(authServiceURL, username, hashedPassword);
				authFragment.authenticate(authUrl, handler);
			}
		};
		
		return listener;
	}
	
	private String getUsername() {
		return getTextOfView(R.id.username);
	}
	
	private void setupSignIn(AuthenticationHandler handler) {
		Button authenticateButton = (Button)findViewById(R.id.sign_in_button);
		authenticateButton.setOnClickListener(createSignInClickListener(handler));
	}
	
	/**
	 * Returns the PasswordHasher output rather than the typed text, and this value is what goes
	 * into the request URL.
	 */
	private String getPassword() {
		String rawPassword = getTextOfView(R.id.password);
		return PasswordHasher.hash(rawPassword);
	}
	
	/**
	 * Runs when remember-me is unchecked: it removes every stored credential key and empties both
	 * input fields.
	 */
	private void clearCredentials() {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.remove("authRemember");
		editor.remove("authUsername");
		editor.remove("authPassword");
		editor.commit();
		
		setTextOfView(R.id.username, "");
		setTextOfView(R.id.password, "");
	}
	
	/**
	 * Sets only the flag; restoreCredentials writes the username itself on the next sign-in
	 * attempt.
	 */
	private void setRememberFlag() {
		SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
		editor.putBoolean("authRemember", true);
		editor.commit();
	}
	
	private View.OnClickListener createRememberCheckListener() {
		final AuthenticationFragment authFragment = this;
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox rememberCheck = (CheckBox)v;
				if (rememberCheck.isChecked()) {
					authFragment.setRememberFlag();
				} else {
					authFragment.clearCredentials();
				}
			}
		};
		
		return listener;
	}
	
	/**
	 * Writes rather than reads: when the remember flag is set, it stores the username currently in
	 * the field.
	 */
	private void restoreCredentials() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		boolean remember = prefs.getBoolean("authRemember", false);
		
		if (remember) {
			String username = getTextOfView(R.id.username);
			saveCredentials(username);
		}
	}
	
	/**
	 * The checkbox mirrors the stored flag, which is false when absent, and the username field is
	 * prefilled with the stored name or left empty.
	 */
	private void setupRememberMe() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		boolean remember = prefs.getBoolean("authRemember", false);
		
		CheckBox rememberCheck = (CheckBox)findViewById(R.id.remember_me_checkbox);
		rememberCheck.setChecked(remember);
		rememberCheck.setOnClickListener(createRememberCheckListener());
		
		setTextOfView(R.id.username, prefs.getString("authUsername", ""));
		
	}
	

}
