package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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
 * from the title, and a chapter whose text can't be had.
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
        return null;
    }

    /** The Bible tab's text once it has been loaded from the url ending in the path. */
    private static ShadowWebView.LoadDataWithBaseURL bibleTab(MainActivity main, String path) {
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
        ShadowWebView web = shadowOf(AppHost.viewOf(main.findViewById(R.id.viewPager), WebView.class));
        AppHost.runUntil(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().baseUrl.endsWith(path));
        return web.getLastLoadDataWithBaseURL();
    }

    @Test
    public void bibleTabShowsTheChapterTheFeedNames() {
        MainActivity main = AppHost.startApp();

        ShadowWebView.LoadDataWithBaseURL text = bibleTab(main, "/JHN/3.html");

        assertEquals(host.base + "/bible/text/ENG/WEB/JHN/3.html", text.baseUrl);
        assertTrue(text.data.contains("For God so loved the world"));
    }

    /** Taps the title, then the book and the chapter in the lists it opens, and comes back to the tab. */
    private static void choose(MainActivity main, String book, String chapter) {
        main.findViewById(R.id.actionbar_title).performClick();
        AppHost.mainController.pause().stop();
        ActivityController<FragmentHostActivity> picker = AppHost.follow();
        View screen = picker.get().getWindow().getDecorView();
        AppHost.runUntil(() -> AppHost.texts(screen).contains(book));
        assertEquals(List.of("Psalms", "John", "1 John"), AppHost.texts(picker.get().findViewById(android.R.id.list)));

        AppHost.tap(screen, book);
        AppHost.runUntil(() -> AppHost.texts(screen).contains(chapter));
        AppHost.tap(screen, chapter);
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();
        AppHost.mainController.restart().resume();
    }

    @Test
    public void choosingABookThenAChapterShowsItsText() {
        MainActivity main = AppHost.startApp();
        bibleTab(main, "/JHN/3.html");

        choose(main, "Psalms", "Psalm 23");

        ShadowWebView.LoadDataWithBaseURL text = bibleTab(main, "/PSA/23.html");
        assertTrue(text.data.contains("Yahweh is my shepherd"));
    }

    @Test
    public void aChapterWithoutTextShowsTheErrorAndTryAgainLoadsTheBibleAgain() {
        MainActivity main = AppHost.startApp();
        bibleTab(main, "/JHN/3.html");

        choose(main, "Psalms", "Psalm 1");
        View tab = biblePage(main);
        WebView web = AppHost.viewOf(tab, WebView.class);
        AppHost.runUntil(() -> AppHost.texts(tab).contains("Unable to Load"));
        assertFalse(web.isShown());

        AppHost.tap(tab, "Try Again");
        AppHost.runUntil(web::isShown);
        assertTrue(web.isShown());
        assertEquals(host.base + "/bible/text/ENG/WEB/JHN/3.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }
}
