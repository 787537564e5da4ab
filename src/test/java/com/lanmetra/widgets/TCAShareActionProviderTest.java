/*
 * Drives the share menu of one event screen end to end. openShareMenu registers fake share apps,
 * starts the app, taps the event and opens its share item; pick taps an entry by its title, and
 * nextStarted reads the intent that the tap started. Each test then checks that intent; for the
 * clipboard, it runs the started activity and reads the result.
 */
package com.lanmetra.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.ClipboardActivity;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The share menu's own actions on an event's link: "Copy Link" puts it on the clipboard through
 * ClipboardActivity, and "See All" also offers "Open in browser".
 */
@RunWith(RobolectricTestRunner.class)
public class TCAShareActionProviderTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Reads from the application's shadow and takes the intent off its queue, so a second call
     * returns the next intent, or null when there is none.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the Good Friday event from the menu and its share menu, with this many share apps on the device. */
    private static SubMenu openShareMenu(int shareApps) {
        // Each call adds one more handler for plain-text sends; the See All test passes five and
        // expects a See All entry among them.
        for (int i = 0; i < shareApps; i++)
            AppHost.deviceHandles(Intent.ACTION_SEND, null, "text/plain");
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Good Friday");
        FragmentHostActivity event = AppHost.<FragmentHostActivity>follow().get();
        // Polls until the event's options menu exists and holds the share item, since reading the
        // menu any earlier could give null.
        AppHost.runUntil(() -> shadowOf(event).getOptionsMenu() != null && shadowOf(event).getOptionsMenu().findItem(R.id.menuitem_share) != null);
        Menu menu = shadowOf(event).getOptionsMenu();
        menu.performIdentifierAction(R.id.menuitem_share, 0);
        return menu.findItem(R.id.menuitem_share).getSubMenu();
    }

    private static void pick(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are CharSequences, so contentEquals compares their text rather than the
            // objects; performItemAction then acts on the match as a tap would.
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the share menu");
    }

    @Test
    public void copyLinkPutsTheLinkOnTheClipboard() {
        pick(openShareMenu(1), "Copy Link");

        Intent copy = nextStarted();
        assertEquals(ClipboardActivity.class.getName(), copy.getComponent().getClassName());
        Robolectric.buildActivity(ClipboardActivity.class, copy).setup();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(host.base + "/pages/visit.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void seeAllOpensTheLinkInTheBrowser() {
        // A handler for http views is what lets the test expect an Open in browser entry under See
        // All.
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", null);
        SubMenu share = openShareMenu(5);
        // Keeps the last entry that has a submenu; if there is none, seeAll stays null and the
        // assert below fails on it.
        MenuItem seeAll = null;
        for (int i = 0; i < share.size(); i++)
            if (share.getItem(i).hasSubMenu())
                seeAll = share.getItem(i);
        assertEquals("See All", seeAll.getTitle().toString());
        pick(seeAll.getSubMenu(), "Open in browser");

        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(host.base + "/pages/visit.html"), view.getData());
    }
}
