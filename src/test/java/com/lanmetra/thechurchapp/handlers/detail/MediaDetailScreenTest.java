/*
 * Starts the app through the AppHost rule, navigates to a "mediaDetail" handler for a feed under
 * host.base and reads every visible text of the detail window. The feed loads asynchronously, so
 * the test waits for the last button label before asserting anything. The final tap is checked
 * through the activity intent the application recorded, whose parcel carries the handler for the
 * next screen.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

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
 * Latest Message (a "mediaDetail" feed): titles, extra rows, description, the
 * listen button with the first item group's buttons before the sharing row and the second group's
 * after it, and a button opening its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailScreenTest {

    /**
     * Provides host.base, the address every feed url in this test is built on.
     */
    @Rule
    public AppHost host = new AppHost();

    @Test
    public void latestMessageShowsItsDetailAndButtonGroups() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("mediaDetail", host.base + "/media/latest.json", main);
        View detail = AppHost.follow().get().getWindow().getDecorView();
        // "Take Notes" is among the last texts filled in, so waiting for it means the whole detail
        // is on screen.
        AppHost.runUntil(() -> AppHost.texts(detail).contains("Take Notes"));

        List<String> texts = AppHost.texts(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("Walking in the Light", "Pastor Dan Mercer",
                "1 John 1:5-10", "Walking in the Light, part 1")));
        // Only the start of the description is matched, so a change in its later wording does not
        // fail the test.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("God is light, and in him is no darkness")));
        // Each button container is read separately, which checks both the order inside a group and
        // which group sits before and which after the sharing row.
        assertEquals(List.of("Listen", "Take Notes"), AppHost.texts(detail.findViewById(R.id.detail_pre_buttons)));
        assertEquals(List.of("Listen to the Series"), AppHost.texts(detail.findViewById(R.id.detail_post_buttons)));

        AppHost.tap(detail, "Take Notes");
        // The tap leaves its result in the shadow application's started intents; the
        // NavigationHandler parcel in that intent names the handler and feed of the notes screen.
        NavigationHandler notes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals("notes", notes.getHandlerName());
        assertEquals(Uri.parse(host.base + "/notes/index.json"), notes.getFeedUri());
    }
}
