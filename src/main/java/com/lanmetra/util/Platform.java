package com.lanmetra.util;

import android.os.Build;

/**
 * The app store the device belongs to, which decides the map activities used.
 */
public class Platform {
    public enum Store {
        GOOGLE,
        AMAZON
    }

    /**
     * Amazon's devices (Fire tablets) use the Amazon store; every other device Google's.
     */
    public static Store getStore() {
        // Only the manufacturer name is checked, ignoring case; any other maker counts as Google.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? Store.AMAZON : Store.GOOGLE;
    }
}
