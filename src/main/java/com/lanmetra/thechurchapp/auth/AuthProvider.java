package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpRequest;
import com.lanmetra.util.http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Provides a means to authenticate to an account service, retrieve a token, and exchange it for an application token.
 */
public class AuthProvider
{
    /**
     * Specifies the possible events for the provider.
     */
    public enum EventType
    {
        NONE,
        /**
         * Sent by broadcastResult with a boolean "success" extra.
         */
        FINISHED,
        /**
         * Sent when the token request starts. It carries no "success" extra.
         */
        LOADING
    }

    /**
     * The host whose login cookies are cleared along with the session.
     */
    @Expose
    @SerializedName("login_cookie_host")
    public String loginCookieHost;

    /**
     * The unique identifier for this authentication provider.
     */
    @Expose
    @SerializedName("authproviderid")
    public String providerId;

    /**
     * The display title of this authentication provider.
     */
    @Expose
    @SerializedName("title")
    public String title;

    /**
     * Color of this authentication provider, used for its login button.
     */
    @Expose
    @SerializedName("color")
    public String color;

    /**
     * The URL opened when authenticating.
     */
    @Expose
    @SerializedName("auth_url")
    public String authUrl;

    /**
     * The URL the token request is posted to.
     */
    @Expose
    @SerializedName("token_url")
    public String tokenUrl;

    /**
     * The list of domains allowed for use within an authenticated session.
     */
    @Expose
    @SerializedName("content_domain")
    public List<String> contentDomains;

    /**
     * The text written on the login button for this provider.
     */
    @Expose
    @SerializedName("login_title")
    public String loginTitle;

    /**
     * When true, this provider is listed in the login selection.
     */
    @Expose
    @SerializedName("enable_login")
    public boolean enableLogin;

    /**
     * The host for which Basic Auth credentials are supplied.
     */
    @Expose
    @SerializedName("basic_auth_host")
    public String basicAuthHost;

    /**
     * The Basic Auth username + ':' + password string that's base64 encoded.
     */
    @Expose
    @SerializedName("basic_auth_creds")
    public String basicAuthCreds;

    /**
     * In-memory copy. getSession reloads it from preferences while it is null.
     */
    public AuthToken session = null;
    /**
     * Stops authenticate from starting twice. It is cleared by broadcastResult and by every path
     * that starts nothing.
     */
    private boolean authInProgress = false;

    private void loadSession()
    {
        // The key is per provider id, e.g. provider "abc" uses "AuthProvider_abc". Providers
        // sharing an id share a stored session.
        String prefKeyToken = String.format("AuthProvider_%s", providerId);
        String sessionJson = TheChurchApp.getPreferences().getString(prefKeyToken, null);
        if (StringUtils.isNotEmpty(sessionJson))
        {
            // An existing session object is reused and overwritten with the stored values.
            if (session == null)
                session = new AuthToken();
            session.parseJson(sessionJson);
        }
    }

    private void saveSession()
    {
        String prefKeyToken = String.format("AuthProvider_%s", providerId);
        String sessionJson = session != null ? session.toJson() : null;

        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        // A null session removes the key, so a later loadSession finds nothing.
        if (sessionJson != null)
            editor.putString(prefKeyToken, sessionJson);
        else
            editor.remove(prefKeyToken);
        // commit writes synchronously, so the change is stored before this method returns.
        editor.commit();
    }

