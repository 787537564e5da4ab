package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.StringListTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Authentication provider storage, optional session, and message notifications.
 */
public class AuthManager
{
    /**
     * Null until loadProviders runs. findProvider and logout then behave as if no provider exists.
     */
    private List<AuthProvider> providers = null;

    /**
     * The provider that is currently logging in.
     */
    public String activeProviderId = null;

    /**
     * The active sap id associated with the active provider.
     */
    public String activeSapId = null;

    /**
     * Returns a list of providers.
     * 
     * @return A list of AuthProvider objects
     */
    public List<AuthProvider> getProviders()
    {
        return providers;
    }

    /**
     * Starts a login with the given provider in the authentication browser.
     * 
     * @param activity
     *            The parent activity.
     * @param providerId
     *            The ID of the provider to login with.
     * @param sapId
     *            The sap id for this login.
     * @param provider
     *            The provider object to use.
     */
    public void login(Context activity, String providerId, String sapId, AuthProvider provider)
    {
        // Remember which provider is being logged in to.
        this.activeProviderId = providerId;
        // Both ids stay set until applyToken broadcasts a result. loginWithSapToken reads the sap
        // id from here.
        this.activeSapId = sapId;

        // With a null provider, only the active ids change and no browser opens. The session is
        // cleared without broadcasting, so listeners of this login are not finished early.
        if (provider != null)
        {
            // Clear any existing session without broadcasting.
            provider.clearSession(false);

            // Start the authentication session.
            provider.startBrowser(activity);
        }
    }

    /**
     * Caches the given handler as JSON.
     * 
     * @param handler
     *            The handler to cache.
     */
    public void cacheHandler(ActionHandler handler)
    {
        // Only cache when nothing is pending and the handler isn't an auth handler.
        if (TheChurchApp.pendingActionHandler == null && !(handler instanceof AuthBrowserHandler) && !(handler instanceof AuthLoginHandler))
        {
            // Only handlers tied to a provider are cached. A null handler, or one with no
            // provider, clears the cached JSON. Auth handlers and calls made while an action is
            // pending leave it untouched.
            if (handler != null && handler.authProviderId != null)
            {
                try
                {
                    // Serialize the handler.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY).registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
                        .registerTypeAdapterFactory(UriTypeAdapter.FACTORY).registerTypeAdapterFactory(StringListTypeAdapter.FACTORY).create();

                    // Only @Expose fields are written. If serialization fails, the previous JSON
                    // stays in place.
                    handlerJson = gson.toJson(handler);
                }
                catch (Exception e)
                {
                    // Fail silently.
                }
            }
            else
            {
                // Clear the cached handler.
                handlerJson = null;
            }
        }
    }

    /**
     * Static, so the cached handler is shared by every AuthManager instance.
     */
    public static String handlerJson = null;

    /**
     * Parses a JSON string to create the list of providers.
     * 
     * @param authProviderJson
     *            Json encoded versions of the providers.
     */
    public void loadProviders(String authProviderJson)
    {
        // Deserialize using an authentication provider adapter.
        Type listType = new TypeToken<ArrayList<AuthProvider>>()
        {
        }.getType();
        // The adapter factory chooses each element's AuthProvider class. An element with an
        // unrecognized auth_handler becomes a null entry. The list is replaced on every call.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(AuthProviderAdapter.FACTORY).registerTypeAdapter(listType, new InstanceCreator<ArrayList<AuthProvider>>()
        {
            @Override
            public ArrayList<AuthProvider> createInstance(Type type)
            {
                return new ArrayList<>();
            }
        }).create();

