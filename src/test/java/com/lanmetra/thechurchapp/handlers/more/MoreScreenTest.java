/*
 * Drives the More tab through the app under Robolectric, using the AppHost rule's served URLs. The
 * test declares an http viewer, starts the app, selects navigation item 4, and waits for the
 * content container and the banner's first bitmap. It reads the button rows and the description as
 * text. It then taps two pre-buttons: Give must start an ACTION_VIEW intent on the served give
 * page, and View Map must open a screen whose list names both campuses.
 */
package com.lanmetra.thechurchapp.handlers.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.widgets.SlideShowImageView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The More tab: its banner, the built-in map and give buttons ahead of the feed's pre-buttons, the
 * description, the post-buttons under their Android names, and where a button leads.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void moreTabShowsBannerButtonsAndDescription() {
        // Declared before startApp, because the Give tap below must be able to start an http
        // ACTION_VIEW intent.
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", null);
        MainActivity main = AppHost.startApp();
        // Index 4 of the action bar navigation selects the More tab here; reordering the tabs
        // moves it.
        main.getSupportActionBar().setSelectedNavigationItem(4);
        View more = main.findViewById(R.id.content_container);
        AppHost.runUntil(() -> more != null && more.isShown());
        SlideShowImageView banner = main.findViewById(R.id.more_banner);
        // The banner's image arrives after the tab shows, so the test waits for it before
        // asserting a collection of exactly one.
        AppHost.runUntil(() -> !banner.getBitmapCollection().isEmpty());

        assertTrue(banner.isShown());
        assertEquals(1, banner.getBitmapCollection().size());
        assertEquals(List.of("View Map", "Give", "Plan Your Visit", "This Week's Bulletin"),
                AppHost.texts(main.findViewById(R.id.more_pre_buttons)));
        assertTrue(((TextView) main.findViewById(R.id.more_description)).getText().toString()
                .startsWith("Creek Road Church is a family of neighbors"));
        assertEquals(List.of("Our Story", "Privacy"), AppHost.texts(main.findViewById(R.id.more_post_buttons)));

        AppHost.tap(main.findViewById(R.id.more_pre_buttons), "Give");
        Intent give = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, give.getAction());
        assertEquals(Uri.parse(host.base + "/pages/give.html"), give.getData());

        AppHost.tap(main.findViewById(R.id.more_pre_buttons), "View Map");
        View map = AppHost.follow().get().findViewById(android.R.id.list);
        // Indices 0 and 2 are taken because another text sits between the two campus names in the
        // list.
        assertEquals(List.of("Creek Road Downtown", "Creek Road Main Campus"), List.of(AppHost.texts(map).get(0), AppHost.texts(map).get(2)));
    }
}
