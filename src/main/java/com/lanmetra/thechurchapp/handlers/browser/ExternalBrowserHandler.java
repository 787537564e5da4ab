/*
 * Sets the handler type to ExternalBrowser and the style to External. The address comes from the
 * feed URI rather than contentUrl, so getIntent opens it in another app.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class ExternalBrowserHandler extends BrowserHandler {
    private static final String TAG = "ExternalBrowserHandler";

    public ExternalBrowserHandler() {
        type = HandlerType.ExternalBrowser;
        style = BrowserStyle.External;
    }

    @Override
    public Uri getContentUri() {
        return getFeedUri();
    }
}
