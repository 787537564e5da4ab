package com.lanmetra.util;

import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.imageloader.AppComponentFactory;

/**
 * Sets up the logo loader of an image: the app's logo, tinted and centred in the view with id
 * logo_loader_container, which sits under the image and shows while the image loads. Views
 * without a logo loader container are left as they are.
 */
public class ImageBinder {

    /**
     * Share of the smaller side of the image that the logo takes when the caller gives no scale.
     */
    private static final float DEFAULT_LOGO_SCALE = 0.7f;

    /**
     * Logo loader of the image size, tinted with the theme's block accent colour.
     */
    public static void bind(AppComponentFactory component, View view, int width, int height) {
        // The tint is parsed from the theme palette's blockAccent hex on every call, so a palette
        // change shows on the next bind.
        bind(component, view, width, height, ColorUtils.parseColor(AppInstance.getThemePalette().blockAccent));
    }

    public static void bind(AppComponentFactory component, View view, int width, int height, int color) {
        setupLogoLoader(component, view, width, height, color, DEFAULT_LOGO_SCALE, true);
    }

    /**
     * @param setContainerSize whether the container itself is given the image size
     */
    public static void setupLogoLoader(AppComponentFactory component, View view, int width, int height, int color,
                                       float scale, boolean setContainerSize) {
        // Only the view's own subtree is searched; a layout without the container is skipped with
        // no other effect.
        View container = view.findViewById(R.id.logo_loader_container);
        if (container == null) {
            return;
        }

        if (setContainerSize) {
            // The container must already have layout params, which it gets from its parent layout,
            // or this throws.
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = width;
            params.height = height;
            container.setLayoutParams(params);
        }

        // The container is empty in the layouts; the logo is its one child, added on first use.
        FrameLayout frame = (FrameLayout) container;
        // E.g. 300 x 200 at scale 0.7 gives a 140 px logo; a side of 0 gives a 0 px logo.
        int logoSize = (int) (Math.min(width, height) * scale);
        // The container must be a FrameLayout whose first child, if any, is an ImageView; reusing
        // that child keeps rebinds from stacking logos.
        ImageView logo = (ImageView) frame.getChildAt(0);
        if (logo == null) {
            logo = new ImageView(frame.getContext());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(logo);
        }
        // Params are set on every call because the image size, and so the logo size, can change
        // between binds.
        logo.setLayoutParams(new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER));
        // SRC_IN paints the logo's shape in the one colour.
        logo.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        component.load(R.mipmap.icon).into(logo);
    }

    public static void setLogoLoaderVisibility(View view, int visibility) {
        View container = view.findViewById(R.id.logo_loader_container);
        if (container != null) {
            container.setVisibility(visibility);
        }
    }
}
