/*
 * Robolectric tests of the audio download library, driven through the detail screen,
 * NowPlayingActivity's downloads grid and AudioLibrary directly. Before and after each test,
 * AudioPlayerTest's reset clears the player and library state that lives as long as the process.
 * Failed downloads are made by pointing tracks at files the host does not serve. The helpers find
 * a grid cell by the track object set as its tag, and a menu button by its item id. They also send
 * raw touch events and read which drawable resource a view's background was created from.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.PlayerState;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Downloads: the media detail's download button saves the track (through Downloader) into the
 * library, its icon follows the download, and it then opens the downloads grid, which plays the
 * track from its file and where a long press starts the edit mode whose delete drops the track and
 * its file and stops it; the grid keeps up with tracks added during a touch; a download the server
 * refuses is marked failed; at start-up downloads whose file is gone are dropped and unfinished ones
 * resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {

    @Rule
    public AppHost host = new AppHost();

    @Before
    @After
    public void freshProcess() throws Exception {
        // Runs both before and after, so state left by one test cannot reach the next.
        new AudioPlayerTest().freshProcess();
    }

    @Test
    public void mediaDetailDownloadsTheTrackAndTheGridDeletesIt() throws Exception {
        AudioPlayerTest.serveAudio(host, 60000);
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Latest Message");
        ActivityController<FragmentHostActivity> detail = AppHost.follow();
        View download = detail.get().findViewById(R.id.detail_play_audio_button_action_cap);
        // Icons are compared by the drawable resource each background was created from.
        assertEquals(R.drawable.icon_button_download, downloadIcon(detail));

        download.performClick();
        assertEquals(R.drawable.icon_button_downloading_mediadetail, downloadIcon(detail));
        // The download finishes off the main thread, so the test waits until the library holds one
        // complete track.
        AppHost.runUntil(() -> AudioLibrary.getAudioTracks().size() == 1 && AudioLibrary.getAudioTracks().get(0).isDownloadComplete());
        AudioTrack track = AudioLibrary.getAudioTracks().get(0);
        assertEquals("Walking in the Light", track.title);
        // The saved file must match the stub audio byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/media/sample-audio.wav")), Files.readAllBytes(Paths.get(track.localFile)));
        assertEquals(R.drawable.icon_button_downloaded_mediadetail, downloadIcon(detail));

        // Clicking again on a track that is already downloaded opens NowPlayingActivity instead of
        // downloading.
        download.performClick();
        ActivityController<NowPlayingActivity> nowPlaying = AppHost.follow();
        View grid = nowPlaying.get().findViewById(R.id.nowplaying_downloads_container);
        AppHost.runUntil(() -> grid.isShown() && AppHost.texts(grid).contains("Walking in the Light"));
        assertTrue(AppHost.texts(grid).toString(), AppHost.texts(grid).contains("Walking in the Light"));

        // Registers a 60000 ms duration and a 100 ms preparation delay for the local file, so
        // ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.localFile), new ShadowMediaPlayer.MediaInfo(60000, 100));
        viewOf(grid, track).performClick();
        AppHost.runUntil(() -> AudioPlayer.getInstance().isPlaying());
        assertTrue(AudioPlayer.getInstance().isPlaying() && track.played);

        // The long press starts the edit mode, which shows the delete menu item.
        viewOf(grid, track).performLongClick();
        menuItemView(nowPlaying.get().getWindow().getDecorView(), R.id.menuitem_delete).performClick();
        assertTrue(AudioLibrary.getAudioTracks().isEmpty());
        // A cleared localFile is checked as new File(""), which never exists.
        assertFalse(new File(track.localFile == null ? "" : track.localFile).exists());
        assertEquals("Deleted \"Walking in the Light\"", ShadowToast.getTextOfLatestToast());
        // Deleting the track that is playing stops the player.
        assertEquals(PlayerState.Stopped, AudioPlayer.getInstance().getPlayerState());
    }

    @Test
    public void refusedDownloadIsMarkedFailedInTheGrid() throws Exception {
        AppHost.startApp();
        AudioTrack track = new AudioTrack();
        track.title = "Missing Sermon";
        track.setAudioUrl(new URL(host.base + "/media/missing.wav"));
        // The host has no missing.wav, so the download ends in DOWNLOAD_FAILED.
        AudioLibrary.downloadTrack(track, null);
        AppHost.runUntil(() -> track.downloadState == AudioTrack.DownloadState.DOWNLOAD_FAILED);
        assertEquals(AudioTrack.DownloadState.DOWNLOAD_FAILED, track.downloadState);

        ActivityController<NowPlayingActivity> nowPlaying = openDownloads();
        View grid = nowPlaying.get().findViewById(R.id.nowplaying_downloads_container);
        AppHost.runUntil(() -> AppHost.texts(grid).contains("Download failed"));
        assertTrue(AppHost.texts(grid).toString(), AppHost.texts(grid).containsAll(java.util.List.of("Missing Sermon", "Download failed")));
    }

    @Test
    public void downloadsGridKeepsUpWithTracksAddedDuringATouch() throws Exception {
        AppHost.startApp();
        for (String title : List.of("One", "Two", "Three"))
            failedDownload(title);
        ActivityController<NowPlayingActivity> nowPlaying = openDownloads();
        View grid = nowPlaying.get().findViewById(R.id.nowplaying_downloads_container);
        AppHost.runUntil(() -> AppHost.texts(grid).contains("Three"));
        // The first track in the library is "One", the first one added.
        AudioTrack one = AudioLibrary.getAudioTracks().get(0);

        // a touch on "One" that ends in a cancel (the grid took it to scroll)
        touch(viewOf(grid, one), MotionEvent.ACTION_DOWN);
        // The cancel ends the touch without a click; "Four" must still show right after it.
        touch(viewOf(grid, one), MotionEvent.ACTION_CANCEL);
        failedDownload("Four");
        assertTrue(AppHost.texts(grid).toString(), AppHost.texts(grid).contains("Four"));

        // "Eight" comes while "One" is held down to select it; the grid scrolls down to it, then "One" is deleted
        for (String title : List.of("Five", "Six", "Seven"))
            failedDownload(title);
        View held = viewOf(grid, one);
        // The view is held down without an up event until the delete item appears, which marks the
        // edit mode as started.
        touch(held, MotionEvent.ACTION_DOWN);
        View decor = nowPlaying.get().getWindow().getDecorView();
        AppHost.runUntil(() -> menuItemView(decor, R.id.menuitem_delete) != null);
        failedDownload("Eight");
        ListView list = AppHost.viewOf(grid, ListView.class);
        // Scrolling by one list height brings the newly added "Eight" row into view.
        list.scrollListBy(list.getHeight());
        assertTrue(AppHost.texts(grid).toString(), AppHost.texts(grid).contains("Eight"));
        touch(held, MotionEvent.ACTION_UP);
        menuItemView(decor, R.id.menuitem_delete).performClick();
        assertEquals("Deleted \"One\"", ShadowToast.getTextOfLatestToast());
        // Eight tracks were added and "One" was deleted, which leaves 7.
        assertEquals(7, AudioLibrary.getAudioTracks().size());
    }

    @Test
    public void startUpDropsLostDownloadsAndResumesUnfinishedOnes() {
        String audio = host.base + "/media/sample-audio.wav";
        // Stored before start-up. "Lost" claims to be complete, but its file is not there, while
        // "Unfinished" is still in progress. commit writes synchronously, so start-up reads both
        // entries.
        RuntimeEnvironment.getApplication().getSharedPreferences("AudioLibrary", Context.MODE_PRIVATE).edit().putString("tracks",
                "[{\"title\":\"Lost\",\"url\":\"" + audio + "\",\"sapid\":\"lost\",\"downloadState\":\"DOWNLOAD_COMPLETE\",\"localFile\":\"/nowhere/lost.wav\"},"
                + "{\"title\":\"Unfinished\",\"url\":\"" + audio + "\",\"sapid\":\"unfinished\",\"downloadState\":\"DOWNLOAD_IN_PROGRESS\"}]").commit();
        AppHost.startApp();
        // Start-up must drop "Lost" and resume "Unfinished" until it completes, which leaves
        // exactly one track.
        AppHost.runUntil(() -> AudioLibrary.getAudioTracks().size() == 1 && AudioLibrary.getAudioTracks().get(0).isDownloadComplete());

        assertEquals(1, AudioLibrary.getAudioTracks().size());
        AudioTrack track = AudioLibrary.getAudioTracks().get(0);
        assertEquals("Unfinished", track.title);
        assertTrue(track.isDownloadComplete() && new File(track.localFile).exists());
    }

    /** Opens the downloads grid as the audio handler navigates to it. */
    private static ActivityController<NowPlayingActivity> openDownloads() {
        AudioHandler downloads = AudioHandler.createHandlerForLoadedAudio();
        // Setting navigateToDownloads makes navigate open the downloads grid rather than the
        // player.
        downloads.navigateToDownloads = true;
        downloads.navigate(RuntimeEnvironment.getApplication());
        return AppHost.follow();
    }

    /** A track whose download the server refuses, added to the library. */
    private void failedDownload(String title) throws Exception {
        AudioTrack track = new AudioTrack();
        track.title = title;
        // Each title gets its own missing file, for example "/media/missing-Four.wav", so every
        // track is a separate failed download.
        track.setAudioUrl(new URL(host.base + "/media/missing-" + title + ".wav"));
        AudioLibrary.downloadTrack(track, null);
        AppHost.runUntil(() -> track.downloadState == AudioTrack.DownloadState.DOWNLOAD_FAILED);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, the touch is at (1, 1), and no meta keys are set.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static int downloadIcon(ActivityController<FragmentHostActivity> detail) {
        View icon = detail.get().findViewById(R.id.detail_play_audio_icon_download);
        return shadowOf(icon.getBackground()).getCreatedFromResId();
    }

    /**
     * A depth-first search that compares tags by identity, so it finds the cell for that exact
     * track object. It returns the first match, or null when no view carries the tag.
     */
    private static View viewOf(View view, Object tag) {
        if (view.getTag() == tag)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewOf(((ViewGroup) view).getChildAt(i), tag);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A depth-first search for an ActionMenuItemView with the given item id. It returns null while
     * the menu is not shown, which is what the runUntil in the touch test polls for.
     */
    private static View menuItemView(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuItemView(((ViewGroup) view).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }
}
