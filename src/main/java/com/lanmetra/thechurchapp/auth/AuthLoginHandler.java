package com.lanmetra.thechurchapp.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to display the login UI for the enabled authentication providers.
 */
public class AuthLoginHandler extends NavigationHandler
{
    /**
     * Passed to AuthManager.login and becomes the active sap id sent with the token request.
     */
    @Expose
    @SerializedName("sapid")
    public String sapId;

    private HandlerFragment fragment = null;

    public AuthLoginHandler()
    {
        this.type = HandlerType.AuthLogin;
        this.handlerName = "authLogin";
    }

    /**
     * Retrieves enabled authentication providers for this handler.
     */
    public List<AuthProvider> getEnabledProviders()
    {
        // Never returns null. It is empty when no providers are loaded or none qualify.
        List<AuthProvider> result = new ArrayList<>();
        if (AppInstance.getCurrent().getAuthProviders().getProviders() != null)
        {
            for (AuthProvider provider : AppInstance.getCurrent().getAuthProviders().getProviders())
            {
                // A null authProviderIds admits every enabled provider. An empty list admits none.
                if (provider.enableLogin)
                {
                    // List auth provider by ID only if there is no restriction, or included within the list that was provided.
                    if (authProviderIds == null || authProviderIds.contains(provider.providerId))
                    {
                        result.add(provider);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public HandlerFragment getFragment()
    {
        // Created lazily and reused afterwards.
        if (fragment == null)
            fragment = new AuthLoginFragment(this);

        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return AuthActivity.class;
    }
}
