/*
 * Exercises AsyncDataUploader through the app: settings toggled on the Settings screen, an email
 * form, and direct upload and queueItem calls. Being offline is simulated by setting
 * ConnectivityManager's active network to null. An unreachable server is simulated by stopping the
 * rule's server, and a process end by AppHost.endProcess followed by a new start. Results are read
 * from the server's recorded uploads, the uploader's queue, toasts or an item's listener.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * The uploader's queue: what is sent while offline waits in the app's preferences, one entry a key
 * holding the latest change, until the next start sends it; an upload that cannot reach its
 * server is sent again until its retries run out, and one without retries tells its sender; a
 * change sent online drops the older queued one for good, and an upload refused again for want of
 * a sign-in counts as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncDataUploaderTest {

    @Rule
    public AppHost host = new AppHost();

    private static View screen(ActivityController<? extends Activity> activity) {
        return activity.get().getWindow().getDecorView();
    }

    private static void toggleSetting(MainActivity main, String title) {
        AppHost.tapInMenu(main, "Settings");
        ActivityController<Activity> settings = AppHost.follow();
        AppHost.runUntil(() -> AppHost.texts(screen(settings)).contains(title));
        AppHost.tap(screen(settings), title);
        // Taking the settings screen down through pause sends its changes, or queues them while
        // offline.
        settings.pause().stop().destroy();
    }

    private List<String> settingsSent() {
        // Keeps only the bodies sent to /account/notifications, in the order the server received
        // them.
        return host.server.getUploads().stream().filter(u -> u.path.equals("/account/notifications")).map(u -> u.body).collect(Collectors.toList());
    }

    @Test
    public void aLaterChangeMadeOfflineReplacesTheQueuedOne() throws Exception {
        MainActivity main = AppHost.startApp();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network is saved so it can be restored later; null makes the app see no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        toggleSetting(main, "Event Updates");
        toggleSetting(main, "Sunday Reminders");
        // Nothing reaches the server while offline.
        assertEquals(List.of(), settingsSent());

        AppHost.endProcess(); // the app's process ends; its next start has a network
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AppHost.startApp();

        AppHost.runUntil(() -> !settingsSent().isEmpty());
        // Both toggles arrive in one upload, so the two changes shared one queue entry, which was
        // sent on the next start.
        assertEquals(List.of("{\"settings\":[{\"sapid\":\"sunday-reminders\",\"value\":false,\"feature\":\"notifications_channel\"},"
                + "{\"sapid\":\"event-updates\",\"value\":true,\"feature\":\"notifications_channel\"}]}"), settingsSent());
    }

    @Test
    public void anUploadThatCannotReachItsServerTellsItsSender() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Settings");
        ActivityController<Activity> settings = AppHost.follow();
        AppHost.tap(screen(settings), "Email Address");
        ActivityController<Activity> form = AppHost.follow();

        host.server.stop();
        ((EditText) form.get().findViewById(R.id.editText0)).setText("dan@example.org");
        AppHost.tap(screen(form), "Submit");

        AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure is reported as a toast, and the form stays open and visible.
        assertEquals("Your email address could not be changed.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.get().isFinishing());
        assertTrue(form.get().findViewById(R.id.editText0).isShown());
    }

    private static AsyncDataUploader.UploadItem queued() {
        // Finds the queue entry whose key is NotificationSettings, or null once it has left the
        // queue.
        return AsyncDataUploader.getInstance().getQueue().stream().filter(item -> "NotificationSettings".equals(item.key)).findFirst().orElse(null);
    }

    @Test
    public void anUploadThatCannotReachItsServerIsRetriedUntilItsRetriesRunOut() throws Exception {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Settings");
        ActivityController<Activity> settings = AppHost.follow();
        AppHost.runUntil(() -> AppHost.texts(screen(settings)).contains("Event Updates"));
        // Stopping the server before the toggle makes the upload fail, so it stays queued.
        host.server.stop();
        AppHost.tap(screen(settings), "Event Updates");
        settings.pause(); // leaving the settings uploads them
        AppHost.runUntil(() -> queued() != null);

        // each later upload and each start sends the queue again
        for (int retriesLeft = 1; retriesLeft >= 0; retriesLeft--) {
            // Copied into a final local so the lambda below can read it.
            int expected = retriesLeft;
            // Each failed send costs one retry: after the first send 1 is left, and after the
            // second 0 is left.
            AsyncDataUploader.transmitQueuedItems();
            AppHost.runUntil(() -> queued() != null && queued().retriesLeft == expected);
            assertEquals(expected, queued().retriesLeft);
        }
        // With no retries left, this failure takes the item out of the queue.
        AsyncDataUploader.transmitQueuedItems();
        int[] ticks = { 0 };
        // There is no event to wait for, so this runs 20 passes of runUntil's loop to give the
        // drop time to happen.
        AppHost.runUntil(() -> ++ticks[0] > 20);
        assertNull(queued());

        // the server is back: the next start has nothing left to send
        host.server = new AppServer(new File("stubs/content"));
        // Uses the same port, so host.base reaches the new server.
        host.server.start(Integer.parseInt(host.base.substring(host.base.lastIndexOf(':') + 1)));
        AppHost.startApp();
        AppHost.runUntil(() -> ++ticks[0] > 40);
        // The dropped item is not sent on the next start.
        assertEquals(List.of(), settingsSent());
    }

    private List<String> positionsSent() {
        return host.server.getUploads().stream().filter(u -> u.path.equals("/callback/play/position")).map(u -> u.body).collect(Collectors.toList());
    }

    @Test
    public void anUploadSentOnlineDropsTheOlderQueuedOneForGood() throws Exception {
        AppHost.startApp();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Queued while offline; the later call passes the same third argument, play-1.
        AsyncDataUploader.upload(host.base + "/callback/play/position", "{\"segments\":[0]}", "play-1", 0);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        int[] ticks = { 0 };
        // The network is back; waits one pass so the second call comes a moment later.
        AppHost.runUntil(() -> ++ticks[0] > 1); // a moment later
        // Sent online with the same play-1, this call goes straight out.
        AsyncDataUploader.upload(host.base + "/callback/play/position", "{\"segments\":[0,1]}", "play-1", 0);
        AppHost.runUntil(() -> !positionsSent().isEmpty());

        AppHost.endProcess(); // the app's process ends before anything else is saved
        AppHost.startApp();
        AppHost.runUntil(() -> ++ticks[0] > 20);
        // Only the second body was ever sent, so the older queued entry did not come back on the
        // next start.
        assertEquals(List.of("{\"segments\":[0,1]}"), positionsSent());
    }

    @Test
    public void anUploadRefusedAgainForWantOfASignInTellsItsSender() throws Exception {
        // Launches the members' app and follows into it, so that its signing-in provider is set
        // up.
        MainActivity.launch("CRMEMBERS", AppHost.startApp(), 0); // the members' app, whose "members" provider signs in
        AppHost.follow();
        // An item for the "members" provider, sent to a path that answers 401.
        AsyncDataUploader.UploadItem item = new AsyncDataUploader.UploadItem(host.base + "/directory/people.json", "{}", "people", 0);
        item.providerId = "members";
        String[] told = { null };
        item.listener = new AsyncDataUploader.UploadItem.UploadListener() {
            public void onQueueItemComplete(AsyncDataUploader.UploadItem item, byte[] result) { told[0] = "sent"; }
            public void onQueueItemFailed(AsyncDataUploader.UploadItem item, byte[] result) { told[0] = "failed"; }
        };
        AsyncDataUploader.getInstance().queueItem(item);
        AsyncDataUploader.transmitQueuedItems(); // 401: kept to be sent again
        // After the first 401 the item is still in the queue.
        AppHost.runUntil(() -> AsyncDataUploader.getInstance().getQueue().contains(item));

        AsyncDataUploader.transmitQueuedItems(); // 401 again
        // The second 401 reports the item as failed to its listener.
        AppHost.runUntil(() -> told[0] != null);
        assertEquals("failed", told[0]);

        // the uploader stops waiting for the sign-in, as it does when the process ends
        Method unregister = AsyncDataUploader.class.getDeclaredMethod("unregisterAuthReceiver");
        // The method is private, so it must be made accessible before it can be invoked.
        unregister.setAccessible(true);
        unregister.invoke(AsyncDataUploader.getInstance());
    }
}
