package com.lanmetra.util.cache;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's local cache: a cache manifest with block_app_launch holds the content back until its
 * assets are cached, a version already cached is not fetched again, and a manifest that fails to
 * load still lets the app launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Header views are part of the adapter's count, so they are taken off. A list that has no
     * adapter yet counts as no rows.
     */
    private static int menuRows(MainActivity main) {
        ListView list = main.findViewById(R.id.drawer_list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * Counts by prefix, so a manifest request with a query string still counts.
     */
    private long manifestRequests() {
        return host.server.getRequests().stream().filter(r -> r.uri.startsWith("/cache/manifest.json")).count();
    }

    @Test
    public void aBlockingCacheIsInPlaceWhenTheContentShowsAndIsNotFetchedAgain() {
        MainActivity main = AppHost.startApp();
        // the side menu reads its rows from the cache as the content is shown
        assertEquals(17, menuRows(main));
        // One manifest request for the first start. The second start below must leave this at one,
        // since a cached version is not fetched again.
        assertEquals(1, manifestRequests());

        MainActivity again = AppHost.startApp();
        assertEquals(17, menuRows(again));
        assertEquals(1, manifestRequests());
    }

    @Test
    public void aManifestThatFailsToLoadStillLetsTheAppLaunch() {
        // Points the app at a setup whose manifest fails to load.
        System.setProperty("thechurchapp.api.base", host.base + "/setups/brokencache/%s");

        MainActivity main = AppHost.startApp();

        // Five tabs show that the content was laid out despite the failed manifest.
        assertEquals(5, main.getSupportActionBar().getTabCount());
    }
}
