package com.lanmetra.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

/**
 * The headers the app shares across its requests: those of one of the app's own shortcuts (not
 * those of any other deep link), and the session id a setup hands out, go on every request made
 * after them.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Rule
    public AppHost host = new AppHost();

    @After
    public void endTheProcess() throws ReflectiveOperationException {
        // the shared headers last as long as the app's process
        Field headers = NetworkUtil.class.getDeclaredField("headers");
        // The field is private and static. It is emptied after each test so its headers do not
        // carry into the next one in the same JVM.
        headers.setAccessible(true);
        ((List<?>) headers.get(null)).clear();
    }

    /**
     * The first request whose URI starts with the path. Failing that, the error lists every
     * request.
     */
    private AppServer.Request request(String path) {
        return host.server.getRequests().stream().filter(request -> request.uri.startsWith(path)).findFirst()
                .orElseThrow(() -> new AssertionError(path + " not in " + host.server.getRequests()));
    }

    @Test
    public void onlyTheAppsOwnShortcutsSetHeadersForLaterRequests() throws Exception {
        // The app fills %s with the API path, so the setup request goes to
        // /setups/shortcutheaders/api/….
        System.setProperty("thechurchapp.api.base", host.base + "/setups/shortcutheaders/%s");
        MainActivity main = AppHost.startApp();

        // another app's link with a header of its own sets none
        String action = "{\"handler\": \"grouped\", \"url\": \"" + host.base + "/feeds/events.json\", \"headers\": {\"X-Campus\": \"south\"}}";
        // The link carries the action as URL-safe Base64 of its JSON. Its headers must not join
        // the shared ones.
        AppHost.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("sapyourappkey://sap/" + Base64.getUrlEncoder().encodeToString(action.getBytes(StandardCharsets.UTF_8)))));
        // the app's own shortcut sets the header the setup gives it, also when it starts the app afresh
        Intent shortcut = main.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        // Ending the process empties the shared headers, so the header seen later must come from
        // the shortcut start itself.
        AppHost.endProcess();
        AppHost.startApp(shortcut);

        List<String> campus = host.server.getRequests().stream().filter(request -> request.uri.startsWith("/setups/shortcutheaders/api/"))
                .map(request -> request.headers.getFirst("X-Campus")).collect(Collectors.toList());
        // Three matching requests, one per start in that order. Only the shortcut start's request
        // carries X-Campus "north".
        assertEquals(Arrays.asList(null, null, "north"), campus);
    }

    @Test
    public void theSetupsSessionGoesOnTheRequestsThatFollowIt() {
        System.setProperty("thechurchapp.api.base", host.base + "/setups/session/%s");

        AppHost.startApp();

        // The setup request itself carries no session. The id it hands out goes on the requests
        // after it.
        assertEquals(null, request("/setups/session/api/apps/YOUR_APP_KEY/setup").headers.getFirst("sap-session-id"));
        assertEquals("sess-51", request("/structure.json").headers.getFirst("sap-session-id"));
        assertEquals("sess-51", request("/feeds/home.json").headers.getFirst("sap-session-id"));
    }
}
