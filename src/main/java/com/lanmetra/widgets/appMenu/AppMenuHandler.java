package com.lanmetra.widgets.appMenu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;

/**
 * Loads the app menu feed: an optional header and the rows shown in the menu.
 */
public class AppMenuHandler extends ActionHandler
{
    private static final String KEY_APP_MENU = "app_menu";

    @Expose public Header header;
    @Expose @SerializedName("items") public ArrayList<TableRow> rows;

    /**
     * The header the last parse set up; a later parse puts a new header in its place.
     */
    private Header parsedHeader = null;

    public AppMenuHandler()
    {
        // All instances share this cache key, so the menu feed is cached under a single entry.
        feedCacheKey = KEY_APP_MENU;
    }

    @Override protected void onParseCompleted()
    {
        super.onParseCompleted();

        // A header that this parse replaced stops following sign-ins.
        if (parsedHeader != null && parsedHeader != header)
            parsedHeader.release();
        parsedHeader = header;

        // The header is optional in the feed.
        if (header != null)
        {
            header.onParseComplete();
        }
    }
}
