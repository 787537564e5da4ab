/*
 * Feeds XML documents straight into TableHandler.FeedLoaded and inspects the fields it fills, with
 * no network or screen involved. load adds the XML declaration and passes status 200 with no
 * headers, so each test writes only the document body. The last test builds list handlers from
 * JSON actions through NavigationHandler.CreateHandler to check how the style key maps to a
 * display style.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions.TextPosition;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.DataState;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A table feed in XML as a TableHandler takes it from the server: the Android tags winning over the
 * plain ones in either order, each row keeping its own values, images before icons, the banner
 * header, the grid title position, rows sorting by position, and a document without a table
 * failing the load.
 */
@RunWith(RobolectricTestRunner.class)
public class TableParserTest {

    /**
     * Each call makes a new handler, so tests that load several documents never share parsed
     * state.
     */
    private static TableHandler load(String xml) {
        TableHandler table = new TableHandler();
        table.FeedLoaded("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml, 200, Map.of());
        return table;
    }

    @Test
    public void rowsTakeTheirAndroidTagsAndKeepTheirOwnValues() {
        // Row one puts nameandroid before name but handlerandroid after handler, and row two puts
        // linkandroid after link. The Android tag must win in either order. Row three names an
        // unknown handler and a blank image.
        TableHandler table = load("<data><table>"
                + "<row><nameandroid>Call Us</nameandroid><name>Call</name><handler>email</handler>"
                + "<handlerandroid>phone</handlerandroid><icon>http://h/icon.png</icon><image>http://h/big.png</image>"
                + "<short_url>http://h/s/1</short_url></row>"
                + "<row><name>Visit</name><link>http://h/a</link><linkandroid>http://h/b</linkandroid><handler>externalBrowser</handler>"
                + "<icon>http://h/visit.png</icon><position>2</position></row>"
                + "<row><name>Plain</name><handler>no such screen</handler><image> </image></row>"
                + "</table></data>");

        assertEquals(DataState.DOWNLOAD_COMPLETE, table.dataState);
        assertEquals(3, table.tableRows.size());
        TableRow call = table.tableRows.get(0), visit = table.tableRows.get(1), plain = table.tableRows.get(2);
        assertEquals("Call Us", call.getName());
        // handlerandroid's phone wins over handler's email, even though it comes later in the row.
        assertTrue(call.getHandler() instanceof PhoneHandler);
        assertEquals("http://h/s/1", ((NavigationHandler) call.getHandler()).getShortUrl().toString());
        // When a row has both, the image becomes the thumbnail, not the icon.
        assertEquals("http://h/big.png", call.getThumbnailUrl().toString());

        assertEquals("Visit", visit.getName());
        assertEquals("http://h/b", visit.getHandler().getFeedSource());
        assertEquals("http://h/visit.png", visit.getThumbnailUrl().toString());
        // The position is kept as the string "2", not as a number.
        assertEquals("2", visit.getPosition());

        assertEquals("Plain", plain.getName());
        // An unknown handler name gives a null handler rather than an error. A blank image with no
        // icon gives no thumbnail.
        assertNull(plain.getHandler());
        assertNull(plain.getThumbnailUrl());
    }

    @Test
    public void theHeaderGivesTitlesBannerAndGridTitlePosition() {
        TableHandler table = load("<data><header><title>Groups</title><tabletitle>All groups</tabletitle>"
                + "<banner><image>http://h/banner.png</image><handler>phone</handler></banner>"
                + "<firstfeatured></firstfeatured></header>"
                + "<table><tablesettings><grid-titleposition>overlay</grid-titleposition></tablesettings>"
                + "<row><name>One</name></row></table></data>");

        assertEquals("Groups", table.getHeaderTitle());
        assertEquals("All groups", table.tableTitle);
        // A banner element with an image makes the header a banner, and the banner's handler
        // becomes header item 0's navigation handler.
        assertEquals(Header.HeaderStyle.BANNER, table.getHeaderStyle());
        assertEquals("http://h/banner.png", table.getBannerUrl().toString());
        assertTrue(table.getHeaderItem(0).getNavigationHandler() instanceof PhoneHandler);
        // overlay maps to TextPosition.Overlay.
        assertEquals(TextPosition.Overlay, table.displayOptions.itemOptions.textPosition);

        // An empty grid-titleposition falls back to Below, and hidden maps to None.
        assertEquals(TextPosition.Below, load("<data><table><tablesettings><grid-titleposition></grid-titleposition>"
                + "</tablesettings></table></data>").displayOptions.itemOptions.textPosition);
        assertEquals(TextPosition.None, load("<data><table><tablesettings><grid-titleposition>hidden</grid-titleposition>"
                + "</tablesettings></table></data>").displayOptions.itemOptions.textPosition);
        // A banner with no image or handler, in a header with nothing else, leaves header null.
        assertNull(load("<data><header><banner></banner></header><table/></data>").header);
    }

    @Test
    public void rowsSortByPositionWithUnnumberedRowsLast() {
        // None has no position, Five has 5 and Two has 2, listed in that order.
        TableHandler table = load("<data><table><row><name>None</name></row><row><name>Five</name><position>5</position></row>"
                + "<row><name>Two</name><position>2</position></row></table></data>");

        // Sorting with TableRow's own ordering puts higher positions first: 5 before 2, with the
        // unnumbered row last. The expected string relies on TableRow's toString printing the
        // row's name.
        Collections.sort(table.tableRows);
        assertEquals("[Five, Two, None]", table.tableRows.toString());
    }

    @Test
    public void aDocumentWithoutATableFailsTheLoad() {
        TableHandler table = load("<data><header><title>Groups</title></header></data>");

        // Without a table element the state is DOWNLOAD_FAILED, and tableRows stays null rather
        // than empty.
        assertEquals(DataState.DOWNLOAD_FAILED, table.dataState);
        assertNull(table.tableRows);
    }

    @Test
    public void aListActionTakesItsTableStyle() {
        // "style": "grid" gives Style.Grid, and a list action without a style key gives Rows.
        // assertSame compares the enum constants by identity.
        NavigationHandler grid = NavigationHandler.CreateHandler(JsonParser.parseString(
                "{\"handler\": \"list\", \"style\": \"grid\", \"url\": \"http://h/series.json\"}").getAsJsonObject());
        NavigationHandler rows = NavigationHandler.CreateHandler(JsonParser.parseString(
                "{\"handler\": \"list\", \"url\": \"http://h/groups.json\"}").getAsJsonObject());

        assertSame(DisplayOptions.Style.Grid, ((TableHandler) grid).displayOptions.style);
        assertEquals("http://h/series.json", grid.getFeedSource());
        assertSame(DisplayOptions.Style.Rows, ((TableHandler) rows).displayOptions.style);
        assertEquals("http://h/groups.json", rows.getFeedSource());
    }
}
