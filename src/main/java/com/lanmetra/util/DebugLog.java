package com.lanmetra.util;

import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Logging that is written only while the app's debug mode is on.
 */
public class DebugLog {
    public static void log(String tag, String message) {
        // Checked on every call, so turning debug mode on takes effect at once.
        if (TheChurchApp.isDebugMode()) {
            Log.d(tag, message);
        }
    }
}
