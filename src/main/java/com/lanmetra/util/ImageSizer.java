package com.lanmetra.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

/**
 * Turns the layout size of an image view into the pixel size an image is chosen for: a side that
 * matches its parent counts as the whole display, a side that wraps its content as unknown (0),
 * and a size larger than the display is scaled down, keeping its aspect ratio, to fit it.
 */
public class ImageSizer {
    private static final ImageSizer instance = new ImageSizer();

    public static ImageSizer getInstance() {
        return instance;
    }

    /**
     * E.g. a 1080 x 1920 display and a 2160 x 1000 size give scale 0.5 and 1080 x 500.
     */
    public Point scaleSize(Point size) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int width = resolve(size.x, dm.widthPixels);
        int height = resolve(size.y, dm.heightPixels);

        float scale = 1f;
        if (width > dm.widthPixels) {
            scale = (float) dm.widthPixels / width;
        }
        // The height is checked after the width scale is applied, so the smaller of the two scales
        // wins.
        if (height * scale > dm.heightPixels) {
            scale = (float) dm.heightPixels / height;
        }

        return new Point(Math.round(width * scale), Math.round(height * scale));
    }

    private static int resolve(int layoutSize, int displaySize) {
        if (layoutSize == ViewGroup.LayoutParams.MATCH_PARENT) {
            return displaySize;
        }
        // WRAP_CONTENT and any other negative value become 0; sizes are never enlarged.
        return Math.max(layoutSize, 0);
    }
}
