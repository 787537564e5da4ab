/*
 * Stores image URLs or URL lists per device class and image kind, and returns the best stored
 * value for the current device. store fills a two-dimensional table indexed by the enums' ordinals
 * and installs the selection rules on first use. getCachedValue walks the rules in order and
 * returns the first non-null entry whose rule fits the device's density, connection speed and
 * layout.
 */
package com.lanmetra.util;

import java.lang.reflect.Array;
import java.net.URL;
import java.util.List;

public class ImageCache {
    public enum ImageKind {
        ALBUMART,
        ICON,
        IMAGE,
        IMAGES,
        POSTERIMAGE
    }

    public enum DeviceClass {
        IPADDOUBLE,
        IPAD,
        DOUBLE,
        NONE
    }

    private boolean hasEntries = false;

    public URL getImageUrl(ImageKind key) {
        // The cast only works for kinds stored through storeUrl; a list stored there throws
        // ClassCastException.
        return (URL) getCachedValue(key);
    }

    /**
     * Static, so every cache shares it. Set on the first store and checked in the order
     * IPADDOUBLE, IPAD, DOUBLE, NONE.
     */
    public static CacheRule[] cacheRules = null;

    public void store(DeviceClass deviceClass, ImageKind kind, Object value) {
        if (null == cache) {
            // Rows are device classes and columns are kinds. The sizes come from the enums, so
            // adding a constant changes the table's shape.
            int[] dimensions = new int[]{DeviceClass.values().length, ImageKind.values().length};
            cache = (Object[][]) Array.newInstance(Object.class, dimensions);
        }
        if (null == cacheRules) {
            cacheRules = new CacheRule[]{
                    new CacheRule(DeviceClass.IPADDOUBLE, 1, true, true),
                    new CacheRule(DeviceClass.IPAD, 1, false, false),
                    new CacheRule(DeviceClass.DOUBLE, 3, true, false),
                    new CacheRule(DeviceClass.NONE, 3, false, false)
            };
        }
        cache[deviceClass.ordinal()][kind.ordinal()] = value;
        hasEntries = true;
    }

    public void storeUrl(DeviceClass deviceClass, ImageKind kind, URL url) {
        store(deviceClass, kind, url);
    }

    public void storeUrls(DeviceClass deviceClass, ImageKind kind, List<URL> urls) {
        store(deviceClass, kind, urls);
    }

    public boolean isPopulated() {
        // True from the first store until clear.
        return cache != null || hasEntries;
    }

    class CacheRule {
        /**
         * orientationFlags uses the bits read by DeviceUtil.matchesOrientation: 1 for large-screen
         * layouts, 2 for the others.
         */
        public CacheRule(DeviceClass deviceClass, int orientationFlags, boolean highDensity, boolean network) {
            this.deviceClass = deviceClass;
            this.orientationFlags = orientationFlags;
            requiresHighDensity = highDensity;
            requiresNetwork = network;
        }
        public DeviceClass deviceClass;
        public int orientationFlags = 2;
        public boolean requiresHighDensity = false;
        public boolean requiresNetwork = false;
    }

    private Object[][] cache;

    public List<URL> getImageUrls(ImageKind key) {
        // An unchecked cast that is only valid for kinds stored through storeUrls.
        return (List<URL>) getCachedValue(key);
    }

    public void clear() {
        cache = null;
        hasEntries = false;
    }

    public Object getCachedValue(ImageKind kind) {
        Object resp = null;
        // A null table, before any store or after clear, gives null without touching the rules.
        if (cache != null) {
            boolean highD = DeviceUtil.isHighDensity();
            boolean isFastConn = NetUtil.isFastConnection();
            boolean iPad = DeviceUtil.isLargeScreenLayout();
            for (CacheRule rule : cacheRules) {
                DeviceClass deviceClass = rule.deviceClass;
                // Example: a low-density phone on a slow link skips IPADDOUBLE and DOUBLE for
                // density and skips IPAD because flag 1 needs a large screen, so it takes the NONE
                // entry.
                boolean matches = (!highD && rule.requiresHighDensity ? false : true) &&
                    (!isFastConn && rule.requiresNetwork ? false : true) &&
                    DeviceUtil.matchesOrientation(rule.orientationFlags);
                if (matches) {
                    Object val = cache[deviceClass.ordinal()][kind.ordinal()];
                    if (val != null) {
                        resp = val; // break out when this token is found
                        break;
                    }
                }
            }

        }
        return resp;
    }
}
