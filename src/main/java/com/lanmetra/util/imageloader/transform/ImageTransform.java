package com.lanmetra.util.imageloader.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lanmetra.util.BitmapTools;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide transformation that scales an image to a width in pixels, keeping its aspect ratio, the
 * way cached images are handed out at the width they are shown at.
 */
public class ImageTransform extends BitmapTransformation {
    private static final String ID = "com.lanmetra.util.imageloader.transform.ImageTransform";

    private final int dimension;

    /**
     * @param context   the context of the view the image goes into; the width is already in pixels
     * @param dimension width of the result, in pixels
     */
    public ImageTransform(Context context, int dimension) {
        this.dimension = dimension;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored, so the result depends on dimension alone. That is
        // why equals, hashCode and the cache key use nothing else.
        return BitmapTools.BitmapOps.scale(dimension, toTransform);
    }

    @Override
    public boolean equals(Object o) {
        // Glide compares transformations when it reuses cached results; equal widths count as the
        // same.
        return o instanceof ImageTransform && ((ImageTransform) o).dimension == dimension;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + dimension;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        // Width as 4 big-endian bytes after the ID: 300 adds 00 00 01 2C. Equal instances must
        // give the same bytes.
        messageDigest.update(ByteBuffer.allocate(4).putInt(dimension).array());
    }
}
