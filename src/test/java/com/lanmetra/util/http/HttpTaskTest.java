package com.lanmetra.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The requests under every feed: an error status is an answer, handed on once with its status,
 * and shows the error screen, as does a server that gives no answer at all.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    @Rule
    public AppHost host = new AppHost();

    /** Opens a list screen on the feed as the app navigates to it and waits for the error screen. */
    private static View openFailing(MainActivity main, String url) {
        NavigationHandler.navigate("plain", url, main);
        // The list screen opens as a new activity, so the error is looked for there and not in
        // main.
        Activity screen = AppHost.follow().get();
        View content = screen.getWindow().getDecorView();
        // The error title comes only once the request has failed, so the test waits for it rather
        // than checking at once.
        AppHost.runUntil(() -> AppHost.texts(content).contains(screen.getString(R.string.error_default_title)));
        return content;
    }

    @Test
    public void aFeedTheServerLacksShowsTheErrorScreen() {
        MainActivity main = AppHost.startApp();

        View screen = openFailing(main, host.base + "/feeds/missing.json");

        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains(main.getString(R.string.error_default_title)));
        // Exactly one request: the error status is an answer and is handed on once.
        assertEquals(1, host.server.getRequests().stream().filter(request -> request.uri.equals("/feeds/missing.json")).count());
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheErrorScreen() {
        MainActivity main = AppHost.startApp();
        // The server is stopped after launch, so the app starts normally and only the feed request
        // finds nobody answering.
        host.server.stop();

        View screen = openFailing(main, host.base + "/feeds/events.json");

        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains(main.getString(R.string.error_default_title)));
    }
}