        // Store the list of providers for future authentication.
        providers = gson.fromJson(authProviderJson, listType);
    }

    /**
     * Applies a given authentication token to a given provider.
     * 
     * @param providerId
     *            The provider's unique identifier.
     * @param token
     *            The authentication token to apply.
     */
    public void applyToken(String providerId, AuthToken token)
    {
        // The currently logged in provider.
        AuthProvider activeProvider = this.findProvider(this.activeProviderId);

        // The provider that issued this token. This can differ from the logged in provider.
        AuthProvider provider = this.findProvider(providerId);

        // The token is ignored entirely unless a login is active and the issuer is known.
        if (activeProvider != null && provider != null)
        {
            // The issuer's session is updated even when the token carries no sap token.
            provider.updateSession(token);

            // The sap token carried by this token, if any.
            String sapToken = token != null ? token.sapToken : null;

            // Without a sap token the login fails, even if the session itself was updated.
            if (StringUtils.isNotEmpty(sapToken))
            {
                // Indicate that a valid sap token was retrieved.
                AppInstance.getCurrent().getAppUserHandler().setSapToken(sapToken);

                // If the issuing provider is the active one and already has an authorization, login is done.
                if (provider == activeProvider && activeProvider.getSession() != null && StringUtils.isNotEmpty(activeProvider.getSession().authorization))
                {
                    // Announce success.
                    activeProvider.broadcastResult(true);
                }
                else
                {
                    // Login to the active provider using the sap token.
                    activeProvider.loginWithSapToken();

                    // Don't act like authentication stopped until the previously active provider's token is retrieved.
                    return;
                }
            }
            else
            {
                // Inform that authentication failed.
                activeProvider.broadcastResult(false);
            }

            // No longer logging in.
            this.activeProviderId = null;
            // Reached only after a result was broadcast. That broadcast is synchronous, so its
            // receivers still saw these ids set.
            this.activeSapId = null;
        }
    }

    /**
     * Notifies listeners whether login will proceed.
     * 
     * @param providerId
     *            The ID of the provider that performed login.
     * @param loggedIn
     *            Whether login succeeded.
     */
    public void setProviderLoggedIn(String providerId, boolean loggedIn)
    {
        // A null or unknown id broadcasts nothing.
        AuthProvider provider = this.findProvider(providerId);
        if (provider != null)
        {
            provider.broadcastResult(loggedIn);
        }
    }

    /**
     * Retrieves an AuthProvider by the provider's unique identifier.
     * 
     * @param providerId
     *            The provider's unique identifier.
     * @return The AuthProvider associated with the given identifier.
     */
    public AuthProvider findProvider(String providerId)
    {
        AuthProvider result = null;

        if (StringUtils.isNotEmpty(providerId) && providers != null)
        {
            for (AuthProvider provider : providers)
            {
                // Comparison is case-sensitive, and the first match wins when ids repeat.
                if (provider.providerId.equals(providerId))
                {
                    result = provider;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Retrieves the provider that is currently logging in.
     * 
     * @return The AuthProvider named by activeProviderId, or null when no login is in progress.
     */
    public AuthProvider getActiveProvider()
    {
        return findProvider(this.activeProviderId);
    }

    /**
     * Clears the logged in user across all providers.
     */
    public void logout()
    {
        // Clear out the user in the handler.
        AppInstance.getCurrent().getAppUserHandler().setSapToken(null);

        // Remove the session from each provider.
        if (providers != null)
        {
            // Each provider.logout broadcasts a failed FINISHED event. The toast appears only when
            // providers are loaded.
            for (AuthProvider provider : providers)
                provider.logout();

            // Display confirmation.
            Toast.makeText(TheChurchApp.getCurrentContext(), R.string.logged_out, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Indicates whether the logged in user has an associated authentication session for a given provider.
     * 
     * @param providerId
     *            The given provider's unique identifier.
     * @return True if the user is authenticated for the provider or no provider is given, otherwise false.
     */
    public boolean isLoggedIn(String providerId)
    {
        boolean result = false;

        // An empty or null id counts as logged in.
        if (StringUtils.isEmpty(providerId))
        {
            // No provider specified.
            result = true;
        }
        else
        {
            // Retrieve the session to verify the user is logged in.
            AuthProvider provider = findProvider(providerId);
            // getSession may load the session from preferences. Any saved session counts, even one
            // without an authorization.
            AuthToken session = provider != null ? provider.getSession() : null;
            result = session != null;
        }

        return result;
    }
}
