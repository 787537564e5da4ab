/*
 * Types an app key into AppUtilityActivity's form and follows the intent it starts into that app.
 * It then checks that the key was trimmed and that the served app shows its first tab.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.creekroad.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app utility's start screen: the app key typed in opens that app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilityActivityTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    @SuppressWarnings("unchecked")
    public void theKeyTypedInOpensThatApp() throws Exception {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        // The form is the first child of the content frame; its first child is the key field and
        // its second is the button.
        ViewGroup form = (ViewGroup) ((ViewGroup) utility.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(" CRSTUDENTS ");
        form.getChildAt(1).performClick();

        Intent next = shadowOf(utility).getNextStartedActivity();
        // The spaces typed around the key are gone from the appKey extra.
        assertEquals("CRSTUDENTS", next.getStringExtra("appKey"));
        // The target class is read from the intent and may be any MainActivity subclass, hence the
        // unchecked cast.
        Class<? extends MainActivity> type = (Class<? extends MainActivity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends MainActivity> app = Robolectric.buildActivity(type, next).setup();
        // The feed loads in the background, so this waits until the first tab shows its "Dinner"
        // text.
        AppHost.runUntil(() -> AppHost.texts(app.get().findViewById(R.id.viewPager)).contains("Dinner"));

        assertEquals("Wednesdays", app.get().getSupportActionBar().getTabAt(0).getText());
        assertTrue(AppHost.texts(app.get().findViewById(R.id.viewPager)).contains("Dinner"));
        app.get().finish();
        // Takes the app through pause, stop and destroy after finish, so the test ends with the
        // app fully closed.
        app.pause().stop().destroy();
    }
}