    public GsonBuilder createGsonBuilder()
    {
        // The instance creator returns this same object, so fromJson fills this provider's fields
        // instead of building a new one. AuthProviderAdapter depends on this. Only @Expose fields
        // are read.
        final AuthProvider provider = this;

        // Construct the base adapter.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(getClass(), new InstanceCreator<AuthProvider>()
        {
            @Override
            public AuthProvider createInstance(Type type)
            {
                // This non-static call ties de-serialization to the object being created.
                return provider;
            }
        });
    }

    public AuthToken updateSession(AuthToken token)
    {
        if (token != null)
        {
            // Serialize the incoming token.
            String newToken = token.toJson();

            // A session object is created only when the serialized token is non-empty.
            if (StringUtils.isNotEmpty(newToken) && this.getSession() == null)
                this.session = new AuthToken();

            // Copy the token's fields into the session.
            this.session.parseJson(newToken);

            // Store the sap token.
            String sapToken = token.sapToken;
            if (StringUtils.isNotEmpty(sapToken))
                AppInstance.getCurrent().getAppUserHandler().setSapToken(sapToken);

            // Pre-compute the Bearer authorization if an OAuth2 token was retrieved.
            String accessToken = token.accessToken;
            // An authorization is built only for a Bearer token that has an access token; access
            // token "xyz" gives "Bearer xyz". Otherwise the authorization copied from the token is
            // kept.
            if (StringUtils.isNotEmpty(accessToken) && FormatUtil.equalsSafe(token.tokenType, "Bearer"))
            {
                this.session.authorization = String.format("%s %s", "Bearer", accessToken);
            }

            // Store the latest token.
            this.saveSession();
        }

        // Null when no token was given and no session exists.
        return this.session;
    }

    /**
     * Opens the auth URL in the authentication browser.
     * 
     * @param activity
     *            The activity performing the login.
     */
    public void startBrowser(Context activity)
    {
        AuthBrowserHandler handler = new AuthBrowserHandler();
        handler.authProviderId = this.providerId;
        // A null authUrl leaves the handler with no content URI.
        handler.contentUri = this.authUrl != null ? Uri.parse(authUrl) : null;
        handler.navigate(activity);
    }

    /**
     * Performs a token exchange with the provided server.
     * 
     * @param postBuffer
     *            The data to include with the POST.
     */
    public void postTokenRequest(String postBuffer)
    {
        // Without a token URL nothing is sent and no event is broadcast.
        if (StringUtils.isNotEmpty(this.tokenUrl))
        {
            // Setup the POST request.
            HttpRequest request = new HttpRequest();
            request.contentType = "application/x-www-form-urlencoded";
            request.method = "POST";
            try
            {
                // The failure branch reports a failed login instead of sending an empty body.
                request.body = postBuffer.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e1)
            {
                broadcastResult(false);
                return;
            }

            // LOADING is sent before the request starts and closes the login chooser.
            broadcastLoading();

            // Post the request to the token URL.
            HttpTask postTask = new HttpTask(new HttpCallback()
            {
                // This callback parses the body as a query string. It updates the session only; it
                // applies no token and broadcasts no result.
                @Override
                public void onSuccess(String content)
                {
                    // Parse the token from the query-string response.
                    String decoded = NetworkUtil.queryToJson(content);

                    AuthToken token = new AuthToken();
                    if (token.parseJson(decoded))
                        updateSession(token);
                }

                @Override
                public void onResponse(byte[] responseBuffer, int statusCode, Map<String, String> headers)
                {
                    AuthToken authToken = new AuthToken();

                    // Only an HTTP 200 whose body parses as token JSON is applied. Any other
                    // outcome fails the login.
                    if (statusCode == HttpURLConnection.HTTP_OK && responseBuffer != null && authToken.parseJson(new String(responseBuffer)))
                    {
                        // Apply the token and share results.
                        AppInstance.getCurrent().getAuthProviders().applyToken(providerId, authToken);
                    }
                    else
                    {
                        // Broadcast the result.
                        broadcastResult(false);
                    }
                }

                @Override
                public void onError(Exception error)
                {
                    // No response: the login failed.
                    broadcastResult(false);
                }
            });

            postTask.execute(this.tokenUrl, null, request);
        }
    }

    /**
     * Removes the current authentication session.
     */
    public void clearSession(boolean broadcast)
    {
        // The stored session is removed before cookies are cleared.
        this.session = null;
        this.saveSession();

        // Clear cookies.
        if (loginCookieHost != null)
        {
            CookieManager manager = CookieManager.getInstance();
            String allCookies = manager.getCookie(loginCookieHost);
            if (!TextUtils.isEmpty(allCookies))
            {
                // Each cookie name is overwritten with an empty value, e.g. "sid=abc; lang=en"
                // sets "sid=''" and "lang=''".
                for (String cookie : TextUtils.split(allCookies, ";"))
                {
                    String[] parts = TextUtils.split(cookie.trim(), "=");
                    if (parts.length > 0)
                        manager.setCookie(loginCookieHost, parts[0] + "=''");
                }
            }
        }

        // Broadcast a failed login result if requested.
        if (broadcast)
            this.broadcastResult(false);
    }

    /**
     * Used to determine if a URI is allowed during an authentication session.
     * 
     * @param uri
     *            The requested URI, usually for navigation within the WebView.
     * @return True if the requested URI is permitted during login, otherwise false.
     */
    public boolean isAllowedUri(Uri uri)
    {
        // With no configured domains, every URI is allowed.
        if (this.contentDomains == null || this.contentDomains.isEmpty())
            return true;

        for (String domain : this.contentDomains)
        {
            // A URI without a host matches no domain.
            if (hostMatchesDomain(uri.getHost(), domain))
                return true;
        }

        return false;
    }

    private static boolean hostMatchesDomain(String host, String domain)
    {
        if (host == null || domain == null || domain.isEmpty())
            return false;

        // An exact host match is case-insensitive.
        if (host.equalsIgnoreCase(domain))
            return true;

        String suffix = domain.startsWith(".") ? domain : "." + domain;
        return host.regionMatches(true, host.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * Initiates the authentication process unless one is already in progress.
     * 
     * @param sapId
     *            The sap id for the login.
     * @param authProviderIds
     *            Restricts which providers are offered; when none of them is enabled, all enabled providers are offered.
     * @param interactive
     *            True to launch the login UI.
     * @return True if authentication is in progress or was started, otherwise false.
     */
    public boolean authenticate(String sapId, List authProviderIds, boolean interactive)
    {
        // If a login is already in progress, true is returned without starting anything.
        boolean result = true;

        if (!authInProgress)
        {
            // Set first. Every path that starts nothing resets it.
            authInProgress = true;

            // The sap token from the app user handler.
            String sapToken = AppInstance.getCurrent().getAppUserHandler().getSapToken();

            if (interactive)
            {
                AuthLoginHandler loginHandler = new AuthLoginHandler();
                loginHandler.authProviderId = this.providerId;

                loginHandler.authProviderIds = authProviderIds;
                loginHandler.sapId = sapId;

                List<AuthProvider> providers = loginHandler.getEnabledProviders();
                if (providers.size() <= 0)
                {
                    // None of the listed providers is enabled, so offer all enabled providers.
                    loginHandler.authProviderIds = null;
                    providers = loginHandler.getEnabledProviders();
                }

                if (providers.size() > 1)
                {
                    // Multiple authenticators might apply to the target content. Let the user choose.
                    loginHandler.navigate(TheChurchApp.getAppContext());
                }
                else if (providers.size() > 0)
                {
                    // Short-cut the branded login screen and proceed immediately to the single viable authenticator.
                    AppInstance.getCurrent().getAuthProviders().login(TheChurchApp.getCurrentContext(), loginHandler.authProviderId, loginHandler.sapId, providers.get(0));
                }
                else
                {
                    // No provider is enabled, so nothing was started.
                    authInProgress = false;
                }

                // An interactive call is true only when a chooser or a login was started.
                result = providers.size() > 0;
            }
            else if (StringUtils.isNotEmpty(sapToken))
            {
                // If no provider is logging in, make it this provider.
                if (StringUtils.isEmpty(AppInstance.getCurrent().getAuthProviders().activeProviderId))
                {
                    // An id already set by a login in progress is kept.
                    AppInstance.getCurrent().getAuthProviders().activeProviderId = this.providerId;
                }

                // Re-use existing session without prompting.
                this.loginWithSapToken();

                result = true;
            }
            else
            {
                // Nothing was started.
                authInProgress = false;
                result = false;
            }
        }

        return result;
    }

    /**
     * Retrieves the authentication token for this provider.
     * 
     * @return The authentication token.
     */
    public AuthToken getSession()
    {
        // Loaded lazily. A provider with no stored session reads preferences on every call.
        if (this.session == null)
            loadSession();

        return this.session;
    }

    /**
     * Broadcasts the result of an authentication operation.
     * 
     * @param loggedIn
     *            Whether login succeeded.
     */
    public void broadcastResult(boolean loggedIn)
    {
        // Cleared before broadcasting, so receivers may start a new authenticate.
        this.authInProgress = false;
        Intent message = new Intent("authProviderEvent");
        message.putExtra("eventType", EventType.FINISHED);
        message.putExtra("success", loggedIn);
        // Delivered at once: the handlers waiting for it look up the active provider, which
        // applyToken clears right after this call.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcastSync(message);
    }

    /**
     * Returns the request headers of the current session.
     * 
     * @return A list of request headers, or null without a session.
     */
    public List<Header> getHeaders()
    {
        AuthToken session = this.getSession();
        // Null when there is no session.
        return session != null ? session.toHeaders() : null;
    }

    /**
     * Clears this provider's session and broadcasts the result.
     */
    public void logout()
    {
        // Broadcasts a failed FINISHED event after clearing.
        this.clearSession(true);
    }

    /**
     * Broadcasts loading status.
     */
    public void broadcastLoading()
    {
        Intent message = new Intent("authProviderEvent");
        message.putExtra("eventType", EventType.LOADING);
        // Asynchronous, unlike broadcastResult, so receivers run later on the main thread.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(message);
    }

    /**
     * Uses sapToken from the user to retrieve another auth token from the auth provider.
     */
    public void loginWithSapToken()
    {
        String sapToken = AppInstance.getCurrent().getAppUserHandler().getSapToken();
        // With no sap token, nothing is posted and no event is broadcast.
        if (!StringUtils.isNotEmpty(sapToken))
        {
            // Indicate that the process has not started.
            this.authInProgress = false;
        }
        else
        {
            // Construct the post buffer from the sap token and id.
            String postBuffer = String.format("%s=%s", "sap_token", sapToken);

            // E.g. token "t" and sap id "42" give "sap_token=t&sapid=42". Without a sap id, only
            // the token is sent.
            String providerLoginSapId = AppInstance.getCurrent().getAuthProviders().activeSapId;
            if (StringUtils.isNotEmpty(providerLoginSapId))
            {
                // A sapid was specified for this login.
                postBuffer = String.format("%s&%s=%s", postBuffer, "sapid", providerLoginSapId);
            }

            // Send the code to the server to finish login.
            postTokenRequest(postBuffer);
        }
    }
}
