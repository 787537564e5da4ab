/*
 * Sets the handler type to InternalBrowser and the style to Internal. The address comes from the
 * feed URI rather than contentUrl, so it is shown in the in-app browser fragment.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class InternalBrowserHandler extends BrowserHandler {
    private static final String TAG = "InternalBrowserHandler";

    public InternalBrowserHandler() {
        type = HandlerType.InternalBrowser;
        style = BrowserStyle.Internal;
    }

    @Override
    public Uri getContentUri() {
        return getFeedUri();
    }
}
