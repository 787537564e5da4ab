package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

/**
 * Bitmap operations for the image views.
 */
public class BitmapTools {
    public static class BitmapOps {
        /** Makes a bitmap. */
        public interface BitmapCreator {
            Bitmap create();
        }

        /** The background artwork is drawn from a copy this many times smaller, which blurs it. */
        private static final int BLUR_FACTOR = 16;

        /**
         * Runs the creator; null when memory runs out.
         */
        public static Bitmap create(BitmapCreator creator) {
            try {
                return creator.create();
            } catch (OutOfMemoryError e) {
                Log.w("BitmapTools", "Out of memory creating a bitmap");
                return null;
            }
        }

        public static Bitmap copy(final Bitmap bitmap) {
            return create(new BitmapCreator() {
                @Override
                public Bitmap create() {
                    // getConfig can return null for some formats, and those are copied as
                    // ARGB_8888. The false makes the copy immutable.
                    return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                }
            });
        }

        /**
         * The bitmap scaled to the given width, keeping its aspect ratio.
         */
        public static Bitmap scale(final int width, final Bitmap bitmap) {
            // Returns the same instance, not a copy, when the width already matches.
            if (bitmap.getWidth() == width)
                return bitmap;

            // For example, 400x300 scaled to width 200 gives height 150. The height is at least 1,
            // so a very wide bitmap keeps one row.
            final int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
            return create(new BitmapCreator() {
                @Override
                public Bitmap create() {
                    return Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
            });
        }

        /**
         * The bitmap drawn at width x height with corners of the given radius; a radius of half
         * the width makes a square bitmap a circle.
         */
        public static Bitmap roundCorners(final Bitmap bitmap, final int width, final int height, final float radius) {
            return create(new BitmapCreator() {
                @Override
                public Bitmap create() {
                    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);

                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();
                    // The scale stretches the bitmap to fill width x height, which can change its
                    // aspect ratio. CLAMP repeats the edge pixels beyond it.
                    matrix.setScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                    shader.setLocalMatrix(matrix);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setShader(shader);
                    canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
                    return result;
                }
            });
        }

        /**
         * A blurred copy of the artwork for the background behind it: scaled down and back up with
         * filtering.
         */
        public static Bitmap transform(final Bitmap bitmap) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            return create(new BitmapCreator() {
                @Override
                public Bitmap create() {
                    // For example, 800x600 shrinks to 50x37 and is stretched back, so each pixel
                    // becomes a smooth block about 16 pixels wide. Each side is at least 1 pixel.
                    Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / BLUR_FACTOR), Math.max(1, height / BLUR_FACTOR), true);
                    return Bitmap.createScaledBitmap(small, width, height, true);
                }
            });
        }
    }
}
