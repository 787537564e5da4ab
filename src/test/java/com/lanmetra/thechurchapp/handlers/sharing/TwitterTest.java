/*
 * Drives the app's tweet flow for an event under Robolectric, against a local TwitterServer that
 * is started before each test and stopped after it. Each test reaches the login screen through
 * tweetPrayerNight, which opens the Prayer Night event and clicks its Twitter button. logIn then
 * fills the username and password and taps Log In. The server's address is handed to the app
 * through the twitter.api.url system property, which must be set before a test body calls
 * AppHost.startApp.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.TwitterServer;

/**
 * Tweeting an event: the Twitter button of an event opens the login, which signs in
 * against the Twitter stand-in and opens the tweet screen; the tweet is posted there, and logging
 * out ends the session. A wrong password shows the failure alert.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    @Rule
    public AppHost host = new AppHost();

    private TwitterServer twitter;

    @Before
    public void startTwitter() throws Exception {
        // The server accepts the account creekroad with the password s3cret. logIn always types
        // creekroad, so its password argument alone decides whether the sign-in succeeds or fails.
        twitter = new TwitterServer("creekroad", "s3cret");
        // The value that start returns is published as twitter.api.url here, in @Before, so it is
        // in place before any test body starts the app.
        System.setProperty("twitter.api.url", twitter.start(0));
    }

    @After
    public void stopTwitter() {
        // Stopping the server and clearing the property keeps each test's server and address to
        // itself.
        twitter.stop();
        System.clearProperty("twitter.api.url");
    }

    /**
     * The root view of the activity's window, which is the scope that AppHost.tap and
     * AppHost.texts search for text.
     */
    private static View screen(ActivityController<? extends Activity> activity) {
        return activity.get().getWindow().getDecorView();
    }

    /** The Prayer Night event's Twitter button, tapped; the screen it opens. */
    private ActivityController<Activity> tweetPrayerNight(MainActivity main) {
        // Each AppHost.follow() call comes right after an action that starts an activity, and
        // gives that activity's controller.
        NavigationHandler.navigate("eventDetail", host.base + "/events/prayer-night.xml", main);
        ActivityController<Activity> event = AppHost.follow();
        // The wait has to come before the click: the button is looked up on a screen that fills in
        // after its feed loads, and clicking earlier would hit a null view.
        AppHost.runUntil(() -> event.get().findViewById(R.id.twitter) != null);
        event.get().findViewById(R.id.twitter).performClick();
        return AppHost.follow();
    }

    /**
     * Types creekroad and the given password into the login fields, then taps the button labelled
     * Log In, which it finds by its text.
     */
    private static void logIn(ActivityController<Activity> login, String password) {
        ((EditText) login.get().findViewById(R.id.username)).setText("creekroad");
        ((EditText) login.get().findViewById(R.id.password)).setText(password);
        AppHost.tap(screen(login), "Log In");
    }

    @Test
    public void aLoggedInMemberTweetsTheEventAndLogsOut() {
        MainActivity main = AppHost.startApp();
        ActivityController<Activity> login = tweetPrayerNight(main);

        logIn(login, "s3cret");
        // The login screen finishing is the sign that the sign-in succeeded, and only after that
        // is the compose screen followed.
        AppHost.runUntil(() -> login.get().isFinishing());
        ActivityController<Activity> compose = AppHost.follow();
        TextView text = compose.get().findViewById(R.id.text);
        // The tweet text fills in later, so the test waits for the visit page's path at its end.
        // The expected text is "Pray with us at Prayer Night", then " Plan Your Visit ", then the
        // host base plus /pages/visit.html.
        AppHost.runUntil(() -> text.getText().toString().endsWith("/pages/visit.html"));
        assertTrue(AppHost.texts(screen(compose)).contains("Hello, creekroad"));
        assertEquals("Pray with us at Prayer Night Plan Your Visit " + host.base + "/pages/visit.html", text.getText().toString());

        AppHost.tap(screen(compose), "Tweet");
        AppHost.runUntil(() -> compose.get().isFinishing());
        // The server must hold exactly one status, and it must be identical to the text the
        // compose screen showed.
        assertEquals(List.of(text.getText().toString()), twitter.getStatuses());
        assertEquals("Your tweet has been posted.", ShadowToast.getTextOfLatestToast());

        // The first compose activity is torn down by hand before the second round, so the
        // activities followed next are the new ones.
        compose.pause().stop().destroy();
        ActivityController<Activity> again = tweetPrayerNight(main);
        // The session is still alive, so this login screen finishes without anything being typed,
        // and the compose screen follows at once.
        AppHost.runUntil(() -> again.get().isFinishing());
        ActivityController<Activity> composeAgain = AppHost.follow();
        AppHost.tap(screen(composeAgain), "Log out");
        // Log out finishes the compose screen at once, with no wait needed.
        assertTrue(composeAgain.get().isFinishing());

        ActivityController<Activity> loginAgain = tweetPrayerNight(main);
        // After logout the same button leads back to a screen showing Log In, which shows the
        // session has ended.
        assertTrue(AppHost.texts(screen(loginAgain)).contains("Log In"));
    }

    @Test
    public void aWrongPasswordShowsTheFailureAlert() {
        MainActivity main = AppHost.startApp();
        ActivityController<Activity> login = tweetPrayerNight(main);

        logIn(login, "wrong");
        // A failed sign-in is reported through a dialog, so the test waits for a dialog to appear
        // rather than for the screen to finish.
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Failed", shadowOf(alert).getTitle().toString());
        // On failure the password field is cleared and the login screen stays open for another
        // try.
        assertEquals("", ((EditText) login.get().findViewById(R.id.password)).getText().toString());
        assertFalse(login.get().isFinishing());
    }
}
