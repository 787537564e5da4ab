/*
 * A Robolectric test opens app detail screens from XML served by the host and reads their texts
 * and field rows. It then taps rows and inspects the activity intents started. started() pops the
 * next started activity, or returns null when nothing was started. The second test checks that
 * only fields the first test did not show appear as rows. It also calls the list adapter with
 * recycled rows to check that a reused row takes on the new field's name and tap.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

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
 * Students App (an app detail): its title and rows, its other fields (email, telephone,
 * directions), and the email and directions rows starting their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailScreenTest {

    @Rule
    public AppHost host = new AppHost();

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void studentsAppShowsItsDetailAndItsFieldsStartTheirIntents() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("appDetail", host.base + "/apps/students.xml", main);
        View app = AppHost.follow().get().getWindow().getDecorView();
        // "Open" appears only once the detail has loaded, so the test waits for it before reading
        // any text.
        AppHost.runUntil(() -> AppHost.texts(app).contains("Open"));

        List<String> texts = AppHost.texts(app);
        assertTrue(texts.toString(), texts.containsAll(List.of("Creek Road Students", "Grades 6 to 12", "Wednesdays 6:30 PM", "Open")));
        View fields = app.findViewById(android.R.id.list);
        assertEquals(List.of("email the student pastor", "students@creekroad.example", "call the student office", "(555) 010-2240",
                "Get Directions"), AppHost.texts(fields));

        AppHost.tap(fields, "students@creekroad.example");
        // Tapping the email row starts a chooser, and the ACTION_SEND intent is wrapped in its
        // EXTRA_INTENT.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"students@creekroad.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Creek Road Students", email.getStringExtra(Intent.EXTRA_SUBJECT));

        AppHost.tap(fields, "Get Directions");
        Intent directions = started();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions intent carries the address in the daddr query parameter of its data URI.
        assertEquals("1200 Creek Road, Millbrook, OH 45000", directions.getData().getQueryParameter("daddr"));
    }

    @Test
    public void onlyTheOtherFieldsShowAndARowShowingAnotherFieldTakesItsNameAndTap() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("appDetail", host.base + "/apps/fields.xml", main);
        View app = AppHost.follow().get().getWindow().getDecorView();
        ListView fields = app.findViewById(android.R.id.list);
        AppHost.runUntil(() -> AppHost.texts(fields).size() > 0);
        // These six texts are the whole list.
        assertEquals(List.of("email the kids team", "kids@creekroad.example", "Sundays at 9:00 and 11:00 AM", "ages",
                "Birth to 5th grade", "(555) 010-2250"), AppHost.texts(fields));

        // the rows of the email and of the nameless field, as the list reuses them for the named field
        fields.getAdapter().getView(2, fields.getChildAt(0), fields);
        // Position 2 is drawn into the row views at 0 and 1, as the list does when it recycles
        // them. The reused row at index 1 must show the new name and value.
        fields.getAdapter().getView(2, fields.getChildAt(1), fields);
        assertEquals(List.of("ages", "Birth to 5th grade"), AppHost.texts(fields.getChildAt(1)));
        AppHost.tap(fields.getChildAt(0), "Birth to 5th grade");
        // The reused email row, now showing a field without an action, must start nothing when
        // tapped.
        assertNull(started());
    }
}
