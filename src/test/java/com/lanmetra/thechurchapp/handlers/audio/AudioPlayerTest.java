/*
 * Robolectric tests that start sermon playback from a subtab, a home row, a handler name or a
 * media detail, then check the AudioPlayer singleton, the now playing screen and the uploads the
 * AppHost server records. Each test registers fake media info for the served audio URL, starts the
 * app, triggers playback and polls with AppHost.runUntil, since preparing and playing happen
 * asynchronously. Before and after every test, reflection resets the player's singleton and the
 * static lists of AudioPlayer and AudioLibrary, so no player, track list or listener carries over
 * to another test.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TabHost;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.PlayerState;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playing the sermons: the Listen subtab, the home row and a media detail's listen button play
 * through AudioPlayer on the now playing screen, which pauses, resumes, goes on to the next track,
 * shares the message and is opened again by the now playing button; a handler name picks the start
 * track; each play is reported to the setup's callback_url.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Supplies the base URL the fixtures are served from and the server whose recorded uploads the
     * play-tracking test reads.
     */
    @Rule
    public AppHost host = new AppHost();

    /** The player and the downloads live as long as the process; each test runs as a new one. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // The lists are cleared in place rather than replaced, so any other reference to them sees
        // the same, now empty, list; running after the test as well leaves nothing for whatever
        // runs next.
        setStatic(AudioPlayer.class, "instance", null);
        ((List<?>) getStatic(AudioPlayer.class, "listeners")).clear();
        ((List<?>) getStatic(AudioLibrary.class, "tracks")).clear();
        ((List<?>) getStatic(AudioLibrary.class, "listeners")).clear();
        setStatic(AudioLibrary.class, "loaded", false);
        setStatic(AudioLibrary.class, "downloadsChecked", false);
    }

    /**
     * Reads a private static field by name; get(null) works only because the field is static, and
     * a renamed field fails the test with NoSuchFieldException.
     */
    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The served sermon audio plays for the given milliseconds. */
    static void serveAudio(AppHost host, int duration) {
        // ShadowMediaPlayer looks media info up by data source, so this URL must exactly equal the
        // one the player is given; the 100 is the preparation delay in milliseconds before the
        // shadow reports the player prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.base + "/media/sample-audio.wav"),
                new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    private static AudioPlayer player() {
        return AudioPlayer.getInstance();
    }

    @Test
    public void listenSubtabPlaysThePlaylistAndPausesAndResumes() {
        // A minute long, so the track cannot finish while the test clicks through it.
        serveAudio(host, 60000);
        MainActivity main = AppHost.startApp();
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        AppHost.runUntil(() -> AppHost.texts(main.findViewById(R.id.viewPager)).contains("Listen"));
        // Robolectric's TabHost stands the tab indicators outside the TabWidget, where no tap
        // reaches them; a tap on one sets the current tab.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Only choosing the subtab, with no tap on a track, is expected to start the playlist.
        AppHost.runUntil(() -> player().isPlaying());

        assertEquals("Walking in the Light", player().getCurrentAudioTrack().title);
        View screen = main.findViewById(R.id.nowplaying_player);
        assertTrue(AppHost.texts(screen).containsAll(List.of("Walking in the Light", "Pastor Dan Mercer")));

        // The same button toggles: the first click pauses and the second resumes to Started, and
        // both states are asserted at once with no wait, so each toggle must take effect within
        // the click.
        screen.findViewById(R.id.nowplaying_playpause).performClick();
        assertEquals(PlayerState.Paused, player().getPlayerState());
        screen.findViewById(R.id.nowplaying_playpause).performClick();
        assertEquals(PlayerState.Started, player().getPlayerState());
    }

    @Test
    public void homeRowPlaysOnTheNowPlayingScreenAndTracksThePlay() {
        serveAudio(host, 60000);
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Listen to the Latest Sermons");
        ActivityController<NowPlayingActivity> nowPlaying = AppHost.follow();
        // Position reports reach the server separately from the start of playback, so the wait
        // covers both before any upload is read.
        AppHost.runUntil(() -> player().isPlaying() && uploads("/callback/play/position").size() > 0);
        assertTrue(AppHost.texts(nowPlaying.get().findViewById(R.id.nowplaying_player)).contains("Walking in the Light"));

        player().pausePlayback();
        // Waits for at least two events, the play and then the pause, before their order is
        // checked.
        AppHost.runUntil(() -> uploads("/callback/play/event").size() >= 2);

        String play = uploads("/callback/play/track").get(0);
        assertTrue(play, play.contains("\"sapid\":\"sermon-2025-05-04\"") && play.contains("\"format\":\"audio\""));
        List<String> events = uploads("/callback/play/event");
        assertTrue(events.toString(), events.get(0).contains("\"event\":\"play\"") && events.get(1).contains("\"event\":\"pause\""));
        // The first position report must carry a segment log holding only segment 0.
        assertTrue(uploads("/callback/play/position").get(0).contains("\"segmentLog\":[0]"));
    }

    @Test
    public void finishedTrackHandsOnToTheNextAndTheLastOneStops() {
        // Two seconds, so each track completes within runUntil and the hand-on to the next track
        // can be seen.
        serveAudio(host, 2000);
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Listen to the Latest Sermons");
        ActivityController<NowPlayingActivity> nowPlaying = AppHost.follow();
        // The playlist has two tracks here; the wait ends once the first has finished and the
        // second, which is the last, is playing, so the next button is disabled.
        AppHost.runUntil(() -> player().isPlaying() && "Love One Another".equals(player().getCurrentAudioTrack().title));
        assertEquals("Love One Another", player().getCurrentAudioTrack().title);
        assertFalse(nowPlaying.get().findViewById(R.id.nowplaying_next).isEnabled());

        // After the last track completes, the player stays on it rather than wrapping back to the
        // first.
        AppHost.runUntil(() -> player().getPlayerState() == PlayerState.Completed);
        assertEquals(PlayerState.Completed, player().getPlayerState());
        assertEquals("Love One Another", player().getCurrentAudioTrack().title);
    }

    @Test
    public void nowPlayingButtonReopensTheCurrentTrack() {
        serveAudio(host, 60000);
        MainActivity main = AppHost.startApp();
        RoboMenu menu = new RoboMenu();
        main.onPrepareOptionsMenu(menu);
        assertEquals(null, menu.findItem(R.id.nowPlayingButton));

        AppHost.tap(main.findViewById(R.id.viewPager), "Listen to the Latest Sermons");
        AppHost.follow();
        AppHost.runUntil(() -> player().isPlaying());
        // The same menu is prepared again once playback runs, and now the item is present.
        main.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.nowPlayingButton));

        shadowOf(main).clickMenuItem(R.id.nowPlayingButton);
        ActivityController<NowPlayingActivity> nowPlaying = AppHost.follow();
        assertTrue(AppHost.texts(nowPlaying.get().findViewById(R.id.nowplaying_player)).contains("Walking in the Light"));
        assertTrue(player().isPlaying());
    }

    @Test
    public void handlerNameChoosesTheStartTrack() {
        serveAudio(host, 60000);
        MainActivity main = AppHost.startApp();
        // The number after the handler name is a zero-based start index: 1 picks the second of the
        // two tracks, the one after Walking in the Light.
        NavigationHandler.navigate("audio 1", host.base + "/feeds/audio.xml", main);
        AppHost.follow();
        AppHost.runUntil(() -> player().isPlaying());

        assertEquals("Love One Another", player().getCurrentAudioTrack().title);
    }

    @Test
    public void mediaDetailListenPlaysTheMessageWithItsShareMenu() {
        serveAudio(host, 60000);
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("mediaDetail", host.base + "/media/mount.json", main);
        FragmentHostActivity detail = AppHost.<FragmentHostActivity>follow().get();
        // The button is waited for rather than looked up at once, because the detail fills in
        // after its JSON arrives.
        AppHost.runUntil(() -> detail.findViewById(R.id.detail_play_audio_button_action_main) != null);
        // Not downloadable, so the listen button has no download part.
        assertNull(detail.findViewById(R.id.detail_play_audio_button_action_cap));

        detail.findViewById(R.id.detail_play_audio_button_action_main).performClick();
        NowPlayingActivity nowPlaying = AppHost.<NowPlayingActivity>follow().get();
        AppHost.runUntil(() -> player().isPlaying());
        // The played title comes from the detail's own message, not from the audio playlist.
        assertEquals("Salt and Light", player().getCurrentAudioTrack().title);
        Toolbar toolbar = nowPlaying.findViewById(R.id.nowplaying_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.menuitem_share));
    }

    /**
     * Returns the bodies of recorded uploads whose path matches exactly, in recorded order; the
     * list is empty when none match, so callers wait for a count before calling get.
     */
    private List<String> uploads(String path) {
        return host.server.getUploads().stream().filter(u -> u.path.equals(path)).map(u -> u.body).collect(Collectors.toList());
    }
}
