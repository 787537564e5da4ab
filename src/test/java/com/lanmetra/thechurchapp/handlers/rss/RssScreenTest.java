/*
 * Covers the blog in two ways. The first test opens the rss handler on the served Atom feed and
 * checks the titles and dates. It taps an entry and inspects the started intent, whose parceled
 * handler targets the in-app browser, then waits for that row's unread flag to hide while the
 * other row's flag stays visible. The second test feeds RssParser an inline feed and renders its
 * entries through RssItemAdapter, with no screen.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Blog (an Atom feed): its entries with their dates, an entry opening in the
 * in-app browser with its title and content, and the read history that clears its unread flag.
 */
@RunWith(RobolectricTestRunner.class)
public class RssScreenTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void blogListsEntriesAndMarksAnOpenedOneRead() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("rss", host.base + "/feeds/blog.xml", main);
        ListView blog = AppHost.follow().get().findViewById(android.R.id.list);
        // Titles and dates come back as alternating strings, with the newer entry first.
        assertEquals(List.of("Vacation Bible School Sign-ups Are Open", "May 9", "Thank You for a Wonderful Easter", "April 22"),
                AppHost.texts(blog));
        // Child 1 is the Easter entry's row, the one tapped below.
        View flag = blog.getChildAt(1).findViewById(R.id.item_viewed_flag);
        assertEquals(View.VISIBLE, flag.getVisibility());

        AppHost.tap(blog, "Thank You for a Wonderful Easter");
        Intent entry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NavigationHandler browser = entry.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals("internalBrowser", browser.getHandlerName());
        assertEquals(Uri.parse(host.base + "/pages/story.html"), browser.getFeedUri());
        assertEquals("Thank You for a Wonderful Easter", entry.getStringExtra("title"));
        assertTrue(entry.getStringExtra("content").contains("More than 600 people worshipped with us"));

        // The flag hides only some time after the tap, so the test waits for it.
        AppHost.runUntil(() -> blog.getChildAt(1).findViewById(R.id.item_viewed_flag).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, blog.getChildAt(1).findViewById(R.id.item_viewed_flag).getVisibility());
        assertEquals(View.VISIBLE, blog.getChildAt(0).findViewById(R.id.item_viewed_flag).getVisibility());
    }

    @Test
    public void anAtomLinkWithoutRelIsTheEntrysLinkAndAReusedRowOfAnUndatedEntryShowsNoDate() {
        RssHandler handler = new RssHandler();
        // The first entry has a date and no link; the second has a link without rel and no date.
        new RssParser().parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Dated</title><published>2025-04-22T14:00:00-05:00</published></entry>"
                + "<entry><title>Undated</title><link href=\"" + host.base + "/pages/story.html\"/></entry></feed>", handler);
        // messages keeps feed order, so index 1 is the undated entry with its link.
        assertEquals(host.base + "/pages/story.html", handler.messages.get(1).getLink());

        RssItemAdapter adapter = new RssItemAdapter(RuntimeEnvironment.getApplication(), R.layout.rss_row, handler.messages);
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null); // the list reuses the dated entry's row
        // Binding the undated entry into the dated entry's row must clear the old date to an empty
        // string.
        assertEquals("", ((TextView) row.findViewById(R.id.item_date)).getText().toString());
    }
}
