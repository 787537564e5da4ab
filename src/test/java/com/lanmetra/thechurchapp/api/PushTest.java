/*
 * Robolectric tests that run the app through the AppHost rule and check both sides of push: the
 * token upload to the host's server, and delivered push messages. To deliver a message, a test
 * broadcasts it, lets the receiver start PushIntentService, and runs that service. It then reads
 * the notifications that were posted and taps the first one through its content intent.
 * GoogleCloudMessaging's token is static, so the token test sets it and resets it in a finally
 * block.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Push: the device token goes to the setup's push_token_url only where Play services is
 * installed, and a push message posts a notification whose tap opens the pushed screen, in the
 * running app or by starting it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * host.server records each request the app makes, and host.base is the URL prefix the pushed
     * actions point at.
     */
    @Rule
    public AppHost host = new AppHost();

    /**
     * Counts recorded requests by URI prefix, so any suiid matches but the token must match in
     * full: "token-7" matches "/push/token?token=token-7&suiid=…" but not "token=token-70&…",
     * because "&suiid=" must follow directly.
     */
    private long tokenSent(String token) {
        return host.server.getRequests().stream().filter(r -> r.uri.startsWith("/push/token?token=" + token + "&suiid=")).count();
    }

    /** A push message as the push service sends it, for the Events tab. */
    private Intent push(String message, String collapseKey) {
        // The actions extra holds a JSON array with one grouped handler for the events feed, and
        // that feed is what a tap opens; a null collapseKey is stored as a null extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.lanmetra.thechurchapp.creekroad")
                .putExtra("msg", message)
                .putExtra("collapse_key", collapseKey)
                .putExtra("actions", "[{\"handler\": \"grouped\", \"url\": \"" + host.base + "/feeds/events.json\"}]");
    }

    /** Delivers the push messages in turn (the receiver hands each to the service) and returns the texts of the notifications posted, sorted. */
    private List<String> deliver(int expected, Intent... messages) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PushIntentService> service = null;
        for (Intent message : messages) {
            app.sendBroadcast(message);
            // The broadcast reaches the receiver only once the main looper runs; the receiver then
            // starts the service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Fails if the receiver started anything other than PushIntentService.
            assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
            // The first message creates the service; later ones go to that same created service
            // through withIntent instead of building a new one.
            service = (service == null) ? Robolectric.buildService(PushIntentService.class, started).create() : service.withIntent(started);
            service.startCommand(0, 1);
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The count is a lower bound: runUntil stops waiting once at least expected notifications
        // exist, and every notification is read afterwards.
        AppHost.runUntil(() -> shadowOf(notifications).getAllNotifications().size() >= expected);
        List<String> texts = new ArrayList<>();
        // String.valueOf turns a missing content text into "null" rather than failing.
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            texts.add(String.valueOf(shadowOf(notification).getContentText()));
        // Sorting makes the result independent of the order the notifications were posted in.
        Collections.sort(texts);
        return texts;
    }

    private static void tapNotification() throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Taps the first posted notification by sending its PendingIntent; get(0) throws if
        // nothing was posted.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        // Idling runs whatever the pending intent dispatched to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDeviceTokenIsSentOnlyWhenPlayServicesIsThere() {
        com.google.android.gms.gcm.GoogleCloudMessaging.setToken("token-7");
        try {
            AppHost.startApp();
            // Without the Play services package installed, the first start uploads no token.
            assertEquals(0, tokenSent("token-7"));

            // A minimal package record is enough for the package manager to report
            // com.google.android.gms as installed.
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            playServices.applicationInfo = new ApplicationInfo();
            playServices.applicationInfo.packageName = playServices.packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
            AppHost.startApp();
            AppHost.runUntil(() -> tokenSent("token-7") == 1);
            // On failure, the message lists every recorded request.
            assertEquals(host.server.getRequests().toString(), 1, tokenSent("token-7"));

            // registered once, the stored token goes out again on the next start
            AppHost.startApp();
            AppHost.runUntil(() -> tokenSent("token-7") == 2);
            assertEquals(2, tokenSent("token-7"));
        } finally {
            // Clearing the static token keeps it from reaching later tests.
            com.google.android.gms.gcm.GoogleCloudMessaging.setToken(null);
        }
    }

    @Test
    public void aTappedPushOpensThePushedScreenInTheRunningApp() throws Exception {
        MainActivity main = AppHost.startApp();

        assertEquals(List.of("Easter service times are up"), deliver(1, push("Easter service times are up", null)));
        tapNotification();

        // Navigation index 2 is the tab the pushed events feed belongs to.
        assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aTappedPushStartsTheAppInTheBackgroundAtThePushedScreen() throws Exception {
        AppHost.startApp();
        // Pausing and stopping the main activity leaves the app in the background before the push
        // arrives.
        AppHost.mainController.pause().stop();

        deliver(1, push("Easter service times are up", null));
        tapNotification();

        // In the background, the tap starts SplashActivity; starting the app with that intent must
        // land on the pushed tab.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        MainActivity main = AppHost.startApp(start);
        assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aMessageRepeatingTheLastCollapseKeyIsNotNotifiedAgain() {
        // The second message repeats "easter" right after the first, so only two notifications are
        // expected: one for "easter" and one for "picnic".
        List<String> posted = deliver(2, push("Easter times", "easter"), push("Easter times again", "easter"), push("Picnic", "picnic"));

        assertEquals(List.of("Easter times", "Picnic"), posted);
    }
}
