/*
 * Opens the side menu of a started app and holds its badge for five seconds of looper time to
 * reach DebugActivity. It taps that screen's first view to turn debug mode on, then starts the app
 * again and reads the latest toast.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.creekroad.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Debug mode: holding the side menu's badge opens the debug screen, and debug mode turned on
 * there announces itself when MainActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void holdingTheMenuBadgeOpensDebugModeWhichAnnouncesItselfOnTheNextStart() {
        MainActivity main = AppHost.startApp();
        // The first start shows no toast, so a later toast can only come from the setting changed
        // below.
        assertNull(ShadowToast.getTextOfLatestToast());

        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        // Runs the drawer's slide until it reports open, because the badge sits inside the drawer.
        AppHost.slide(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT));
        View badge = main.findViewById(R.id.app_menu_badge_container);
        long down = SystemClock.uptimeMillis();
        // A down event at (10, 10) in the badge. The up event below reuses the same downTime, so
        // the two form one gesture.
        badge.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper by five seconds between down and up lets the long-press time
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        badge.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), next.getComponent().getClassName());
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, next).setup().get();
        ((ViewGroup) debug.findViewById(android.R.id.content)).getChildAt(0).performClick();

        // A second start within the same test; its toast reflects the debug setting just changed.
        AppHost.startApp();
        assertEquals("Debug mode is ON", ShadowToast.getTextOfLatestToast());
    }
}
