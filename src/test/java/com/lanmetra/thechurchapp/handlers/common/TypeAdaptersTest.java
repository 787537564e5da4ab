/*
 * Parses small JSON documents through the Gson builders that table handlers, email handlers and
 * table rows create, then checks what the registered type adapters produced.
 * TableHandler.parseJson fills a handler's feed uri, provider ids and rows in one call, and toJson
 * writes them back. For rows, the tests ignore fromJson's return value and read the instance whose
 * createGsonBuilder was used, so they depend on that builder filling its own row. Unreadable dates
 * and unknown network modes come out as null instead of failing the whole parse.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.NetUtil.ConnectionMode;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON type adapters as the handlers and table rows register them: feed uris, dates (an
 * unreadable one left out), provider id lists in either form, booleans only as JSON booleans, and a
 * row's network mode in any case (an unknown one left out), images and actions (an action given as an
 * array read from its first object), written back by name.
 */
@RunWith(RobolectricTestRunner.class)
public class TypeAdaptersTest {

    @Test
    public void aFeedReadsItsUriDatesAndProviderIds() {
        TableHandler table = new TableHandler();
        // The provider ids arrive as one comma-separated string, "staff, members"; the expected
        // two-entry list shows the adapter splits on the comma and drops the space after it.
        table.parseJson("{\"url\": \"http://h/groups.json\", \"authProviderIds\": \"staff, members\", \"items\": ["
                + "{\"title\": \"Good Friday\", \"date\": \"2026-04-03T19:00:00-05:00\"},"
                + "{\"title\": \"Picnic\", \"date\": \"June, after the service\"}]}");

        assertEquals(Uri.parse("http://h/groups.json"), table.getFeedUri());
        assertEquals(List.of("staff", "members"), table.authProviderIds);
        // The expected value is parsed from the same offset string, so the check compares
        // instants: 19:00 at offset -05:00 is the same moment whatever zone the test machine uses.
        assertEquals(Date.from(OffsetDateTime.parse("2026-04-03T19:00:00-05:00").toInstant()), table.tableRows.get(0).getDate());
        // A free-text date such as "June, after the service" gives that row a null date, while the
        // first row and the rest of the feed still load.
        assertNull(table.tableRows.get(1).getDate());

        TableHandler other = new TableHandler();
        // A JSON null url and ids already given as an array take the other branch of each adapter.
        other.parseJson("{\"url\": null, \"authProviderIds\": [\"staff\"]}");
        assertNull(other.getFeedUri());
        assertEquals(List.of("staff"), other.authProviderIds);
        // Serializing writes the ids as a JSON array even when they came in as a comma string, so
        // a round trip keeps the values but not the input form.
        assertTrue(other.toJson().contains("\"authProviderIds\":[\"staff\"]"));
    }

    @Test
    public void booleansMustBeJsonBooleans() {
        // Any handler's builder carries the shared adapters; the EmailHandler's is used here only
        // to reach the Boolean one.
        Gson gson = new EmailHandler().createGsonBuilder().create();

        assertEquals(Boolean.TRUE, gson.fromJson("true", Boolean.class));
        assertNull(gson.fromJson("null", Boolean.class));
        // A quoted "true" is rejected with JsonSyntaxException, so feeds must send unquoted
        // booleans, while JSON null still gives a null Boolean.
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"true\"", Boolean.class));
    }

    @Test
    public void aRowReadsItsNetworkModeInAnyCaseItsImagesAndActions() {
        TableRow row = new TableRow();
        Gson gson = row.createGsonBuilder().create();
        gson.fromJson("{\"title\": \"Watch\", \"requireNetwork\": \"ONLINE\", \"images\": ["
                + "{\"url\": \"http://h/small.png\", \"width\": 64, \"height\": 64},"
                + "{\"url\": \"http://h/large.png\", \"width\": 640, \"height\": 640}]}", TableRow.class);

        assertEquals("Watch", row.getName());
        // Upper-case "ONLINE" maps to the Online constant, showing the mode is matched without
        // regard to case.
        assertEquals(ConnectionMode.Online, row.requireNetwork);
        // With a 64 and a 640 image, a 600 x 600 request gets the 640 image and a 60 x 60 request
        // the 64 image, the nearer size in each case.
        assertEquals("http://h/large.png", row.getOptimalUrl(600, 600).toString());
        assertEquals("http://h/small.png", row.getOptimalUrl(60, 60).toString());
        // The JSON is passed as the failure message so a mismatch shows the whole output; the mode
        // is written back in lower case.
        assertTrue(gson.toJson(row), gson.toJson(row).contains("\"requireNetwork\":\"online\""));

        TableRow arrayAction = new TableRow();
        // The action arrives as an array inside the actions array; the adapter reads the first
        // object of that inner array and builds the handler its "handler" key names, here a
        // BrowserHandler.
        arrayAction.createGsonBuilder().create().fromJson("{\"title\": \"Bulletin\", \"actions\": [[{\"handler\": \"browser\", \"contentUrl\": \"http://h/bulletin.html\"}]]}", TableRow.class);
        assertEquals(Uri.parse("http://h/bulletin.html"), ((BrowserHandler) arrayAction.actions.get(0)).getContentUri());

        TableRow unknown = new TableRow();
        // An unknown mode such as "sometimes" leaves requireNetwork null, and a null images list
        // makes getOptimalUrl return null instead of throwing.
        unknown.createGsonBuilder().create().fromJson("{\"requireNetwork\": \"sometimes\", \"images\": null}", TableRow.class);
        assertNull(unknown.requireNetwork);
        assertNull(unknown.getOptimalUrl(60, 60));
    }
}
