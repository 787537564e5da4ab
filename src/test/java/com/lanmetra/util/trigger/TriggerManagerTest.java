package com.lanmetra.util.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The setup's triggers: the sidemenu trigger's action opens once the side menu's button is there,
 * with that button's id; a trigger for a place the app doesn't know is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerManagerTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theSidemenuTriggerOpensItsActionOnceTheMenuIsThere() {
        // A setup whose triggers include the sidemenu one and one for a place the app does not
        // know.
        System.setProperty("thechurchapp.api.base", host.base + "/setups/triggers/%s");

        MainActivity main = AppHost.startApp();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
        NavigationHandler handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(host.base + "/feeds/story.json", handler.getFeedSource());
        // The id goes as a string extra, so it is compared as a string.
        assertEquals(String.valueOf(R.id.app_menu_button), opened.getStringExtra("triggerViewId"));
        // No second screen: the trigger for an unknown place starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
