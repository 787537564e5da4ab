/*
 * Opens a media detail screen through the mediaDetail handler on a served JSON file and waits
 * until its options menu holds a share item. It then performs that item and the first app in its
 * submenu. The intent that starts must carry the plain text with the link appended and the HTML
 * text, both taken from the detail's action sheet. shareMenu is the polling condition.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.SubMenu;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A media detail's action sheet (a defaultShare action with the link and text, an htmlShare
 * action with the HTML) becomes its share menu, which hands all three to the app picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHandlerTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void actionSheetSharesTheTextLinkAndHtml() {
        // A text/plain ACTION_SEND target gives the share submenu an item at index 0.
        AppHost.deviceHandles(Intent.ACTION_SEND, null, "text/plain");
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("mediaDetail", host.base + "/media/mount.json", main);
        FragmentHostActivity detail = AppHost.<FragmentHostActivity>follow().get();
        AppHost.runUntil(() -> shareMenu(detail) != null);

        Menu menu = shadowOf(detail).getOptionsMenu();
        menu.performIdentifierAction(R.id.menuitem_share, 0);
        SubMenu apps = menu.findItem(R.id.menuitem_share).getSubMenu();
        ((MenuBuilder) apps).performItemAction(apps.getItem(0), 0);

        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The plain text is the message text, then a space and the link.
        assertEquals("Salt and Light, a message from Creek Road Church " + host.base + "/pages/story.html",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("<p><b>Salt and Light</b>, a message from Creek Road Church</p>", share.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    /**
     * Returns null both before the options menu exists and while it has no share item, so it works
     * as a wait condition.
     */
    static Object shareMenu(FragmentHostActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu != null ? menu.findItem(R.id.menuitem_share) : null;
    }
}
