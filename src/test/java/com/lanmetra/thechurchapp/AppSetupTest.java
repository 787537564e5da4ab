/*
 * Drives the app's start under Robolectric against the served stub content. Before each start, the
 * thechurchapp.api.base system property points the setup call at a named set of setup responses. A
 * successful start is checked through the action bar's tab titles and the first tab's texts. A
 * failing start is checked through the FragmentHostActivity that MainActivity starts as it
 * finishes. One test stops and restarts the rule's server so that a feed request fails once, then
 * checks what the retry sent.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.http.HttpRequest;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

/**
 * The app's start: the app key resolved against the setup server (api, then api1, api2), the
 * structure read as JSON or XML, and the error screen when the setup or the structure fails; a
 * feed that fails is asked again as it was first asked.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSetupTest {

    @Rule
    public AppHost host = new AppHost();

    /** Points the setup call at stubs/content/setups/<name>/<host>/apps/... */
    private void useSetups(String name) {
        // The %s stays in the pattern for the host part, which fills the <host> folder named
        // above; "fallback" gives host.base/setups/fallback/<host>.
        System.setProperty("thechurchapp.api.base", host.base + "/setups/" + name + "/%s");
    }

    /**
     * Reads the titles from tab 0 upward, so the list's order is the tab order.
     */
    private static List<String> tabs(MainActivity main) {
        ActionBar actionBar = main.getSupportActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            tabs.add(String.valueOf(actionBar.getTabAt(i).getText()));
        }
        return tabs;
    }

    /** Starts the app from the launcher and returns the screen MainActivity hands on to when it gives up. */
    private static FragmentHostActivity startAppUntilError(Intent launch) {
        // SplashActivity is set up only to get the intent it starts, which is then used to build
        // MainActivity, as the launcher path runs.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // MainActivity finishes when the setup or the structure fails, so waiting on isFinishing
        // lets the background loading end before the started intent is read.
        AppHost.runUntil(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails if any screen other than the error screen was started.
        assertEquals(FragmentHostActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FragmentHostActivity.class, next).setup().get();
    }

    @Test
    public void aFailingFirstHostFallsBackToTheNext() {
        useSetups("fallback");

        MainActivity main = AppHost.startApp();

        assertEquals(List.of("Home", "Sermons", "Events", "Bible", "More"), tabs(main));
        assertTrue(AppHost.texts(main.findViewById(R.id.viewPager)).contains("Plan Your Visit"));
    }

    @Test
    public void noHostAnsweringEndsOnTheErrorScreenWhoseRetryStartsTheApp() {
        useSetups("nowhere");
        // A plain ACTION_MAIN intent, like the one the launcher sends.
        FragmentHostActivity error = startAppUntilError(new Intent(Intent.ACTION_MAIN));
        List<String> texts = AppHost.texts(error.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Unable to Load", "This content is unavailable right now.")));

        // the server is back: the retry starts over from the splash screen, trying every host again
        System.setProperty("thechurchapp.api.base", host.base + "/%s");
        error.findViewById(R.id.button).performClick();
        Intent retry = shadowOf(error).getNextStartedActivity();
        // The retry goes back through SplashActivity rather than straight to MainActivity, so the
        // whole start repeats, host order included.
        assertEquals(SplashActivity.class.getName(), retry.getComponent().getClassName());
        MainActivity main = AppHost.startApp(retry);
        assertEquals(List.of("Home", "Sermons", "Events", "Bible", "More"), tabs(main));
    }

    @Test
    public void aSetupWithoutStructureUrlEndsOnTheErrorScreen() {
        useSetups("nostructure");
        FragmentHostActivity error = startAppUntilError(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppHost.texts(error.getWindow().getDecorView()).contains("Unable to Load"));
    }

    @Test
    public void aStructureThatFailsToLoadEndsOnTheErrorScreen() {
        useSetups("badstructure");
        FragmentHostActivity error = startAppUntilError(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppHost.texts(error.getWindow().getDecorView()).contains("Unable to Load"));
    }

    @Test
    public void anEmptyStructureEndsOnTheErrorScreen() {
        useSetups("emptystructure");
        FragmentHostActivity error = startAppUntilError(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppHost.texts(error.getWindow().getDecorView()).contains("Unable to Load"));
    }

    @Test
    public void aFeedThatFailsOnceIsAskedAgainThroughTheWrapperWithItsOptions() throws Exception {
        // The wrapper_url constant names the feed that the retry goes through; here it is
        // events.json, so that the retry can be told apart from the home.json request.
        AppInstance.getCurrent().getConstants().put("wrapper_url", host.base + "/feeds/events.json");
        HttpRequest options = new HttpRequest();
        options.headers = List.of(new BasicHeader("Authorization", "Bearer t-1"));
        String[] loaded = { null };
        // Drains the main looper first, so that the isIdle loop below only sees work posted by
        // this request.
        shadowOf(Looper.getMainLooper()).idle();
        host.server.stop();
        ApiManager.getInstance().requestFeedWithOptions(host.base + "/feeds/home.json", "grouped", new FeedListener() {
            public void FeedLoaded(String response, int status, Map<String, String> headers) { loaded[0] = response; }
            public void FeedLoadError(Exception error) { loaded[0] = "error"; }
        }, options);
        // Polls at most 500 times, 20 ms apart (about 10 s), and stops as soon as the main looper
        // has work, which shows that the first try has ended.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(20); // the first try fails while the server is away
        host.server = new AppServer(new File("stubs/content"));
        // Restarts on the port taken after the last colon of host.base, so the same base URL
        // reaches the new server; a base ending in :8080 gives 8080.
        host.server.start(Integer.parseInt(host.base.substring(host.base.lastIndexOf(':') + 1)));
        AppHost.runUntil(() -> loaded[0] != null);

        // This is the new server's record, so index 0 is the first request after the restart,
        // which is the retry.
        AppServer.Request retry = host.server.getRequests().get(0);
        // The retry keeps the headers from the HttpRequest options passed with the first request.
        assertEquals("Bearer t-1", retry.headers.getFirst("Authorization"));
        // The wrapper gets the original feed URL URL-encoded in its destination parameter,
        // followed by further parameters.
        assertTrue(retry.uri, retry.uri.startsWith("/feeds/events.json?destination=" + URLEncoder.encode(host.base + "/feeds/home.json", "UTF-8") + "&"));
    }

    @Test
    public void anXmlStructureGivesTheTabsOfItsKnownHandlersAndItsBrandColor() {
        useSetups("xml");

        MainActivity main = AppHost.startApp();

        // Only two tabs appear, matching the test name's rule that only items whose handlers are
        // known get a tab.
        assertEquals(List.of("Home", "Sermons"), tabs(main));
        assertTrue(AppHost.texts(main.findViewById(R.id.viewPager)).contains("Plan Your Visit"));
        // The brand colour comes from the XML structure and is read back through AppInstance.
        assertEquals(Color.parseColor("#7A3E9D"), AppInstance.getCurrent().getBrandColor());
    }
}
