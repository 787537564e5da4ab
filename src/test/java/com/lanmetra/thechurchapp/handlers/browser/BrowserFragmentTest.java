/*
 * Robolectric tests of the in-app and external browsers, reached from a home row, a side menu
 * entry, a subtab, a handler name or a link on a page. nextStarted takes the next started intent
 * off the application's queue. openBrowser builds the FragmentHostActivity from that intent
 * through create and start only, then waits for the web view; tests that need the bar or the full
 * lifecycle go on with resume and visible. Expectations are checked against the shadow WebView's
 * last loaded URL and history, and against the intents that the page's links start.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browsers: internal pages load in the app's WebView (from a row, or from a browser feed's
 * contentUrl), the browser bar goes back, forward and reloads, an RSS item's HTML shows as the
 * page, the external browser hands the page to the device's browser, and the page's own links to
 * the dialer, a mail app and a PDF go to those apps.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    @Rule
    public AppHost host = new AppHost();

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one,
        // and null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the browser screen the app asked for up to the point its page loads, before the resume script. */
    private static ActivityController<FragmentHostActivity> openBrowser() {
        // Building from the intent the app started gives the activity the same extras as a real
        // launch, including the parcelled handler.
        ActivityController<FragmentHostActivity> browser = Robolectric.buildActivity(FragmentHostActivity.class, nextStarted()).create().start();
        AppHost.runUntil(() -> browser.get().findViewById(R.id.browser_webview) != null);
        return browser;
    }

    private static ShadowWebView webView(ActivityController<FragmentHostActivity> browser) {
        return shadowOf((WebView) browser.get().findViewById(R.id.browser_webview));
    }

    @Test
    public void internalBrowserRowLoadsThePageWithoutTheBar() {
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Plan Your Visit");
        ActivityController<FragmentHostActivity> browser = openBrowser();

        assertEquals(host.base + "/pages/visit.html", webView(browser).getLastLoadedUrl());
        // "Not visible" covers both gone and invisible.
        assertFalse(browser.get().findViewById(R.id.browser_bar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void browserFeedLoadsItsContentUrl() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Our Story");
        ActivityController<FragmentHostActivity> browser = openBrowser().resume().visible();
        // The content URL is known only after the browser feed is read, so the test waits for it
        // to load.
        AppHost.runUntil(() -> (host.base + "/pages/story.html").equals(webView(browser).getLastLoadedUrl()));

        assertEquals(host.base + "/pages/story.html", webView(browser).getLastLoadedUrl());
    }

    @Test
    public void browserBarGoesBackAndForwardAndReloads() {
        MainActivity main = AppHost.startApp();
        // The second word of the handler name turns the browser bar on.
        NavigationHandler.navigate("internalBrowser showBrowserBar", host.base + "/pages/visit.html", main);
        ActivityController<FragmentHostActivity> browser = openBrowser().resume().visible();
        FragmentHostActivity activity = browser.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_bar).getVisibility());
        View back = activity.findViewById(R.id.browser_back);
        View forward = activity.findViewById(R.id.browser_forward);
        assertFalse(back.isEnabled());

        // The user follows a link on the page.
        WebView page = activity.findViewById(R.id.browser_webview);
        // Two history entries let the web view go back; the test relies on the touch to refresh
        // the bar's buttons, so back is enabled only after it.
        shadowOf(page).pushEntryToHistory(host.base + "/pages/visit.html");
        shadowOf(page).pushEntryToHistory(host.base + "/pages/give.html");
        page.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        assertEquals(host.base + "/pages/visit.html", page.getUrl());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(host.base + "/pages/give.html", page.getUrl());
        activity.findViewById(R.id.browser_refresh).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void podcastItemShowsItsHtmlAsThePage() {
        MainActivity main = AppHost.startApp();
        // Tab index 1 holds the Podcast subtab, which is reached as subtab index 2.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        AppHost.runUntil(() -> AppHost.texts(main.findViewById(R.id.viewPager)).contains("Podcast"));
        // Robolectric's TabHost stands the tab indicators where no tap reaches them; a tap on one sets the current tab.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        AppHost.runUntil(() -> AppHost.texts(main.findViewById(R.id.viewPager)).contains("Love One Another"));
        AppHost.tap(main.findViewById(R.id.viewPager), "Love One Another");
        ActivityController<FragmentHostActivity> browser = openBrowser();

        String html = "<p><b>1 John 4:7-12.</b> What love looks like on a Monday morning.</p>";
        // The item's HTML is loaded as a base64 data URL. Base64.DEFAULT adds a line break at the
        // end, and the expectation encodes the same way, so the two match exactly. The text is
        // ASCII, so getBytes' default charset makes no difference.
        assertEquals("data:text/html;charset=utf-8;base64," + Base64.encodeToString(html.getBytes(), Base64.DEFAULT),
                webView(browser).getLastLoadedUrl());
    }

    @Test
    public void externalBrowserRowHandsThePageToTheDevicesBrowser() {
        // The device's browser is registered before the app starts, so the view intent has an app
        // to go to.
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", null);
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Give Online");

        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(host.base + "/pages/give.html"), view.getData());
    }

    @Test
    public void pageLinksDialMailAndOpenPdfs() {
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", "application/pdf");
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Plan Your Visit");
        ActivityController<FragmentHostActivity> browser = openBrowser().resume().visible();
        WebView page = browser.get().findViewById(R.id.browser_webview);

        // A phone link in the app's own scheme becomes a dial intent whose tel: URI is built from
        // the number parameter.
        assertTrue(webView(browser).getWebViewClient().shouldOverrideUrlLoading(page, "lanmetra://phone?number=5550102200"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550102200"), dial.getData());

        assertTrue(webView(browser).getWebViewClient().shouldOverrideUrlLoading(page,
                "lanmetra://email?subject=Visiting%20Sunday&address=office@creekroad.example&body=See%20you%20there"));
        // The mail intent arrives wrapped in EXTRA_INTENT, the way a chooser carries it; the %20
        // escapes in the query come out as spaces, and the address goes into a one-element array.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("office@creekroad.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Visiting Sunday", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you there", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A link to a PDF is handed to a viewer with both the URI and the application/pdf type
        // set, which the registered PDF handler matches.
        assertTrue(webView(browser).getWebViewClient().shouldOverrideUrlLoading(page, host.base + "/pdf"));
        Intent pdf = nextStarted();
        assertEquals(Uri.parse(host.base + "/pdf"), pdf.getData());
        assertEquals("application/pdf", pdf.getType());

        // Links to app screens: a flag without a value, and a screen name the app doesn't know.
        assertTrue(webView(browser).getWebViewClient().shouldOverrideUrlLoading(page,
                "lanmetra://rss?link=http%3A%2F%2Fh%2Fpodcast.xml&fresh&title=Podcast"));
        // The valueless fresh flag must not stop the other parameters from being read: the title
        // still reaches the started screen.
        assertEquals("Podcast", nextStarted().getStringExtra("title"));
        assertTrue(webView(browser).getWebViewClient().shouldOverrideUrlLoading(page,
                "lanmetra://podcast?link=http%3A%2F%2Fh%2Fpodcast.xml&title=Podcast"));
        // The unknown screen name is still taken over and returns true, but no activity is
        // started.
        assertNull(nextStarted());
    }

    @Test
    public void aBrowserKeepsItsShareActionsThroughAParcel() {
        // CreateHandler reads a JSON array of handlers; the browser entry carries a share action
        // sheet whose body and URL make up the share text.
        NavigationHandler handler = (NavigationHandler) ActionHandler.CreateHandler("[{\"handler\": \"browser\", \"contentUrl\": \"http://h/story.html\","
                + " \"actionSheet\": [{\"handler\": \"defaultShare\", \"url\": \"http://h/story.html\", \"body\": \"Our Story\"}]}]");
        Parcel parcel = Parcel.obtain();
        handler.writeToParcel(parcel, 0);
        // Reading must start at the beginning of the parcel, so the position is rewound after
        // writing.
        parcel.setDataPosition(0);

        // CREATOR must restore the BrowserHandler subtype, share data included.
        BrowserHandler restored = (BrowserHandler) NavigationHandler.CREATOR.createFromParcel(parcel);
        // The share text is the body, a space, then the URL.
        assertEquals("Our Story http://h/story.html", restored.sharingData.toShareIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
