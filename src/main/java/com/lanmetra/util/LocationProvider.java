/*
 * A single shared instance registers itself with LocationManager and passes each fix to the
 * listeners added through addListener, in the order they were added. Permission is checked only
 * once, when getInstance first creates the instance. If permission is missing then, no request is
 * made, and a later grant starts no updates through this instance. Fixes arrive on the main
 * looper.
 */
package com.lanmetra.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's location updates from Android's LocationManager, handed to every listener. Updates
 * start with the first use and need a location permission; without one no updates come.
 */
public class LocationProvider implements LocationListener {
    public interface LocationChangeListener {
        void onLocationChanged(Location location);
    }

    /** Updates come at most once a minute, and only after a move of 100 m or more. */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 100;

    private static LocationProvider instance;

    /**
     * Duplicates are kept, so a listener added twice gets each fix twice. A listener must not add
     * or remove listeners inside its callback, because the loop in onLocationChanged would then
     * throw ConcurrentModificationException.
     */
    private final List<LocationChangeListener> listeners = new ArrayList<LocationChangeListener>();

    public static LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
            instance.requestUpdates(TheChurchApp.getAppContext());
        }
        return instance;
    }

    public void addListener(LocationChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LocationChangeListener listener) {
        listeners.remove(listener);
    }

    private void requestUpdates(Context context) {
        if (!hasLocationPermission(context))
            return;

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            // Each provider enabled at this moment, such as gps and network, is registered on its
            // own, so one move can bring a fix from each. Providers enabled later are not added.
            manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        }
    }

    static boolean hasLocationPermission(Context context) {
        // Either fine or coarse permission is enough; LocationUtil calls this before reading last
        // known locations.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        for (LocationChangeListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Status changes and provider enabling or disabling are ignored; only fixes reach listeners.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
