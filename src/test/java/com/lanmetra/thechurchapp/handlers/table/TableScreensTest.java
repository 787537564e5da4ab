/*
 * Opens the app's table screens under Robolectric and checks their visible texts, their layout and
 * the intents their taps start. The h1000dp qualifier gives every test a 1000dp tall screen.
 * Screens are reached either by tapping a row on the home ViewPager or by calling
 * NavigationHandler.navigate with a handler name and a feed URL on the local host. AppHost.follow
 * then gives the activity that was started. started reads back the next intent recorded, and
 * gridRowOf finds the list row that holds a grid cell.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The table screens as the app opens them: the plain Home tab with its banner, the grouped Events
 * tab, a table and a grid opened from rows, a grid under a featured header, the Watch carousel and
 * the Reading Plan, and a row opening the outside browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TableScreensTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * Pops the next started intent from Robolectric's record.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The grid row (list row) holding the cell with the text. */
    private static View gridRowOf(View view, String text) {
        // Once the cell's text view is found, it climbs until its grandparent is the ListView,
        // then returns its parent, which is the direct child of the list. Two cells in the same
        // grid row therefore return the same view.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent().getParent() instanceof android.widget.ListView))
                view = (View) view.getParent();
            return (View) view.getParent();
        }
        // Children are searched in order, and the first match anywhere below wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = gridRowOf(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void homeTabShowsItsRowsUnderTheBannerAndARowOpensItsBrowser() {
        MainActivity main = AppHost.startApp();
        View home = main.findViewById(R.id.viewPager);

        List<String> texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("Plan Your Visit", "Service times, parking and kids",
                "Call the Office", "(555) 010-2200", "Tell Your Friends")));
        View banner = home.findViewById(R.id.table_banner);
        assertTrue(banner.isShown());
        // The banner's height follows its width at a ratio of 0.353125, within one pixel. For
        // example, a 320 px wide banner is 113 px tall.
        assertEquals((int) (banner.getWidth() * 0.353125), banner.getHeight(), 1);

        // The http handler is declared after start-up and just before the tap, because only the
        // browser launch needs it.
        AppHost.deviceHandles(Intent.ACTION_VIEW, "http", null);
        AppHost.tap(home, "Give Online");
        Intent give = started();
        assertEquals(Intent.ACTION_VIEW, give.getAction());
        // Give Online opens its page in an outside browser, through ACTION_VIEW on the page URL.
        assertEquals(Uri.parse(host.base + "/pages/give.html"), give.getData());
    }

    @Test
    public void eventsTabShowsItsGroupedRows() {
        MainActivity main = AppHost.startApp();
        // Navigation index 2 selects the Events tab. The test waits for the last event's title
        // because the rows appear only after the feed loads.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        AppHost.runUntil(() -> AppHost.texts(main.findViewById(R.id.viewPager)).contains("All-Church Picnic"));

        List<String> texts = AppHost.texts(main.findViewById(R.id.viewPager));
        // The slice starts at Good Friday Service and expects each title followed by its date
        // line, with the three events in feed order.
        int first = texts.indexOf("Good Friday Service");
        assertEquals(texts.toString(), List.of("Good Friday Service", "Friday, April 3, 7:00 PM", "Easter Sunday",
                "Sunday, April 5, 9:00 and 11:00 AM", "All-Church Picnic", "Sunday, June 14, after the 11:00 service"),
                texts.subList(first, first + 6));
    }

    @Test
    public void aTableRowOpensItsTableAndAGridShowsItsCellsSideBySide() {
        MainActivity main = AppHost.startApp();
        AppHost.tap(main.findViewById(R.id.viewPager), "Small Groups");
        Activity groups = AppHost.follow().get();
        // The Small Groups table shows exactly its rows, each title followed by its meeting time,
        // and nothing else in the list.
        assertEquals(List.of("Tuesday Morning Women's Study", "Tuesdays 9:30 AM, Fellowship Hall", "Young Adults",
                "Thursdays 7:00 PM, the Loft", "Men's Breakfast", "First Saturday of the month, 8:00 AM"),
                AppHost.texts(groups.findViewById(android.R.id.list)));

        // The series grid is opened from the groups activity with the grid handler.
        NavigationHandler.navigate("grid", host.base + "/feeds/series.json", groups);
        View series = AppHost.follow().get().findViewById(android.R.id.list);
        AppHost.runUntil(() -> AppHost.texts(series).contains("Psalms for the Road"));
        // Both cells resolve to the same list row, which proves they sit side by side in one grid
        // row.
        assertSame(gridRowOf(series, "Walking in the Light"), gridRowOf(series, "The Sermon on the Mount"));
        assertEquals(View.GONE, series.findViewById(R.id.indicator_tint).getVisibility()); // text below: no tint
        AppHost.tap(series, "Walking in the Light");
        Intent detail = started();
        // The tapped cell's handler travels in the intent as a parcel under KEY_HANDLER_PARCEL,
        // and its feed URI names the media item.
        assertEquals(Uri.parse(host.base + "/media/latest.json"),
                ((NavigationHandler) detail.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL)).getFeedUri());
    }

    @Test
    public void aFeaturedHeaderShowsItsItemsPastAnEmptyOneOverAGridWithOverlayText() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("grid", host.base + "/feeds/featured.json", main);
        ListView list = AppHost.follow().get().findViewById(android.R.id.list);
        AppHost.runUntil(() -> AppHost.texts(list).contains("Walking in the Light"));

        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).containsAll(List.of("Easter Week", "Summer Camp")));
        // With overlay text the indicator tint is shown, the opposite of the series grid with its
        // text below.
        assertEquals(View.VISIBLE, list.findViewById(R.id.indicator_tint).getVisibility());
        // The ListView wraps the row adapter in a HeaderViewListAdapter because the list has a
        // header view, so the row adapter is unwrapped first.
        TableRowAdapter<?> rows = (TableRowAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Ending edit mode leaves no items selected.
        rows.endEditMode();
        assertEquals(0, rows.countSelectedItems());
    }

    @Test
    public void theWatchCarouselShowsEachItemAsItsThumbnailIsTapped() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("carousel", host.base + "/feeds/watch.json", main);
        ActivityController<FullscreenFragmentActivity> controller = AppHost.follow();
        FullscreenFragmentActivity watch = controller.get();
        TextView description = watch.findViewById(R.id.description);
        // Waits for the description to hold any text before checking that it belongs to the first
        // item.
        AppHost.runUntil(() -> description.getText().length() > 0);
        assertTrue(description.getText().toString().startsWith("Our Easter celebration"));

        ViewGroup thumbnails = watch.findViewById(R.id.small_carousel);
        // There is one thumbnail per carousel item, three in all. Each thumbnail's first child is
        // the view that takes the click.
        assertEquals(3, thumbnails.getChildCount());
        ((ViewGroup) thumbnails.getChildAt(1)).getChildAt(0).performClick();
        // Tapping the second thumbnail swaps in the second item's description.
        AppHost.runUntil(() -> description.getText().toString().startsWith("Twelve"));
        assertTrue(description.getText().toString(), description.getText().toString().startsWith("Twelve"));
        // the third row names no handler: its feed is read as carousel content all the same
        ((ViewGroup) thumbnails.getChildAt(2)).getChildAt(0).performClick();
        AppHost.runUntil(() -> description.getText().toString().startsWith("Pastor Dan Mercer introduces"));
        assertTrue(description.getText().toString(), description.getText().toString().startsWith("Pastor Dan Mercer introduces"));

        // leaving the screen and coming back keeps one thumbnail per item
        controller.pause().stop().restart().start().resume();
        // The same thumbnails view is counted again after the full lifecycle cycle, so thumbnails
        // added again on resume would push the count above three.
        assertEquals(3, thumbnails.getChildCount());
    }

    @Test
    public void theReadingPlanListsItsDaysAndOpensEach() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("reader", host.base + "/feeds/reading.json", main);
        View plan = AppHost.follow().get().findViewById(android.R.id.list);
        // Each day shows its title followed by its passage, and the list holds nothing else.
        assertEquals(List.of("Day 1: God Is Light", "1 John 1", "Day 2: Love One Another", "1 John 4"), AppHost.texts(plan));

        AppHost.tap(plan, "Day 2: Love One Another");
        // The day's handler arrives as a parcel naming internalBrowser and that day's own page.
        NavigationHandler page = started().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals("internalBrowser", page.getHandlerName());
        assertEquals(Uri.parse(host.base + "/pages/reading-2.html"), page.getFeedUri());
    }
}
