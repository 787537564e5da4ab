/*
 * Robolectric tests of the Bible screen, shown in the main screen's fourth tab and in a screen
 * opened from the side menu. bibleTab selects that tab and waits until the web view's last
 * loadDataWithBaseURL has a base URL ending in the wanted chapter path. choose drives the book and
 * chapter picker that the title opens, then takes the first screen back through its lifecycle so
 * it shows the choice. The tests check the loaded text, links in the text and the error view for a
 * chapter with no text.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Bible tab: the text of the chapter the bible feed names, picking a book and then a chapter
 * from the title (in the tab and in the screen a menu row opens), and a chapter whose text can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleTest {

    @Rule
    public AppHost host = new AppHost();

    /** The Bible tab's page: the one of the pager's pages with the web view. */
    private static View biblePage(MainActivity main) {
        ViewGroup pager = main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (AppHost.viewOf(pager.getChildAt(i), WebView.class) != null)
                return pager.getChildAt(i);
        }
        // Null when no page of the pager holds a WebView.
        return null;
    }

    /** The Bible tab's text once it has been loaded from the url ending in the path. */
    private static ShadowWebView.LoadDataWithBaseURL bibleTab(MainActivity main, String path) {
        // Tab index 3 is the Bible tab; the wait matches only the end of the base URL, so callers
        // pass a path such as /JHN/3.html.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
        ShadowWebView web = shadowOf(AppHost.viewOf(main.findViewById(R.id.viewPager), WebView.class));
        AppHost.runUntil(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().baseUrl.endsWith(path));
        return web.getLastLoadDataWithBaseURL();
    }

    @Test
    public void bibleTabShowsTheChapterTheFeedNames() {
        MainActivity main = AppHost.startApp();

        ShadowWebView.LoadDataWithBaseURL text = bibleTab(main, "/JHN/3.html");

        // The base URL is built on the served base, with the book code and chapter as its last two
        // path parts.
        assertEquals(host.base + "/bible/text/ENG/WEB/JHN/3.html", text.baseUrl);
        assertTrue(text.data.contains("For God so loved the world"));
    }

    @Test
    public void aPlaylistLinkInTheTextShowsItsChapter() {
        MainActivity main = AppHost.startApp();
        bibleTab(main, "/JHN/3.html");
        WebView web = AppHost.viewOf(main.findViewById(R.id.viewPager), WebView.class);
        WebViewClient links = shadowOf(web).getWebViewClient();

        // The client takes over both links in the app's own scheme and returns true, so the web
        // view does not load them; the playlist link names book PSA, chapter 23.
        assertTrue(links.shouldOverrideUrlLoading(web, "fcbhbible:newchapter:Psalms"));
        assertTrue(links.shouldOverrideUrlLoading(web, "fcbhbible:playlist:ENG:WEB:PSA:23"));

        assertTrue(bibleTab(main, "/PSA/23.html").data.contains("Yahweh is my shepherd"));
    }

    /** Taps the screen's title, then the book and the chapter in the lists it opens, and comes back to the screen. */
    private static void choose(ActivityController<? extends Activity> shown, String book, String chapter) {
        shown.get().findViewById(R.id.actionbar_title).performClick();
        // The screen is paused and stopped by hand, as Android would do when the picker covers it,
        // so that restart and resume at the end run in the same order as on a device.
        shown.pause().stop();
        ActivityController<FragmentHostActivity> picker = AppHost.follow();
        View screen = picker.get().getWindow().getDecorView();
        AppHost.runUntil(() -> AppHost.texts(screen).contains(book));
        // The picker must list exactly these three books, in this order.
        assertEquals(List.of("Psalms", "John", "1 John"), AppHost.texts(picker.get().findViewById(android.R.id.list)));

        AppHost.tap(screen, book);
        AppHost.runUntil(() -> AppHost.texts(screen).contains(chapter));
        AppHost.tap(screen, chapter);
        // Tapping a chapter finishes the picker, so the test destroys it, then restarts and
        // resumes the first screen to show the choice.
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();
        shown.restart().resume();
    }

    @Test
    public void choosingABookThenAChapterShowsItsText() {
        MainActivity main = AppHost.startApp();
        bibleTab(main, "/JHN/3.html");

        choose(AppHost.mainController, "Psalms", "Psalm 23");

        ShadowWebView.LoadDataWithBaseURL text = bibleTab(main, "/PSA/23.html");
        assertTrue(text.data.contains("Yahweh is my shepherd"));
    }

    @Test
    public void aChapterWithoutTextShowsTheErrorAndTryAgainLoadsTheBibleAgain() {
        MainActivity main = AppHost.startApp();
        bibleTab(main, "/JHN/3.html");

        choose(AppHost.mainController, "Psalms", "Psalm 1");
        // No text is served for Psalm 1, so the tab's error view is expected in place of the now
        // hidden web view.
        View tab = biblePage(main);
        WebView web = AppHost.viewOf(tab, WebView.class);
        AppHost.runUntil(() -> AppHost.texts(tab).contains("Unable to Load"));
        assertFalse(web.isShown());

        AppHost.tap(tab, "Try Again");
        AppHost.runUntil(web::isShown);
        assertTrue(web.isShown());
        // Try Again loads the feed's own chapter, John 3, not the Psalm that failed.
        assertEquals(host.base + "/bible/text/ENG/WEB/JHN/3.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void theBibleOpenedFromAMenuRowTakesABookAndChapterFromItsTitle() {
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Bible");
        ActivityController<FragmentHostActivity> bible = AppHost.follow();
        // The same shadow is read before and after the choice, so the menu screen must keep its
        // web view across the picker.
        ShadowWebView web = shadowOf(AppHost.viewOf(bible.get().getWindow().getDecorView(), WebView.class));
        AppHost.runUntil(() -> web.getLastLoadDataWithBaseURL() != null);

        choose(bible, "Psalms", "Psalm 23");

        AppHost.runUntil(() -> web.getLastLoadDataWithBaseURL().baseUrl.endsWith("/PSA/23.html"));
        assertEquals(host.base + "/bible/text/ENG/WEB/PSA/23.html", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Yahweh is my shepherd"));
    }
}
