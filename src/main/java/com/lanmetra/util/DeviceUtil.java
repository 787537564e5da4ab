/*
 * Reads screen size, density and layout class from the application context and turns them into
 * pixel, dp and tablet checks. getDisplayMetrics is the base for most of the other methods.
 * isLargeScreenLayout combines the configuration's size class with a 600 dp smallest-width test,
 * and matchesOrientation builds on that result. The smallest pixel dimension is cached in a static
 * field after it is first computed.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.TheChurchApp;

public class DeviceUtil {
    /**
     * 0 marks the value as not yet computed.
     */
    private static int cachedMinDimension = 0;

    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        Context context = TheChurchApp.getAppContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // API 17 and later can read the full real display size; older versions rebuild it from the
        // current size range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            Point size = new Point();
            Point maxSize = new Point();
            display.getMetrics(dm);
            display.getCurrentSizeRange(size, maxSize);
            // In portrait, width comes from the larger side of the smallest size and height from
            // the larger side of the largest size. Landscape swaps the two sources.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                dm.widthPixels = Math.max(size.x, size.y);
                dm.heightPixels = Math.max(maxSize.x, maxSize.y);
            } else {
                dm.widthPixels = Math.max(maxSize.x, maxSize.y);
                dm.heightPixels = Math.max(size.x, size.y);
            }
        }
        Log.d("Device", "API level: " + Build.VERSION.SDK_INT + " size: " + dm.widthPixels + "x" + dm.heightPixels + " @" + dm.density);
        return dm;
    }

    public static boolean hasMinSmallestWidth(int smallest) {
        Point displaySize = getDisplaySizeDp();
        // Example: 1080x1920 px at density 3 is 360x640 dp, so the smaller side, 360, fails a 720
        // test.
        return Math.min(displaySize.x, displaySize.y) >= smallest;
    }

    public static boolean isTabletSize(float width, float height) {
        DisplayMetrics dm = getDisplayMetrics();

        // Example: 1600x2560 px at density 2 gives a smallest width of 800 dp, which passes the
        // 600 dp threshold.
        float smallestWidth = Math.min(width, height) / dm.density;
        return smallestWidth >= 600;
    }

    public static boolean matchesOrientation(int sizeFlag) {
        boolean isTabletSize = isLargeScreenLayout();
        // The device's real orientation isn't read: large-screen layouts count as portrait and all
        // others as landscape. Bit 1 accepts portrait and bit 2 accepts landscape, so flags 3
        // always match, 1 matches only on large screens and 2 only elsewhere.
        int orientation = (isTabletSize ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
        return (orientation == Configuration.ORIENTATION_PORTRAIT && ((sizeFlag & 1) == 1)) ||
                (orientation == Configuration.ORIENTATION_LANDSCAPE && ((sizeFlag & 2) == 2));
    }

    public static Point getDisplaySizeDp() {
        DisplayMetrics displayMetrics = getDisplayMetrics();

        float scalingFactor = displayMetrics.density;
        float widthDp = displayMetrics.widthPixels / scalingFactor;
        float heightDp = displayMetrics.heightPixels / scalingFactor;

        Log.d("Device:displaySize()", "scaleFactor=" + scalingFactor + " widthDp=" + widthDp + " heightDp=" + heightDp);
        // The cast truncates, so 360.7 dp becomes 360.
        return new Point((int) widthDp, (int) heightDp);
    }

    public static boolean isHighDensity() {
        return getDisplayMetrics().density > 1;
    }

    public static boolean wasActivityRecreated(Context context) {
        // A non-null retained instance means the activity was rebuilt after a configuration
        // change.
        return context instanceof AppCompatActivity && ((AppCompatActivity) context).getLastCustomNonConfigurationInstance() != null;
    }

    public static boolean isAutoRotateEnabled() {
        // A missing setting reads as 0, which counts as disabled.
        return android.provider.Settings.System.getInt(TheChurchApp.getAppContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isLargeScreenLayout() {
        Context context = TheChurchApp.getAppContext();
        boolean isLayout = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Both the configuration size class and the measured smallest width must agree.
        if (isLayout) {
            DisplayMetrics dm = getDisplayMetrics();
            isLayout = isTabletSize(dm.widthPixels, dm.heightPixels);
        }
        return isLayout;
    }

    public static boolean isAtLeast720dp() {
        return hasMinSmallestWidth(720);
    }

    public static int getVisibleTop(View view) {
        Rect rn = new Rect();
        view.getWindowVisibleDisplayFrame(rn);
        return rn.top;
    }

    public static int getSmallestDimension() {
        // Computed once and then fixed for the process. It takes the smaller side, so it is the
        // same in either orientation.
        if (cachedMinDimension == 0) {
            DisplayMetrics dm = getDisplayMetrics();
            cachedMinDimension = Math.min(dm.widthPixels, dm.heightPixels);
        }
        return cachedMinDimension;
    }
}
