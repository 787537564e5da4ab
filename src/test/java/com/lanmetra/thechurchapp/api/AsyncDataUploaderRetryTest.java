package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.AppServer;

/**
 * Retries of the upload queue: an upload that cannot reach the server is kept (in the
 * preferences, for the next run) and sent again by the next transmission, the app's next start
 * among them, until its retries run out.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncDataUploaderRetryTest {

    @Rule
    public AppHost host = new AppHost();

    private ActivityController<Activity> openSettings() {
        AppHost.tapInMenu(AppHost.startApp(), "Settings");
        ActivityController<Activity> settings = AppHost.follow();
        AppHost.runUntil(() -> AppHost.texts(screen(settings)).contains("Event Updates"));
        return settings;
    }

    private static View screen(ActivityController<Activity> activity) {
        return activity.get().getWindow().getDecorView();
    }

    /** The server stops answering while the device stays online. */
    private void serverDown() {
        host.server.stop();
    }

    private void serverBack() throws IOException {
        host.server = new AppServer(new File("stubs/content"));
        host.server.start(Integer.parseInt(host.base.substring(host.base.lastIndexOf(':') + 1)));
    }

    private static AsyncDataUploader.UploadItem queued() {
        return AsyncDataUploader.getInstance().getQueue().stream().filter(item -> "NotificationSettings".equals(item.key)).findFirst().orElse(null);
    }

    /** Turns Event Updates on and leaves the settings, which uploads them, while the server is down. */
    private void changeSettingsWhileTheServerIsDown() {
        ActivityController<Activity> settings = openSettings();
        serverDown();
        AppHost.tap(screen(settings), "Event Updates");
        settings.pause();
        AppHost.runUntil(() -> queued() != null);
    }

    private boolean settingsSent() {
        return host.server.getUploads().stream().anyMatch(upload -> upload.path.equals("/account/notifications"));
    }

    @Test
    public void aFailedUploadIsKeptAndSentOnTheNextStart() throws IOException {
        changeSettingsWhileTheServerIsDown();

        assertEquals(2, queued().retriesLeft);
        assertTrue(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("event-updates"));

        serverBack();
        AppHost.startApp();
        AppHost.runUntil(this::settingsSent);

        assertTrue(host.server.getUploads().toString(), settingsSent());
        assertTrue(host.server.getUploads().stream().filter(upload -> upload.path.equals("/account/notifications")).findFirst().get()
                .body.contains("{\"sapid\":\"event-updates\",\"value\":true"));
        assertNull(queued());
    }

    @Test
    public void anUploadIsDroppedWhenItsRetriesRunOut() throws IOException {
        changeSettingsWhileTheServerIsDown();

        // each later upload and each start sends the queue again
        for (int retriesLeft = 1; retriesLeft >= 0; retriesLeft--) {
            int expected = retriesLeft;
            AsyncDataUploader.transmitQueuedItems();
            AppHost.runUntil(() -> queued() != null && queued().retriesLeft == expected);
            assertEquals(expected, queued().retriesLeft);
        }
        AsyncDataUploader.transmitQueuedItems();
        int[] ticks = { 0 };
        AppHost.runUntil(() -> ++ticks[0] > 20);
        assertNull(queued());

        serverBack();
        AppHost.startApp();
        AppHost.runUntil(() -> ++ticks[0] > 40);
        assertFalse(host.server.getUploads().toString(), settingsSent());
    }
}
