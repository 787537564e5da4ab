/*
 * Handler for the authentication browser: it opens AuthBrowserFragment inside AuthActivity and
 * always reports itself as authorized.
 */
package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class AuthBrowserHandler extends BrowserHandler
{
    public AuthBrowserHandler()
    {
        this.type = HandlerType.AuthBrowser;
        this.handlerName = "authBrowser";
    }

    @Override
    public boolean isAuthorized()
    {
        return true;
    }

    @Override
    public HandlerFragment getFragment()
    {
        // The fragment is created once and reused on later calls.
        if (fragment == null)
            fragment = new AuthBrowserFragment(this);

        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return AuthActivity.class;
    }
}
