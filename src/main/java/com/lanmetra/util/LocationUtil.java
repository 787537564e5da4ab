package com.lanmetra.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Locale;

/**
 * Distances from the device to the church's locations, and the map service the device has.
 */
public class LocationUtil {
    public enum MapProvider {
        GOOGLE,
        AMAZON,
        NONE
    }

    /**
     * The international mile, exactly.
     */
    private static final float METERS_PER_MILE = 1609.344f;

    private static LocationUtil instance;

    /**
     * Also starts the location updates, so the last known location stays current.
     */
    public static LocationUtil getInstance() {
        if (instance == null) {
            instance = new LocationUtil();
            // Called only for its side effect of starting location updates.
            LocationProvider.getInstance();
        }
        return instance;
    }

    /**
     * The newest fix any enabled provider has, or null without one or without permission. A null
     * context means the application's.
     */
    public Location getLastLocation(Context context) {
        if (context == null)
            context = TheChurchApp.getAppContext();
        if (!LocationProvider.hasLocationPermission(context))
            return null;

        Location best = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The newest fix by time wins across enabled providers; on equal times the first
        // provider's is kept.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    /**
     * Meters from the device to the location, or -1 when either position is unknown.
     */
    public static float getDistance(com.lanmetra.thechurchapp.handlers.location.Location location) {
        Location device = getInstance().getLastLocation(null);
        // -1 is never a real distance, so callers can test for it.
        if (device == null || location == null || !location.hasPosition())
            return -1;

        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(device.getLatitude(), device.getLongitude(), location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }

    /**
     * Meters as miles where the locale counts in miles (US, UK, Liberia, Myanmar), else as
     * kilometers, e.g. "2.4 mi".
     */
    public static String formatDistance(float meters) {
        String country = Locale.getDefault().getCountry();
        // E.g. 3862 m gives "2.4 mi" in the US and "3.9 km" elsewhere; the default locale also
        // picks the decimal sign, e.g. "3,9 km".
        boolean miles = "US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country);
        return miles ? String.format(Locale.getDefault(), "%.1f mi", meters / METERS_PER_MILE)
                : String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
    }

    /**
     * Amazon's devices use Amazon's maps, devices with Google Play services Google's, and others
     * none.
     */
    public static MapProvider getMapProvider() {
        // The store is checked first, so an Amazon device gets AMAZON even with Play services.
        if (Platform.getStore() == Platform.Store.AMAZON)
            return MapProvider.AMAZON;

        return AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext()) ? MapProvider.GOOGLE : MapProvider.NONE;
    }
}
