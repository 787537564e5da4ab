package com.lanmetra.widgets.appMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        AppHost.slide(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(17, list.getAdapter().getCount() - list.getHeaderViewsCount());
        List<String> rows = AppHost.texts(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Home", "Sermons", "Events", "Bible", "More")));

        AppHost.tapInMenu(main, "Good Friday");
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
        NavigationHandler handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(host.base + "/events/good-friday.xml", handler.getFeedSource());
    }
}
