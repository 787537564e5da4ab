package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.AppInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A sub-app: the app-detail screen's start button opens that app above the main one, and
 * leaving it returns to the main app.
 */
@RunWith(RobolectricTestRunner.class)
public class SubAppMainActivityTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theAppDetailScreenOpensTheSubAppAndLeavingItReturnsToTheMainApp() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Students App");
        ActivityController<FragmentHostActivity> detail = AppHost.follow();
        AppHost.runUntil(() -> AppHost.texts(detail.get().getWindow().getDecorView()).contains("Creek Road Students"));

        detail.get().findViewById(R.id.app_detail_start).performClick();
        Intent next = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(SubAppMainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SubAppMainActivity> sub = Robolectric.buildActivity(SubAppMainActivity.class, next).setup();
        AppHost.runUntil(() -> AppHost.texts(sub.get().findViewById(R.id.viewPager)).contains("Dinner"));

        assertEquals("Wednesdays", sub.get().getSupportActionBar().getTabAt(0).getText());
        assertTrue(AppHost.texts(sub.get().findViewById(R.id.viewPager)).contains("Dinner"));
        assertEquals("CRSTUDENTS", AppInstance.getCurrent().getAppKey());

        sub.get().finish();
        sub.pause().stop().destroy();
        assertEquals("YOUR_APP_KEY", AppInstance.getCurrent().getAppKey());
    }
}
