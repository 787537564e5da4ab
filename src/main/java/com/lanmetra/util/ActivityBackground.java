package com.lanmetra.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Paints an activity's window, and the view that fills it, in the app's colors.
 */
public class ActivityBackground {
    /**
     * The window takes the theme's primary color, so it shows before any content is drawn.
     */
    public static void applyDefaultBackground(Activity activity) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(ColorUtils.parseColor(AppInstance.getThemePalette().primary)));
    }

    public static void applyThemeBackground(Activity activity, View view) {
        // The same color goes on both the window and the view, so no other color shows where the
        // view has not drawn.
        applyBackgroundColor(activity, view, ColorUtils.parseColor(AppInstance.getThemePalette().primary));
    }

    public static void applyBackgroundColor(Activity activity, View view, int color) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        view.setBackgroundColor(color);
    }
}
