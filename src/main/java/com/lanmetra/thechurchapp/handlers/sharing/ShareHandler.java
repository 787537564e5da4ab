/*
 * Navigation handler that carries share content, a plain `body` and an HTML `htmlBody`, both
 * marked `@Expose` for Gson, plus a share style fixed at construction.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class ShareHandler extends NavigationHandler {

    public static enum ShareStyle {
        DEFAULT_SHARE,
        HTML_SHARE
    }

    private ShareStyle style;

    @Expose
    public String body;
    @Expose
    public String htmlBody;

    public ShareHandler(ShareStyle style) {
        this.style = style;
    }

    public ShareStyle getStyle() {
        return style;
    }

}
