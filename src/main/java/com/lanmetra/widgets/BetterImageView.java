/*
 * Draws the normal image view content clipped to a rounded rectangle the size of the view when a
 * corner radius is set, and unclipped otherwise.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image can be drawn with rounded corners.
 */
public class BetterImageView extends ImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float cornerRadius = 0f;

    public BetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param radius corner radius in dp
     */
    public void setCornerRadius(int radius) {
        // Converts dp to pixels with the screen density; for example, 8 dp at density 2.0 gives a
        // 16 px radius, and 0 or less turns rounding off.
        cornerRadius = radius * getResources().getDisplayMetrics().density;
        // Clipping to a path needs a software layer before API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0f) {
            // The path is rebuilt from the current size on every draw so it follows layout
            // changes, and the fields are reused to avoid allocating.
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
