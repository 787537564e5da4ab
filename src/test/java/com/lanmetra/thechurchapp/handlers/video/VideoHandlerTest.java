package com.lanmetra.thechurchapp.handlers.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Videos play in the device's video player: the home row's video (its title handed on, the play
 * reported to the callback_url), a live rtsp stream as it is, and without a player an error
 * instead of a play.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoHandlerTest {

    @Rule
    public AppHost host = new AppHost();

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeRowPlaysTheVideoInThePlayerAndTracksThePlay() {
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", "video/*");
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Welcome from Pastor Dan");

        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse(host.base + "/media/welcome.mp4"), play.getData());
        assertEquals("video/*", play.getType());
        assertEquals("Welcome from Pastor Dan", play.getStringExtra(Intent.EXTRA_TITLE));

        AppHost.runUntil(() -> host.server.getUploads().stream().anyMatch(u -> u.path.equals("/callback/play/track")));
        // Waits until the track report has been uploaded, then takes the body of the first one.
        String track = host.server.getUploads().stream().filter(u -> u.path.equals("/callback/play/track")).findFirst().get().body;
        // The report carries the item's sapid, video-welcome, and the format video. The body is
        // shown as the failure message.
        assertTrue(track, track.contains("\"sapid\":\"video-welcome\"") && track.contains("\"format\":\"video\""));
    }

    @Test
    public void rtspStreamGoesToThePlayerAsItIs() {
        AppHost.deviceHandles(Intent.ACTION_VIEW, "rtsp", "video/*");
        MainActivity main = AppHost.startApp();
        // The rtsp URL is passed as the feed source and reaches the player unchanged.
        NavigationHandler.navigate("rtsp", "rtsp://localhost:8554/live", main);

        Intent play = nextStarted();
        assertEquals(Uri.parse("rtsp://localhost:8554/live"), play.getData());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void withoutAPlayerTheRowShowsAnErrorAndNothingIsTracked() {
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Welcome from Pastor Dan");

        // No player was declared, so no activity start is recorded.
        assertNull(nextStarted());
        assertEquals(main.getString(R.string.error_content_is_unavailable), ShadowToast.getTextOfLatestToast());
        // The counter sits in an array because a lambda can capture only effectively final locals.
        // ++rounds[0] > 20 first holds on the 21st check, so runUntil runs 21 times before the
        // absence of uploads is asserted.
        int[] rounds = {0};
        AppHost.runUntil(() -> ++rounds[0] > 20);
        assertTrue(host.server.getUploads().stream().noneMatch(u -> u.path.startsWith("/callback/play")));
    }
}
