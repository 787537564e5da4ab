/*
 * Tests the side menu in four ways: through the started app's drawer, attached by
 * AppMenuController.create to a bare activity with no action bar, through an AppMenuHandler fed a
 * header JSON string directly, and through a HeaderLayout bound to a Header that gets its item
 * only later. The two tap tests read the NavigationHandler parcelled into the started intent and
 * compare its feed source with the served event feed.
 */
package com.lanmetra.widgets.appMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.HeaderLayout;

import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The side app menu: filled from the app menu feed of the app's local cache, it lists its rows
 * and a tapped row opens its handler's screen once the drawer has closed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMenuControllerTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void theMenuListsItsRowsAndATappedRowOpensItsScreen() {
        MainActivity main = AppHost.startApp();

        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        ListView list = main.findViewById(R.id.drawer_list);
        drawer.openDrawer(Gravity.LEFT);
        // openDrawer only starts the slide; AppHost.slide runs until the drawer reports open, so
        // the rows are counted on the opened list.
        AppHost.slide(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT));
        // Header views sit in the adapter too, so they are subtracted to leave the 17 menu rows.
        assertEquals(17, list.getAdapter().getCount() - list.getHeaderViewsCount());
        List<String> rows = AppHost.texts(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Home", "Sermons", "Events", "Bible", "More")));

        AppHost.tapInMenu(main, "Good Friday");
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // finds it.
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
        NavigationHandler handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(host.base + "/events/good-friday.xml", handler.getFeedSource());
    }

    @Test
    public void onAScreenWithoutAnActionBarATappedRowOpensItsScreen() {
        AppHost.startApp();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the not-yet-created activity, so that setup builds it without an
        // action bar.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        activity.setContentView(new FrameLayout(activity));
        AppMenuController.create(activity);

        AppHost.tapInMenu(activity, "Good Friday");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        NavigationHandler handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(host.base + "/events/good-friday.xml", handler.getFeedSource());
    }

    @Test
    public void aMenuHeaderTheFeedReplacedNoLongerFollowsSignIns() {
        AppHost.startApp();
        AppMenuHandler handler = new AppMenuHandler();
        String feed = "{\"header\": {\"style\": \"icon\", \"items\": [{\"title\": \"Guest\"}]}, \"items\": []}";
        // The same feed is loaded twice: the header and item from the first load are kept as
        // replaced and shown, and the test takes the second load to put a new header in
        // handler.header.
        handler.FeedLoaded(feed, 200, new HashMap<>());
        Header replaced = handler.header;
        HeaderItem shown = replaced.getItem(0);
        handler.FeedLoaded(feed, 200, new HashMap<>());

        // sendBroadcastSync delivers the failed sign-in finish to the registered receivers at once
        // on this thread, so when the assert runs any listening header has already reacted, and
        // the replaced header must still hold the same item object.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(new Intent("authProviderEvent")
                .putExtra("eventType", AuthProvider.EventType.FINISHED).putExtra("success", false));
        handler.header.release();
        assertSame(shown, replaced.getItem(0));
    }

    @Test
    public void aMenuHeaderBuiltBeforeItsItemCameShowsItOnceItDoes() {
        MainActivity main = AppHost.startApp();
        Header header = new Header();
        header.init();
        HeaderLayout layout = new HeaderLayout.Builder(main).setHeader(header).setLayoutId(R.layout.app_menu_icon_header).build();
        // A width of -1 and a height of -2 are MATCH_PARENT and WRAP_CONTENT.
        main.addContentView(layout, new ViewGroup.LayoutParams(-1, -2));

        HeaderItem item = new HeaderItem();
        item.title = "Welcome, Guest";
        // The item arrives after the layout was built from the empty header. runUntil waits for
        // its title, and the assert repeats the check with the layout's texts as its failure
        // message.
        header.addItem(item, 0);
        AppHost.runUntil(() -> AppHost.texts(layout).contains("Welcome, Guest"));
        assertTrue(AppHost.texts(layout).toString(), AppHost.texts(layout).contains("Welcome, Guest"));
    }
}
