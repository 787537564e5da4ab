package com.lanmetra.util.cast;

import android.app.Activity;
import android.view.Menu;

/**
 * The cast button of the action bar.
 */
public class CastMenuHelper {
    /**
     * Adds nothing: casting needs Google's Cast framework (part of Play services), which this
     * build does not include, so there is nothing to cast to.
     */
    public static void addCastButton(Menu menu, Activity activity) {
    }
}
