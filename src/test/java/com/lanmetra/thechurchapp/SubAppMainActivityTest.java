/*
 * Opens a sub-app from the main app's side menu through its detail screen. It checks that
 * AppInstance's current app key switches to the sub-app's key and back to the main app's key when
 * the sub-app goes away, whether the user leaves it or it fails to load.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.AppInstance;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A sub-app: the app-detail screen's start button opens that app above the main one, and
 * leaving it, or its failing to load, returns to the main app.
 */
@RunWith(RobolectricTestRunner.class)
public class SubAppMainActivityTest {

    @Rule
    public AppHost host = new AppHost();

    /** Opens the Students App's detail screen from the main app's menu and taps its start button. */
    private static ActivityController<SubAppMainActivity> openSubApp(MainActivity main) {
        AppHost.tapInMenu(main, "Students App");
        ActivityController<FragmentHostActivity> detail = AppHost.follow();
        // Waits for the detail screen's content before tapping its start button.
        AppHost.runUntil(() -> AppHost.texts(detail.get().getWindow().getDecorView()).contains("Creek Road Students"));

        detail.get().findViewById(R.id.app_detail_start).performClick();
        Intent next = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(SubAppMainActivity.class.getName(), next.getComponent().getClassName());
        // Builds the sub-app from the very intent the button started.
        return Robolectric.buildActivity(SubAppMainActivity.class, next).setup();
    }

    @Test
    public void theAppDetailScreenOpensTheSubAppAndLeavingItReturnsToTheMainApp() {
        MainActivity main = AppHost.startApp();
        ActivityController<SubAppMainActivity> sub = openSubApp(main);
        AppHost.runUntil(() -> AppHost.texts(sub.get().findViewById(R.id.viewPager)).contains("Dinner"));

        assertEquals("Wednesdays", sub.get().getSupportActionBar().getTabAt(0).getText());
        assertTrue(AppHost.texts(sub.get().findViewById(R.id.viewPager)).contains("Dinner"));
        // While the sub-app runs, AppInstance.getCurrent() answers for the sub-app.
        assertEquals("CRSTUDENTS", AppInstance.getCurrent().getAppKey());

        sub.get().finish();
        sub.pause().stop().destroy();
        // After the sub-app is finished and destroyed, the current app is the main one again.
        assertEquals("YOUR_APP_KEY", AppInstance.getCurrent().getAppKey());
    }

    @Test
    public void aSubAppThatFailsToLoadLeavesTheMainAppItsMenu() {
        MainActivity main = AppHost.startApp();
        // Set after the main app has started, so only the sub-app's setup finds no host.
        System.setProperty("thechurchapp.api.base", host.base + "/setups/nowhere/%s"); // no host has the sub app's setup
        ActivityController<SubAppMainActivity> sub = openSubApp(main);
        // Pauses and stops the main app, as it would be behind the sub-app; it is restarted once
        // the error screen is gone.
        AppHost.mainController.pause().stop();
        AppHost.runUntil(sub.get()::isFinishing);
        sub.pause().stop().destroy();
        // Picks up the error screen that the failing sub-app started.
        ActivityController<FragmentHostActivity> error = AppHost.follow();
        assertTrue(AppHost.texts(error.get().getWindow().getDecorView()).contains("Unable to Load"));
        error.get().finish();
        error.pause().stop().destroy();
        AppHost.mainController.restart().resume();

        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        AppHost.slide(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT));
        List<String> rows = AppHost.texts(main.findViewById(R.id.drawer_list));
        // The main app's menu still lists its own items after the sub-app failed.
        assertTrue(rows.toString(), rows.containsAll(List.of("Home", "Sermons", "Events")));
        assertEquals("YOUR_APP_KEY", AppInstance.getCurrent().getAppKey());
    }
}
