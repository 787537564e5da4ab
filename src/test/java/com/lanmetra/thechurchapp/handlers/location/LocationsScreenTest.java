/*
 * Drives the locations screen over one locations feed in both of its forms: with no package named
 * com.google.android.gms installed it shows a list, and once installPlayServices adds that package
 * it shows a MapWidget with a pin per location. Pins have no screen point until the map is ready,
 * so map tests wait on getPinScreenPoint before tapping or measuring. Other tests call
 * LocationsHandler sorting, the LocationProvider singleton's listener list read by reflection, and
 * a MapWidget built by hand outside any screen.
 */
package com.lanmetra.thechurchapp.handlers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.LocationManager;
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
import com.lanmetra.util.LocationProvider;
import com.lanmetra.widgets.map.MapWidget;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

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

    /**
     * The detail screen joins the address lines with a space, while the nearby list shows them on
     * two lines, so the same address is written two ways in this file.
     */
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
        // With no device location known, the downtown location is listed first.
        assertEquals(List.of("Creek Road Downtown", "45 Main Street\nMillbrook, OH 45000",
                "Creek Road Main Campus", "1200 Creek Road\nMillbrook, OH 45000"), AppHost.texts(nearby));

        AppHost.tap(nearby, "Creek Road Main Campus");
        View detail = AppHost.follow().get().getWindow().getDecorView();
        assertMainCampusDetail(detail);
        AppHost.runUntil(() -> AppHost.viewOf(detail, MapWidget.class).getPinScreenPoint(0) != null);
        assertNotNull(AppHost.viewOf(detail, MapWidget.class).getPinScreenPoint(0));

        // directions on a device whose language writes decimal commas
        Locale locale = Locale.getDefault();
        // The German locale writes decimal commas; the expected "39.758900,-84.191600" shows
        // coordinates are formatted with dots and six decimals regardless of locale, and the
        // finally block restores the locale even if the click throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            detail.findViewById(R.id.directions).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The coordinates go in the "ll" query parameter of the started intent's data uri as
        // latitude, comma, longitude.
        assertEquals("39.758900,-84.191600", directions.getData().getQueryParameter("ll"));
    }

    @Test
    public void locationsWithAndWithoutANameSortByName() {
        LocationsHandler handler = new LocationsHandler();
        // The nameless location sits between two named ones, so sorting must handle a null title;
        // it ends up last while the named ones come out in alphabetical order.
        for (String title : new String[] {"Creek Road Main Campus", null, "Creek Road Downtown"}) {
            Location location = new Location();
            location.title = title;
            handler.addLocation(location);
        }
        handler.sortLocations();
        assertEquals("Creek Road Downtown", handler.getLocations().get(0).title);
        assertEquals("Creek Road Main Campus", handler.getLocations().get(1).title);
        assertNull(handler.getLocations().get(2).title);
    }

    @Test
    public void closedLocationScreensLeaveNoListenerWithTheLocationProvider() throws ReflectiveOperationException {
        // The provider is a singleton that outlives single screens, so its private listener list
        // is read by reflection and its size compared before and after instead of expecting zero.
        Field field = LocationProvider.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(LocationProvider.getInstance());
        int before = listeners.size();
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("locations", host.base + "/feeds/locations.xml", main); // the nearby list
        // Each screen is destroyed before the next opens, so any listener it left registered would
        // still be counted at the end.
        AppHost.follow().pause().stop().destroy();
        installPlayServices();
        NavigationHandler.navigate("locations", host.base + "/feeds/locations.xml", main); // the map
        AppHost.follow().pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    /** Puts Google Play services on the device, so that the locations screen is the map. */
    private static void installPlayServices() {
        // A PackageInfo carrying only the package name is enough, since the screen's choice
        // between list and map is made on this package being present.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    private static void tapPin(MapWidget map, Point pin) {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, 5 pixels above the pin's screen point,
        // make a short tap on the marker.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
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
        // The two pins must land at different points and both inside the map's bounds, so both
        // locations are in view when the map opens.
        assertNotEquals(downtown, campus);
        for (Point pin : List.of(downtown, campus))
            assertTrue(pin + " on a " + map.getWidth() + "x" + map.getHeight() + " map",
                    pin.x >= 0 && pin.x < map.getWidth() && pin.y >= 0 && pin.y < map.getHeight());

        tapPin(map, campus);
        View popup = screen.findViewById(R.id.locationPopup);
        // The popup is filled after the tap is handled, so the wait checks both that it is shown
        // and that it names the tapped campus.
        AppHost.runUntil(() -> popup.isShown() && AppHost.texts(popup).contains("Creek Road Main Campus"));
        assertTrue(AppHost.texts(popup).toString(), AppHost.texts(popup).contains("Creek Road Main Campus"));

        popup.performClick();
        assertMainCampusDetail(AppHost.follow().get().getWindow().getDecorView());
    }

    @Test
    public void theSelectedLocationStaysInThePopupWhenTheDeviceMoves() {
        installPlayServices();
        // Fine location permission is granted so the screen receives the device positions pushed
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = AppHost.startApp();
        NavigationHandler.navigate("locations", host.base + "/feeds/locations.xml", main);
        View screen = AppHost.follow().get().getWindow().getDecorView();
        MapWidget map = AppHost.viewOf(screen, MapWidget.class);
        AppHost.runUntil(() -> map.getPinScreenPoint(1) != null);
        tapPin(map, map.getPinScreenPoint(0));
        View popup = screen.findViewById(R.id.locationPopup);
        AppHost.runUntil(() -> popup.isShown() && AppHost.texts(popup).contains("Creek Road Downtown"));

        // the device comes to the main campus, which now sorts first
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7589);
        here.setLongitude(-84.1916);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The fix is pushed to the provider's listeners directly; the popup must still name the
        // location tapped before, not whichever location now sorts first.
        LocationProvider.getInstance().onLocationChanged(here);
        AppHost.runUntil(popup::isShown);
        assertTrue(AppHost.texts(popup).toString(), AppHost.texts(popup).contains("Creek Road Downtown"));

        popup.performClick();
        // The opened detail belongs to the downtown location, which confirms the popup's click
        // target followed the selection and not the new order.
        assertTrue(AppHost.texts(AppHost.follow().get().getWindow().getDecorView()).contains("45 Main Street Millbrook, OH 45000"));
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
        // Waits while the drawer animation runs until it reports open; the second slide waits for
        // it to be fully hidden before the popup is checked.
        AppHost.slide(drawer, () -> drawer.isDrawerOpen(Gravity.RIGHT));
        // Tapping a campus in the side list closes the drawer and selects that campus's pin on the
        // map.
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
        // A null attribute set builds the widget without options from XML.
        MapWidget map = new MapWidget(main, null);
        // The explicit layout gives the map a size, so pin positions can be projected onto it.
        map.layout(0, 0, 480, 320);
        Location downtown = new Location(), campus = new Location();
        downtown.setLatitude(39.76);
        downtown.setLongitude(-84.19);
        campus.setLatitude(39.70);
        campus.setLongitude(-84.25);
        map.setLocationPins(List.of(downtown, campus));

        // Both selections and zoomToFit are made before the map reports ready, and they must not
        // fail at that point.
        map.selectPin(1);
        map.selectPin(0);
        map.zoomToFit();
        AppHost.runUntil(() -> map.getPinScreenPoint(1) != null);
        // After zoomToFit the retained camera latitude must fall strictly between the two pins'
        // latitudes, 39.70 and 39.76, so the view is centred among them.
        double latitude = map.getRetainedMapViewOptions().latitude;
        assertTrue(latitude + "", latitude > 39.70 && latitude < 39.76);
    }
}
