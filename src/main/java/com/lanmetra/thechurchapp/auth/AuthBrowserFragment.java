package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider.EventType;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

/**
 * Used to display authentication screens and perform the login/token exchange.
 */
public class AuthBrowserFragment extends BrowserFragment
{
    /**
     * Stays true until any auth provider event arrives. If it is still true in onDestroy, the
     * provider is told the login failed.
     */
    private boolean loginPending = true;

    /**
     * Listens for events
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any event clears loginPending, LOADING included, but only FINISHED closes the
            // activity.
            EventType eventType = (EventType)intent.getSerializableExtra("eventType");

            // We're no longer logging in.
            loginPending = false;

            // Close login fragment when we're done.
            if (eventType == EventType.FINISHED && getActivity() != null)
                getActivity().finish();
        }
    };

    public AuthBrowserFragment()
    {
        super();
    }

    public AuthBrowserFragment(NavigationHandler handler)
    {
        super(handler);
    }

    private void registerEventReceiver()
    {
        // Subscribe to auth provider events
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(eventReceiver, new IntentFilter("authProviderEvent"));
    }

    private void unregisterEventReceiver()
    {
        // Unsubscribe from auth provider events
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(eventReceiver);
    }

    @Override
    protected void onHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        AuthProvider provider = AppInstance.getCurrent().getAuthProviders().findProvider(this.handler.authProviderId);

        // Credentials are only supplied to the provider's configured host. A challenge from any
        // other host is cancelled.
        if (host.equals(provider.basicAuthHost))
        {
            // Retrieve credentials and proceed to authentication.
            String creds = new String(Base64.decode(provider.basicAuthCreds, Base64.URL_SAFE));
            // The value is split at the first colon, so a password may contain colons:
            // "user:pa:ss" gives user "user" and password "pa:ss". A value with no colon cancels
            // the challenge.
            int colon = creds.indexOf(':');
            if (colon >= 0)
            {
                String username = creds.substring(0, colon);
                String password = creds.substring(colon + 1);
                handler.proceed(username, password);
                return;
            }
        }

        // No match or missing credentials.
        handler.cancel();
    }

    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        // Stop showing the loading screen.
        showContent();

        // Parse a token from the page URL's query.
        String query = NetworkUtil.queryToJson(url);
        AuthToken token = new AuthToken();

        // Every loaded URL is checked. A token is applied only when the query parses and carries a
        // non-empty sap token, so intermediate pages pass through untouched.
        if (token.parseJson(query))
        {
            if (StringUtils.isNotEmpty(token.sapToken))
            {
                // apply token from authorization page.
                AppInstance.getCurrent().getAuthProviders().applyToken(handler.authProviderId, token);
            }
        }

        // Mark the page as loaded.
        pageLoaded = true;
    }

    @Override
    protected boolean checkAuthentication()
    {
        // Always reports authenticated, so this fragment never requires an existing session.
        return true;
    }

    @Override
    protected void initWebView()
    {
        super.initWebView();

        // Disable saving form data.
        getWebView().getSettings().setSaveFormData(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Subscribe to login actions.
        registerEventReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Disable the cast icon.
        this.castIconEnabled = false;

        // The flag is set before super, so the superclass sees it while building the menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy()
    {
        // Unregistering comes before the failure report, so the FINISHED event sent by
        // setProviderLoggedIn is not received by this fragment.
        super.onDestroy();

        // Unsubscribe from login
        unregisterEventReceiver();

        // signal login failure.
        if (loginPending)
            AppInstance.getCurrent().getAuthProviders().setProviderLoggedIn(handler.authProviderId, false);
    }
}
