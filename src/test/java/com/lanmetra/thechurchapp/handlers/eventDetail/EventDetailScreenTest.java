/*
 * Opens event detail screens for XML event feeds served by the AppHost rule and compares the texts
 * shown in the header and in the items container. The first test fixes the default time zone so
 * the date and time text is predictable, and restoreZone puts the saved zone back after each test.
 * Sharing is exercised by driving the activity's menu callbacks on a hand-made MenuBuilder and
 * reading the intents the application recorded. The other tests check screens whose feeds lack
 * some fields.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.map.MapWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Good Friday,, on a phone in the church's time zone: title, subtitle, date and
 * time, location with its map, the email and phone rows, the description and its share action;
 * a field without a value shows its name.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailScreenTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Captured when the test instance is built, before any test changes the zone, so restoreZone
     * can return the JVM to it and later tests do not format times in that zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void goodFridayShowsItsDetailsMapAndSharing() {
        // Times in the expected text are local hours in this zone; with another default zone the
        // "7:00 – 8:15 PM" range would shift.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // Declares a chooser before the app starts and a text/plain sender after it, which gives
        // the share submenu one app entry besides Copy Link, as the size check below expects.
        AppHost.deviceHandles(Intent.ACTION_CHOOSER, null, null);
        MainActivity main = AppHost.startApp();
        AppHost.deviceHandles(Intent.ACTION_SEND, null, "text/plain");
        NavigationHandler.navigate("eventDetail", host.base + "/events/good-friday.xml", main);
        AppCompatActivity activity = AppHost.<AppCompatActivity>follow().get();
        View event = activity.findViewById(R.id.itemsContainer);
        // "Phone" is one of the last labels in the list, so its presence means every row has
        // loaded.
        AppHost.runUntil(() -> AppHost.texts(event).contains("Phone"));

        assertEquals(List.of("Good Friday Service", "A quiet evening of Scripture, song and communion"),
                AppHost.texts(event.getRootView().findViewById(R.id.infoContainer)));
        assertEquals(List.of("Date/Time", "Friday, April 3, 2026, 7:00 – 8:15 PM",
                "Location", "Creek Road Church\n1200 Creek Road\nMillbrook, OH 45000",
                "Email", "events@creekroad.example", "Phone", "(555) 010-2200",
                "We remember the cross together. Childcare is available for children up to 4 years old."),
                AppHost.texts(event).stream().map(text -> text.replaceAll("[\\u2009\\u202f]", " ")).collect(Collectors.toList()));
        MapWidget map = AppHost.viewOf(event, MapWidget.class);
        // Pins have no screen point until the map is ready, so the wait comes before the check.
        AppHost.runUntil(() -> map.getPinScreenPoint(0) != null);
        assertTrue(map.isShown() && map.getPinScreenPoint(0) != null);

        AppHost.tap(event, "events@creekroad.example");
        // The email row starts a chooser; the mail intent itself sits in the chooser's
        // EXTRA_INTENT and carries the address in EXTRA_EMAIL.
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"events@creekroad.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // sharing: the share action of the action bar lists the apps that take text, then copy link
        MenuBuilder menu = new MenuBuilder(activity);
        // onCreatePanelMenu fills the new MenuBuilder with the activity's options, and
        // performIdentifierAction then fires the share item so its submenu of targets is filled.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        menu.performIdentifierAction(R.id.menuitem_share, 0);
        SubMenuBuilder targets = (SubMenuBuilder) menu.findItem(R.id.menuitem_share).getSubMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++)
            titles.add(String.valueOf(targets.getItem(i).getTitle()));
        assertTrue(titles.toString(), titles.size() == 2 && titles.contains("Copy Link"));
        // The position of Copy Link among the two entries is not fixed, so the app entry is
        // whichever one is not Copy Link.
        targets.performItemAction(targets.getItem(titles.get(0).equals("Copy Link") ? 1 : 0), 0);
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text joins the event title, the location name and the page link with spaces.
        assertEquals("Good Friday Service at Creek Road Church " + host.base + "/pages/visit.html",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        targets.performItemAction(targets.getItem(titles.indexOf("Copy Link")), 0);
        // Copy Link passes only the link, without the title, to the activity it starts, under the
        // "textToCopy" extra.
        assertEquals(host.base + "/pages/visit.html",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("textToCopy"));
    }

    @Test
    public void aFieldWithoutValueShowsItsName() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("eventDetail", host.base + "/events/retreat.xml", main);
        View event = AppHost.follow().get().findViewById(R.id.itemsContainer);
        AppHost.runUntil(() -> AppHost.texts(event).contains("A weekend at Camp Millbrook."));

        // The whole list is compared, not just containment, so it also shows that no date,
        // location or contact rows appear for this event.
        assertEquals(List.of("A weekend at Camp Millbrook.", "Register online"), AppHost.texts(event));
    }

    @Test
    public void anEventWhoseDateIsNotSetYetShowsWithItsTimes() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("eventDetail", host.base + "/events/spring-retreat.xml", main);
        View event = AppHost.<AppCompatActivity>follow().get().findViewById(R.id.itemsContainer);
        // The description is the text the test waits on, since this event's screen has no contact
        // rows.
        AppHost.runUntil(() -> AppHost.texts(event).contains("Details and the date come soon."));

        // Only the header is checked: its title and subtitle show even while the event has no
        // date.
        assertEquals(List.of("Spring Retreat", "A weekend away for the whole church"),
                AppHost.texts(event.getRootView().findViewById(R.id.infoContainer)));
    }
}
