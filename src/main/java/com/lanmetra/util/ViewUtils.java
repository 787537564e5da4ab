package com.lanmetra.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * View helpers: inflating, binding text, showing and hiding, and applying palette colors.
 */
public class ViewUtils {
    /**
     * Inflates the layout into the root when one is given, in which case the root is returned.
     */
    public static View inflate(int layoutResId, ViewGroup root, Context context) {
        // With a root the layout is attached and the root returned; without one, the layout root's
        // own layout params are dropped.
        return LayoutInflater.from(context).inflate(layoutResId, root);
    }

    /**
     * Sets the text of the child with the given id. With hideIfEmpty the child is shown only when
     * the text is not empty.
     */
    public static void setText(View root, int viewId, CharSequence text, boolean hideIfEmpty) {
        // A null root, a missing child or one that is not a TextView is ignored.
        View view = root != null ? root.findViewById(viewId) : null;
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            if (hideIfEmpty)
                setVisible(view, StringUtils.isNotEmpty(text));
        }
    }

    /**
     * Sets the text size, in scaled pixels, of the child with the given id.
     */
    public static void setTextSize(View root, int viewId, float size) {
        // Unlike setText, root must not be null here, nor in hideView or applyColor by id.
        View view = root.findViewById(viewId);
        if (view instanceof TextView)
            ((TextView) view).setTextSize(size);
    }

    public static void applyTextStyle(View view, int styleResId) {
        if (view instanceof TextView)
            TextViewCompat.setTextAppearance((TextView) view, styleResId);
    }

    public static void setVisible(View view, boolean visible) {
        // Hidden means GONE, so the view takes no space.
        changeVisibility(view, visible ? View.VISIBLE : View.GONE, null);
    }

    /**
     * Shows or hides the view with a fade.
     */
    public static void setVisibleAnimated(View view, boolean visible, Context context) {
        changeVisibility(view, visible ? View.VISIBLE : View.GONE, context);
    }

    /**
     * Shows the view, or hides it with the given visibility (GONE or INVISIBLE), fading when
     * animated.
     */
    public static void setVisibility(View view, boolean visible, int hiddenVisibility, boolean animated) {
        // A context is passed only to ask for the fade; a null view is left to changeVisibility.
        changeVisibility(view, visible ? View.VISIBLE : hiddenVisibility, (animated && view != null) ? view.getContext() : null);
    }

    /**
     * A view that already has the visibility is left alone; with a context the change fades.
     */
    private static void changeVisibility(View view, int visibility, Context fadeContext) {
        // Skipping an unchanged visibility keeps repeated calls from restarting the fade.
        if (view != null && view.getVisibility() != visibility) {
            if (fadeContext != null) {
                int animResId = (visibility == View.VISIBLE) ? android.R.anim.fade_in : android.R.anim.fade_out;
                view.startAnimation(AnimationUtils.loadAnimation(fadeContext, animResId));
            }
            view.setVisibility(visibility);
        }
    }

    public static void hideView(View root, int viewId) {
        setVisible(root.findViewById(viewId), false);
    }

    public static void applyColor(View root, int viewId, String hex) {
        applyColor(root.findViewById(viewId), hex);
    }

    public static void applyColor(View view, String hex) {
        applyColor(view, ColorUtils.parseColor(hex));
    }

    /**
     * Colors the foreground of the view: the text of a text view, the image of an image view, or
     * the spinner of a progress bar.
     */
    public static void applyColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        } else if (view instanceof ProgressBar && ((ProgressBar) view).getIndeterminateDrawable() != null) {
            ((ProgressBar) view).getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colors the view's background drawable, keeping its shape, or sets a plain background color
     * when it has none.
     */
    public static void applyBackgroundColor(View view, String hex) {
        if (view == null)
            return;

        int color = ColorUtils.parseColor(hex);
        Drawable background = view.getBackground();
        if (background != null) {
            // mutate, as above, keeps the tint on this view only; SRC_IN keeps the drawable's
            // shape.
            background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            view.setBackgroundColor(color);
        }
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        // Looked up by name in the system's resources; 0 when the device has no such dimension.
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    public static int dpToPx(double dp) {
        // E.g. 16 dp at density 2.0 is 32 px, rounded to the nearest pixel.
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * A dimension resource in scaled pixels, as TextView.setTextSize(float) takes it.
     */
    public static float getScaledTextSize(Context context, int dimenResId) {
        Resources resources = context.getResources();
        // E.g. 48 px at scaledDensity 3.0 is 16 sp.
        return resources.getDimension(dimenResId) / resources.getDisplayMetrics().scaledDensity;
    }

    /**
     * Releases the images a view that is going away holds, so they can be collected; the view
     * and its children are left in place.
     */
    public static void cleanupView(View view) {
        // Image views drop their drawable; backgrounds of any view are left, and nested groups are
        // walked to the bottom.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                cleanupView(group.getChildAt(i));
        }
    }
}
