/*
 * Checks the settings screens against the AppHost server. Most tests open Settings from the app's
 * menu and wait for its rows, act on a row by its text, then pause the screen, which is when
 * changed values are uploaded. awaitUpload then finds the request by method and path. The bodies
 * compared are JSON settings arrays of sapid, value and feature. SettingStates is also checked
 * directly on a parsed SettingsHandler, and the account rows lead to forms or to sign-out.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * The settings screen: its feed's title, its rows, a toggle sent to the setup's settings_url when the screen is
 * left, the master switch, a string setting, and the account rows (change email or password, sign
 * out).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public AppHost host = new AppHost();

    private ActivityController<Activity> openSettings() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Settings");
        ActivityController<Activity> settings = AppHost.follow();
        // Event Updates is one of the feed's rows, so its text shows the rows have loaded.
        AppHost.runUntil(() -> AppHost.texts(screen(settings)).contains("Event Updates"));
        return settings;
    }

    private static View screen(ActivityController<? extends Activity> activity) {
        return activity.get().getWindow().getDecorView();
    }

    private AppServer.Upload awaitUpload(String method, String path) {
        // Matches on method and path together. The search after it returns the first such upload,
        // and on failure the message lists every upload.
        AppHost.runUntil(() -> host.server.getUploads().stream().anyMatch(u -> u.method.equals(method) && u.path.equals(path)));
        return host.server.getUploads().stream().filter(u -> u.method.equals(method) && u.path.equals(path)).findFirst()
                .orElseThrow(() -> new AssertionError(method + " " + path + " not in " + host.server.getUploads()));
    }

    @Test
    public void theScreenShowsItsFeedsTitle() {
        ActivityController<Activity> settings = openSettings();
        assertEquals("Settings", String.valueOf(((Toolbar) settings.get().findViewById(R.id.toolbar)).getTitle()));
    }

    @Test
    public void aToggledSettingIsSentToTheSettingsUrlOnLeaving() {
        ActivityController<Activity> settings = openSettings();
        List<String> rows = AppHost.texts(settings.get().findViewById(android.R.id.list));
        // The master switch comes first, showing On, then each channel with its description, then
        // the Account group.
        assertEquals(List.of("On", "Notifications", "Sunday Reminders", "A note on Saturday evening about Sunday's services",
                "Event Updates", "Changes to events you are signed up for", "Account", "Email Address"), rows.subList(0, 8));

        AppHost.tap(screen(settings), "Event Updates");
        // The toggle is only sent once the screen is left, so the pause comes before any check.
        settings.pause();

        AppServer.Upload sent = awaitUpload("POST", "/account/notifications");
        // Only the tapped channel is sent, and its value is true after one tap.
        assertEquals("{\"settings\":[{\"sapid\":\"event-updates\",\"value\":true,\"feature\":\"notifications_channel\"}]}", sent.body);
    }

    @Test
    public void theMasterSwitchTurnsEveryChannelOff() {
        ActivityController<Activity> settings = openSettings();

        // Tapping the master switch row flips its label from On to Off.
        AppHost.tap(screen(settings), "On");
        AppHost.runUntil(() -> AppHost.texts(screen(settings)).contains("Off"));
        settings.pause();

        AppServer.Upload sent = awaitUpload("POST", "/account/notifications");
        // Turning the master switch off sends every channel as false, in row order.
        assertEquals("{\"settings\":[{\"sapid\":\"sunday-reminders\",\"value\":false,\"feature\":\"notifications_channel\"},"
                + "{\"sapid\":\"event-updates\",\"value\":false,\"feature\":\"notifications_channel\"}]}", sent.body);
        // The switch's state is also read app-wide through this static method.
        assertFalse(SettingsHandler.notificationsEnabled());
    }

    @Test
    public void aStringSettingIsPutToTheFeedsUpdateUrl() {
        MainActivity main = AppHost.startApp();
        // The profile feed is a settings screen whose values go by PUT to /account/profile, not by
        // POST to the notifications URL.
        NavigationHandler.navigate("settings", host.base + "/feeds/profile.json", main);
        ActivityController<Activity> profile = AppHost.follow();
        // The text field appears only once the feed has loaded.
        AppHost.runUntil(() -> AppHost.viewOf(screen(profile), EditText.class) != null);

        AppHost.viewOf(screen(profile), EditText.class).setText("Dan");
        profile.pause();

        AppServer.Upload sent = awaitUpload("PUT", "/account/profile");
        // A string setting carries feature none and the typed text as its value.
        assertEquals("{\"settings\":[{\"sapid\":\"display_name\",\"value\":\"Dan\",\"feature\":\"none\"}]}", sent.body);
    }

    @Test
    public void eachSettingOfARowIsSentByItsOwnSapId() {
        AppHost.startApp();
        // Parsed without a screen; tableRows then holds the rows that SettingStates reads.
        SettingsHandler names = new SettingsHandler();
        // The first row has one setting with no sapid and one with display_name. The second row
        // has a choice setting, sapid title, with no value, and a surname string.
        names.parseJson("{\"items\":[{\"settings\":[{\"type\":\"string\",\"feature\":\"none\",\"value\":\"Danny\"},"
                + "{\"type\":\"string\",\"feature\":\"none\",\"sapid\":\"display_name\",\"value\":\"Dan\"}]},"
                + "{\"settings\":[{\"type\":\"choice\",\"sapid\":\"title\"},{\"type\":\"string\",\"feature\":\"none\",\"sapid\":\"surname\",\"value\":\"Smith\"}]}]}");

        // Only display_name and surname appear: the setting with no sapid and the choice setting
        // are both left out.
        assertEquals("{\"settings\":[{\"sapid\":\"display_name\",\"value\":\"Dan\",\"feature\":\"none\"},"
                + "{\"sapid\":\"surname\",\"value\":\"Smith\",\"feature\":\"none\"}]}", new SettingStates(names.tableRows).toJson());
    }

    @Test
    public void changingTheEmailPutsItToTheAccount() {
        ActivityController<Activity> settings = openSettings();
        AppHost.tap(screen(settings), "Email Address");
        ActivityController<Activity> form = AppHost.follow();

        ((EditText) form.get().findViewById(R.id.editText0)).setText("dan@example.org");
        // Submit sends the new address typed into editText0.
        AppHost.tap(screen(form), "Submit");

        AppServer.Upload sent = awaitUpload("PUT", "/account/settings");
        // The body is checked piece by piece, so other fields and their order do not matter.
        assertTrue(sent.body, sent.body.contains("\"sapid\":\"app_user_email\""));
        assertTrue(sent.body, sent.body.contains("\"value\":\"dan@example.org\""));
        // The form closes after the server answers, and then the toast confirms the change.
        AppHost.runUntil(() -> form.get().isFinishing());
        assertEquals("A verification email has been sent to your new address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingThePasswordNeedsBothFields() {
        ActivityController<Activity> settings = openSettings();
        AppHost.tap(screen(settings), "Password");
        ActivityController<Activity> form = AppHost.follow();

        ((EditText) form.get().findViewById(R.id.editText1)).setText("new-secret");
        // This first Submit, with only the new password filled, must send nothing.
        AppHost.tap(screen(form), "Submit");
        ((EditText) form.get().findViewById(R.id.editText0)).setText("old-secret");
        AppHost.tap(screen(form), "Submit");

        AppServer.Upload sent = awaitUpload("PUT", "/account/settings");
        // Exactly one PUT shows that the half-filled form was refused.
        assertEquals(1, host.server.getUploads().stream().filter(u -> u.method.equals("PUT")).count());
        // The value is a two-item array: the old password first, then the new one.
        assertTrue(sent.body, sent.body.contains("\"value\":[\"old-secret\",\"new-secret\"]"));
        AppHost.runUntil(() -> form.get().isFinishing());
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingOutForgetsTheMemberAndGoesHome() {
        ActivityController<Activity> settings = openSettings();
        // The token is set after the screen opens, so sign-out has a member to forget.
        AppInstance.getCurrent().getAppUserHandler().setSapToken("member-token");

        AppHost.tap(screen(settings), "Sign Out");

        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The token is null once the home activity has been started.
        assertNull(AppInstance.getCurrent().getAppUserHandler().getSapToken());
    }
}
