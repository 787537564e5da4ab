/*
 * Robolectric tests of the Members sign-in screen, opened from the side menu or by navigating the
 * authenticator handler to a chosen login page served by AppHost. signIn fills the username and
 * password fields, taps the button and waits until either an alert dialog shows or an activity has
 * started, which covers refusals and acceptances alike. The tests then read the dialog, the
 * requests the server saw, the next started intent and the saved preferences.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Members screen (handler "authenticator"): the username and the hashed password go to the
 * sign-in service its page names, whose answer decides between the members' page, a refusal and a
 * refusal with a way to fix it; remember-me keeps the username (never the password) for the next
 * visit; its banner opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationFragmentTest {

    @Rule
    public AppHost host = new AppHost();

    /** Opens the Members screen from the side menu, as its users do. */
    private static FragmentHostActivity openMembers(MainActivity main) {
        AppHost.tapInMenu(main, "Members");
        return shown(AppHost.<FragmentHostActivity>follow().get());
    }

    /** Opens the Members screen of another login page, as the app navigates to one. */
    private FragmentHostActivity openMembers(MainActivity main, String page) {
        // The page path is appended to the served base, so each test can pick a login page whose
        // service answers differently.
        NavigationHandler.navigate("authenticator", host.base + page, main);
        return shown(AppHost.<FragmentHostActivity>follow().get());
    }

    private static FragmentHostActivity shown(FragmentHostActivity members) {
        // Waits until the button both exists and is shown, so the form is ready before the fields
        // are set.
        AppHost.runUntil(() -> members.findViewById(R.id.sign_in_button) != null && members.findViewById(R.id.sign_in_button).isShown());
        return members;
    }

    private static void signIn(FragmentHostActivity members, String username, String password) {
        ((TextView) members.findViewById(R.id.username)).setText(username);
        ((TextView) members.findViewById(R.id.password)).setText(password);
        members.findViewById(R.id.sign_in_button).performClick();
        // peekNextStartedActivity leaves the started intent queued, so a later follow or
        // getNextStartedActivity still finds it.
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void signInRefusedShowsTheFailure() throws Exception {
        FragmentHostActivity members = openMembers(AppHost.startApp());

        signIn(members, "ruth", "open sesame");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no failure shown", dialog);
        assertEquals(members.getString(R.string.authentication_failed), shadowOf(dialog).getMessage().toString());
        // The expected hash is the lowercase hex SHA-256 of the UTF-8 password: signum 1 keeps the
        // BigInteger positive and %064x pads it to 64 digits, so a digest whose first byte is
        // below 0x10 keeps its leading zero.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("open sesame".getBytes(StandardCharsets.UTF_8))));
        // The request URI must match exactly: username first, hashed password second, and no plain
        // password in the query.
        assertTrue(host.server.getRequests().toString(), host.server.getRequests().stream().anyMatch(request ->
                request.uri.equals("/members/signin.xml?username=ruth&hashedPassword=" + sha256)));
    }

    @Test
    public void theBannerOpensItsPage() {
        FragmentHostActivity members = openMembers(AppHost.startApp());

        assertTrue(members.findViewById(R.id.banner).isShown());
        members.findViewById(R.id.banner).performClick();

        // The intent the banner starts carries a parcelled NavigationHandler whose feed source is
        // the page.
        NavigationHandler page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(host.base + "/pages/visit.html", page.getFeedSource());
    }

    @Test
    public void acceptedSignInOpensTheMembersPage() {
        // This login page's service accepts, so signing in starts the members' page instead of
        // showing a dialog.
        FragmentHostActivity members = openMembers(AppHost.startApp(), "/members/staff-login.xml");

        signIn(members, "ruth", "open sesame");

        FragmentHostActivity page = AppHost.<FragmentHostActivity>follow().get();
        AppHost.runUntil(() -> AppHost.texts(page.getWindow().getDecorView()).contains("Greeters"));
        assertTrue(AppHost.texts(page.getWindow().getDecorView()).toString(), AppHost.texts(page.getWindow().getDecorView()).contains("Greeters"));
    }

    @Test
    public void refusalWithALinkOffersToFixItInTheBrowser() {
        FragmentHostActivity members = openMembers(AppHost.startApp(), "/members/renew-login.xml");

        signIn(members, "ruth", "open sesame");
        // The browser is registered only after the dialog is up, because the intent is resolved
        // when the button is tapped.
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal text is the app's failure string, a newline, then the reason the service
        // gave.
        assertEquals(members.getString(R.string.authentication_failed) + "\nYour membership needs renewing.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog is dismissed before the started browser intent is read.
        AppHost.runUntil(() -> !dialog.isShowing());
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(host.base + "/pages/visit.html", String.valueOf(browser.getData()));
    }

    @Test
    public void rememberMeKeepsTheUsernameButNotThePasswordUntilUnchecked() {
        MainActivity main = AppHost.startApp();
        FragmentHostActivity members = openMembers(main);
        // Remember me is checked before signing in, so the sign-in saves the username.
        members.findViewById(R.id.remember_me_checkbox).performClick();
        signIn(members, "ruth", "open sesame");

        FragmentHostActivity again = openMembers(main);
        CheckBox remember = (CheckBox) again.findViewById(R.id.remember_me_checkbox);
        assertTrue(remember.isChecked());
        assertEquals("ruth", ((TextView) again.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((TextView) again.findViewById(R.id.password)).getText().toString());
        // No saved preference, under any key, holds the plain password.
        assertFalse(TheChurchApp.getPreferences().getAll().containsValue("open sesame"));

        // Unchecking clears the username field at once, and the change persists: the next visit
        // opens unchecked with an empty field.
        remember.performClick();
        assertEquals("", ((TextView) again.findViewById(R.id.username)).getText().toString());
        FragmentHostActivity third = openMembers(main);
        assertFalse(((CheckBox) third.findViewById(R.id.remember_me_checkbox)).isChecked());
        assertEquals("", ((TextView) third.findViewById(R.id.username)).getText().toString());
    }
}
