package com.lanmetra.thechurchapp.handlers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.host.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.map.MapWidget;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Visit,: without Google Play services the nearby list, whose rows open a
 * location's detail; with it the map, a marker per campus (through the Google Maps stand-in), and a
 * tapped marker's popup opening that campus's detail; opened from a menu row, its side list of
 * campuses, whose tapped row shows that popup.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsScreenTest {

    @Rule
    public AppHost host = new AppHost();

    private static void assertMainCampusDetail(View detail) {
        List<String> texts = AppHost.texts(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("Creek Road Main Campus", "1200 Creek Road Millbrook, OH 45000",
                "Service Times", "Sundays 9:00 and 11:00 AM", "Phone", "(555) 010-2200", "Parking",
                "Free parking in the lot behind the building")));
    }

    @Test
    public void nearbyListOpensALocationsDetail() {
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("locations", host.base + "/feeds/locations.xml", main);
        View nearby = AppHost.follow().get().findViewById(android.R.id.list);
        assertEquals(List.of("Creek Road Downtown", "45 Main Street\nMillbrook, OH 45000",
                "Creek Road Main Campus", "1200 Creek Road\nMillbrook, OH 45000"), AppHost.texts(nearby));

        AppHost.tap(nearby, "Creek Road Main Campus");
        View detail = AppHost.follow().get().getWindow().getDecorView();
        assertMainCampusDetail(detail);
        AppHost.runUntil(() -> AppHost.viewOf(detail, MapWidget.class).getPinScreenPoint(0) != null);
        assertNotNull(AppHost.viewOf(detail, MapWidget.class).getPinScreenPoint(0));
    }

    /** Puts Google Play services on the device, so that the locations screen is the map. */
    private static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    @Test
    public void mapShowsAMarkerPerCampusAndATappedMarkerOpensItsDetail() {
        installPlayServices();
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("locations", host.base + "/feeds/locations.xml", main);
        View screen = AppHost.follow().get().getWindow().getDecorView();
        MapWidget map = AppHost.viewOf(screen, MapWidget.class);
        AppHost.runUntil(() -> map.getPinScreenPoint(1) != null);

        Point downtown = map.getPinScreenPoint(0);
        Point campus = map.getPinScreenPoint(1);
        assertNotEquals(downtown, campus);
        for (Point pin : List.of(downtown, campus))
            assertTrue(pin + " on a " + map.getWidth() + "x" + map.getHeight() + " map",
                    pin.x >= 0 && pin.x < map.getWidth() && pin.y >= 0 && pin.y < map.getHeight());

        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, campus.x, campus.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, campus.x, campus.y - 5, 0));
        View popup = screen.findViewById(R.id.locationPopup);
        AppHost.runUntil(() -> popup.isShown() && AppHost.texts(popup).contains("Creek Road Main Campus"));
        assertTrue(AppHost.texts(popup).toString(), AppHost.texts(popup).contains("Creek Road Main Campus"));

        popup.performClick();
        assertMainCampusDetail(AppHost.follow().get().getWindow().getDecorView());
    }

    @Test
    public void mapFromAMenuRowOpensItsSideListWhoseLocationShowsItsPopup() {
        installPlayServices();
        MainActivity main = AppHost.startApp();
        AppHost.tapInMenu(main, "Visit");
        View screen = AppHost.follow().get().getWindow().getDecorView();
        DrawerLayout drawer = screen.findViewById(R.id.drawer);
        View listButton = screen.findViewById(R.id.drawerMenuButton);
        AppHost.runUntil(listButton::isShown);

        listButton.performClick();
        AppHost.slide(drawer, () -> drawer.isDrawerOpen(Gravity.RIGHT));
        AppHost.tap(screen.findViewById(android.R.id.list), "Creek Road Main Campus");
        AppHost.slide(drawer, () -> !drawer.isDrawerVisible(Gravity.RIGHT));
        View popup = screen.findViewById(R.id.locationPopup);
        AppHost.runUntil(popup::isShown);
        assertTrue(AppHost.texts(popup).toString(), AppHost.texts(popup).contains("Creek Road Main Campus"));

        popup.performClick();
        assertMainCampusDetail(AppHost.follow().get().getWindow().getDecorView());
    }

    @Test
    public void aMapBuiltWithoutOptionsTakesAPinPickedBeforeItIsReadyAndZoomsToItsPins() {
        MainActivity main = AppHost.startApp();
        MapWidget map = new MapWidget(main, null);
        map.layout(0, 0, 480, 320);
        Location downtown = new Location(), campus = new Location();
        downtown.setLatitude(39.76);
        downtown.setLongitude(-84.19);
        campus.setLatitude(39.70);
        campus.setLongitude(-84.25);
        map.setLocationPins(List.of(downtown, campus));

        map.selectPin(1);
        map.selectPin(0);
        map.zoomToFit();
        AppHost.runUntil(() -> map.getPinScreenPoint(1) != null);
        double latitude = map.getRetainedMapViewOptions().latitude;
        assertTrue(latitude + "", latitude > 39.70 && latitude < 39.76);
    }
}
