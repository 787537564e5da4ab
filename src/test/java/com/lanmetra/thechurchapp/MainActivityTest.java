/*
 * Starts MainActivity against the served content and checks tab selection, back-key handling and
 * deep links. Each deep link is an ACTION_VIEW intent whose path is the URL-safe Base64 of an
 * action's JSON. The tests then read either the selected tab and the current tab fragment's texts,
 * or the next intent MainActivity starts. Feeds load in the background, so checks on loaded
 * content wait through AppHost.runUntil first.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MainActivity's tabs: a tab shows its handler's screen with its feed, the back key goes to the
 * tab's fragment first, and a deep link's action selects its tab or opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public AppHost host = new AppHost();

    /** The texts on the screen of the tab the pager shows. */
    private static List<String> currentTabTexts(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        MainActivity.NavigationPagerAdapter adapter = (MainActivity.NavigationPagerAdapter) pager.getAdapter();
        // Reads the fragment of the adapter's current navigation item rather than the pager's
        // children, because a ViewPager also keeps views for neighbouring pages.
        return AppHost.texts(adapter.currentNavigationItem().getNavigationHandler().getFragment().getView());
    }

    private static Intent deepLink(String actionJson) {
        // Uses the URL-safe alphabet, so the encoded JSON has no slash or plus and can stand as
        // one URI path segment; padding is kept.
        String encoded = Base64.getUrlEncoder().encodeToString(actionJson.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sapyourappkey://sap/" + encoded));
    }

    private static void pressBack(MainActivity main) {
        // Sends down and then up, as a real key press arrives.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void selectingATabShowsItsScreenWithItsFeed() {
        MainActivity main = AppHost.startApp();

        // Index 2 is Events among the five tabs Home, Sermons, Events, Bible and More.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
        AppHost.runUntil(() -> currentTabTexts(main).contains("Good Friday Service"));

        // The pager follows the action bar's selection.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(currentTabTexts(main).toString(), currentTabTexts(main).contains("Good Friday Service"));
    }

    @Test
    public void theBackKeyGoesBackInTheTabsBrowserBeforeItLeavesTheApp() {
        // The browsertab setup gives the second tab a browser screen.
        System.setProperty("thechurchapp.api.base", host.base + "/setups/browsertab/%s");
        MainActivity main = AppHost.startApp();
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        // Waits until the tab's WebView exists and has loaded its story page.
        AppHost.runUntil(() -> AppHost.viewOf(main.findViewById(R.id.viewPager), WebView.class) != null
                && String.valueOf(AppHost.viewOf(main.findViewById(R.id.viewPager), WebView.class).getUrl()).endsWith("/pages/story.html"));
        WebView webView = AppHost.viewOf(main.findViewById(R.id.viewPager), WebView.class);
        // Pushes two history entries, story and then visit, onto Robolectric's WebView, so there
        // is one page to go back to.
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        shadowOf(webView).pushEntryToHistory(host.base + "/pages/visit.html"); // a link followed on the page

        // The first back press goes to the WebView, which returns to the story page, and the
        // activity stays open.
        pressBack(main);
        assertTrue(webView.getUrl(), webView.getUrl().endsWith("/pages/story.html"));
        assertFalse(main.isFinishing());

        // With the WebView at its first entry, a second back press finishes the activity.
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDeepLinkToATabSelectsIt() {
        // events.json with the grouped handler matches the Events tab's item, so the link selects
        // tab 2 instead of opening a screen.
        MainActivity main = AppHost.startApp(deepLink("{\"handler\": \"grouped\", \"url\": \"" + host.base + "/feeds/events.json\"}"));

        // The selection is made during the start, before the feed has loaded.
        assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
        AppHost.runUntil(() -> currentTabTexts(main).contains("Good Friday Service"));
        assertTrue(currentTabTexts(main).contains("Good Friday Service"));
    }

    @Test
    public void aDeepLinkToAPdfWithoutAHandlerOpensThePdfViewer() {
        // Registers an app for http PDF views, so that resolving the started view intent finds
        // one.
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", "application/pdf");
        // This action has only a contentUrl and no handler.
        MainActivity main = AppHost.startApp(deepLink("{\"contentUrl\": \"" + host.base + "/pdf\"}"));
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse(host.base + "/pdf"), opened.getData());
        assertEquals("application/pdf", opened.getType());
    }

    @Test
    public void aDeepLinkThatIsNoActionStillStartsTheApp() {
        // This path was not built by deepLink, and per the test name it is no action, so the start
        // goes on to tab 0 and nothing else is started.
        MainActivity main = AppHost.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("sapyourappkey://sap/bm90IGpzb24")));

        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(currentTabTexts(main).contains("Plan Your Visit"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDeepLinkToAnotherScreenOpensIt() {
        MainActivity main = AppHost.startApp(deepLink("{\"handler\": \"browser\", \"url\": \"" + host.base + "/feeds/story.json\"}"));
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
        // Read from the started intent's extras, which ShadowSentIntents records as a parcelled
        // copy, as the opened activity would get them.
        NavigationHandler handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(host.base + "/feeds/story.json", handler.getFeedSource());
        // Opening a separate screen leaves the tab selection at 0.
        assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aDeepLinkToAPageInTheAppsResourcesOpensIt() {
        // A raw resource page inside the app's own package.
        String page = "android.resource://com.lanmetra.thechurchapp.creekroad/raw/welcome";
        MainActivity main = AppHost.startApp(deepLink("{\"handler\": \"browser\", \"contentUrl\": \"" + page + "\"}"));
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        FragmentHostActivity browser = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(main).getNextStartedActivity()).create().start().get();
        AppHost.runUntil(() -> browser.findViewById(R.id.browser_webview) != null);
        // The resource URL reaches the WebView unchanged.
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.browser_webview)).getLastLoadedUrl());
    }
}
