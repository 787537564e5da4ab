/*
 * Loads bitmaps from URLs into image views or lists through one Downloader listener, with an
 * in-memory LRU cache in front. Each request becomes an ImageJob. enqueue checks the cache first
 * and answers synchronously on a hit; otherwise the Downloader fetches the bytes.
 * onDownloadComplete then decodes them on a thread pool, optionally scaling to the view width,
 * caches the result and delivers it on the main thread. Views are tagged with their URL, so
 * duplicate requests are dropped and late results aren't painted onto rebound views.
 * loadCacheImage takes a separate path through Glide and doesn't use this cache.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.util.imageloader.transform.ImageTransform;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.download.Downloader;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ImageLoader implements Downloader.DownloadListener {
    // max cache size is 50MB
    private static LruCache<String, Bitmap> memoryCache;
    /**
     * The private constructor runs during class initialization and is what creates memoryCache;
     * every static method relies on that.
     */
    private static ImageLoader instance = new ImageLoader();

    private ImageLoader() {
        // The budget is in kilobytes: 20% of the maximum heap, capped at 51200 KB. Example: a 256
        // MB heap gives 52428 KB, capped to 51200; a 128 MB heap gives 26214 KB.
        int memClass = (int) ((Runtime.getRuntime().maxMemory() / 1024));
        int memPct = (int) (memClass * 0.2f);
        int maxCacheSize = Math.min(memPct, 51200);
        // cache size is measured in kilobytes
        memoryCache = new LruCache<String, Bitmap>(maxCacheSize) {
            protected int sizeOf(String key, Bitmap value) {
                return byteSize(key, value);
            }

            protected int byteSize(String key, Bitmap value) {
                // Entries are weighed in whole kilobytes to match the budget's unit, so a bitmap
                // under 1 KB weighs 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int size = 1;

        // Halves both sides once, then doubles the factor while both halved sides divided by it
        // still exceed the request, so the result is a power of two. Example: 4000x3000 to 500x500
        // gives halves 2000 and 1500; the factor goes 1, 2, 4 and stops because 1500/4 = 375 is
        // not above 500.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;
            while (heightRatio / size > reqHeight && widthRatio / size > reqWidth) size *= 2;
        }

        return size;
    }

    public static void clearCache() {
        Log.i("ImageLoader", "Cache was emptied");
        memoryCache.evictAll();
        System.gc();
    }

    public static void loadImage(ImageView view, String url, boolean shouldCache) {
        // These overloads pass showPlaceholder on as the job's scaled-decode flag; no placeholder
        // is drawn.
        loadImage(view, url, shouldCache, false);
    }

    public static void loadImage(ImageView view, String url, boolean shouldCache, ImageLoadListener listener) {
        loadImage(view, url, shouldCache, false, listener);
    }

    public static void loadImage(ImageView view, String url, boolean shouldCache, boolean showPlaceholder) {
        loadImage(view, url, shouldCache, showPlaceholder, (ImageLoadListener) null);
    }

    public static void loadIntoList(List<Bitmap> list, String url, boolean shouldCache, ImageLoadListener listener) {
        loadIntoList(list, url, shouldCache, listener, 0);
    }

    public static void loadIntoList(List<Bitmap> list, String url, boolean shouldCache, ImageLoadListener listener, int size) {
        BitmapCallback callback = createListCallback(list, listener);
        // Lists always set the scaled-decode flag, but a size of 0 turns scaled decoding off, so
        // the four-argument form decodes at full size.
        instance.enqueue(url, shouldCache, true, size, callback);
    }

    public static void loadImage(ImageView view, String url, boolean shouldCache, boolean showPlaceholder, ImageLoadListener listener) {
        loadImage(view, url, shouldCache, showPlaceholder, createCallback(view, url, listener));
    }

    public static void loadImage(ImageView view, String url, boolean shouldCache, boolean showPlaceholder, BitmapCallback callback) {
        // this ensures that multiple calls on the same thread with the same url will be ignored
        if (view != null && url != null && !isViewTagged(view, url)) {
            // setting the tag here will prevent an image from being loaded multiple times
            view.setTag(url);
            // A laid-out view's width is used as the target for both sides.
            if (view.getWidth() > 0 && view.getHeight() > 0)
                instance.enqueue(url, shouldCache, showPlaceholder, view.getWidth(), callback);
            else {
                // Wait until anything affecting the width/height has finished
                view.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // On the first pre-draw the listener removes itself, enqueues with
                                // the width known at that point, and returns true so the frame
                                // still draws.
                                if (view.getViewTreeObserver().isAlive())
                                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                                instance.enqueue(url, shouldCache, showPlaceholder, view.getWidth(), callback);
                                return true;
                            }
                        });
            }
        }
    }

    private static BitmapCallback createCallback(final ImageView view, final String url, final ImageLoadListener listener) {
        return new BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, boolean isFromCache) {
                // The tag check skips a view that was rebound to another URL in the meantime; the
                // listener is still notified.
                if (view != null && url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }

                if (listener != null) {
                    listener.imageLoadComplete(view, isFromCache);
                }
            }

            @Override
            public void onFailed() {
                if (view != null && url.equals(view.getTag())) {
                    view.setImageBitmap(null);
                }

                if (listener != null) {
                    listener.imageDownloadFailed(view);
                }
            }
        };
    }

    private static BitmapCallback createListCallback(final List<Bitmap> list, final ImageLoadListener listener) {
        return new BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap, boolean isFromCache) {
                if (list != null) {
                    // Bitmaps are appended in completion order, which may differ from request
                    // order. The listener gets a null view.
                    list.add(bitmap);
                }

                if (listener != null) {
                    listener.imageLoadComplete(null,isFromCache);
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.imageDownloadFailed(null);
                }
            }
        };
    }

    public static void loadCacheImage(AppComponentFactory appComponent, ImageView iv, int cacheId, int dimension, String url) {
        if (iv != null && url != null) {
            // Disk caching is off, and the signature combines the URL with the app cache version,
            // so a new cache version forces a fresh load.
            appComponent.load(LocalCache.getCacheImageItem(url, cacheId))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(new ObjectKey(String.format("%s_%s", url, TheChurchApp.getCacheVersion())))
                    .transform(new ImageTransform(iv.getContext(), dimension))
                    .into(iv);
        }
    }

    @SuppressWarnings("unused")
    public static void removeFromCache(String url) {
        memoryCache.remove(url);
    }

    private void enqueue(String url, boolean shouldCache, boolean showPlaceholder, int viewSize, BitmapCallback callback) {
        ImageJob job = new ImageJob(url, shouldCache, showPlaceholder, viewSize, callback);
        // On a cache hit the bitmap is delivered inside this call and no download starts.
        if (shouldBeginDownload(job.url, null, job))
            Downloader.download(job.url, job, this);
    }

    /**
     * isViewTagged prevents queuing the same image that is already associated with a view it to load
     * more than once.  This can occur when view holders are being rebound because the layout changed.
     *
     * @param view ImageView to check
     * @param url  URL with which the ImageView has been tagged
     * @return true is the specified url matches the tag on {@param view}
     */
    public static boolean isViewTagged(ImageView view, String url) {
        Object tag = view.getTag();
        // The instanceof test already excludes null.
        return tag != null && tag instanceof String && ((String) tag).equals(url);
    }

    public static boolean isCached(String url) {
        // Checks memory only, so an image that is still downloading reads as false.
        return url != null && memoryCache.get(url) != null;
    }

    public interface BitmapCallback {
        /**
         * Fires called upon completion of bitmap loading with bitmap that has been loaded
         * @param bmp Bitmap to display
         * @param isFromCache whether image came from memory cache or not
         */
        void onLoaded(Bitmap bmp, boolean isFromCache);

        void onFailed();
    }

    public interface ImageLoadListener {
        void imageLoadComplete(ImageView view, boolean isFromCache);

        void imageDownloadFailed(ImageView view);
    }

    @Override
    public void onDownloadComplete(final byte[] data, String url, String md5, Object userdata) {
        // At this point, we just have the bytes that came from the network.  It's now time to create
        // a bitmap out of them.
        final ImageJob job = (ImageJob) userdata;
        // Decoding runs on the shared thread pool so several images can decode in parallel;
        // onPostExecute then delivers on the main thread.
        new AsyncTask<Object, Void, Bitmap>() {
            protected Bitmap doInBackground(Object... params) {
                return decode(params);
            }

            protected void onPostExecute(Bitmap bmp) {
                deliver(bmp);
            }

            protected Bitmap decode(Object[] params) {
                Bitmap bmp = BitmapTools.BitmapOps.create(new BitmapTools.BitmapOps.BitmapCreator() {
                    @Override
                    public Bitmap create() {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Scaled decoding needs both the flag and a positive size. A bounds-only
                        // pass reads the dimensions, then the density pair makes the decoder scale
                        // the sampled image to a width of about job.size. Example: a 2000x1500
                        // image with size 500 is sampled by 2 to 1000 wide, then scaled by
                        // 1000/2000 to 500.
                        if (job.useDensity && job.size > 0) {
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            options.inDensity = options.outWidth;
                            options.inSampleSize = calculateInSampleSize(options, job.size, job.size);
                            options.inScaled = true;
                            options.inTargetDensity = job.size * options.inSampleSize;
                        }
                        options.inJustDecodeBounds = false;
                        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    }

                    ;
                });

                // The decoded bitmap is cached under the URL alone, whatever size it was decoded
                // at; later hits rescale it.
                if (bmp != null && job.shouldCache) {
                    memoryCache.put(job.url, bmp);
                }

                return bmp;
            }

            /**
             * Deliver the bitmap to the delegate response
             */
            protected void deliver(Bitmap bmp) {

                // A decode that returns null counts as a failed download.
                if (bmp != null) {
                    if (job.callback != null) {
                        // isFromCache is false because this bitmap came from the network.
                        job.callback.onLoaded(bmp, false);
                    }
                } else if (job.callback != null) {
                    job.callback.onFailed();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDownloadFailed(String url, String method, Object userdata) {
        ImageJob job = (ImageJob) userdata;
        if (job.callback != null) {
            job.callback.onFailed();
        }
        // Clearing the job drops its callback, so no further result reaches the caller.
        job.reset();
    }

    @Override
    public boolean shouldBeginDownload(String url, String method, Object userdata) {
        ImageJob job = (ImageJob) userdata;
        boolean result = true;
        if (memoryCache.get(job.url) != null) {
            result = false;
            Log.d("ImageLoader", "Skipping job and using cached bitmap for " + job.url);

            Bitmap bmp = memoryCache.get(job.url);
            // A cached bitmap is scaled to the requested size; with size 0 it is delivered as is.
            if (job.size > 0) {
                bmp = BitmapTools.BitmapOps.scale(job.size, bmp);
            }
            if (job.callback != null) {
                // Called on the requesting thread, before enqueue returns.
                job.callback.onLoaded(bmp, true);
            }

            job.reset();
        }

        return result;
    }

    @Override
    public void onProgressChanged(String url, Object userData, long bytesReceived, long totalBytes, long MD5Progress) {

    }

    /**
     * Per-request state that travels through the Downloader as userdata and is cast back in each
     * listener method.
     */
    private class ImageJob {
        public String url;
        public boolean shouldCache = false;
        /**
         * Carries the showPlaceholder argument of loadImage, and only takes effect together with a
         * positive size.
         */
        public boolean useDensity = false;
        public int size = 0;
        public BitmapCallback callback;

        public ImageJob(String url, boolean shouldCache, boolean useDensity, int size, BitmapCallback callback) {
            this.url = url;
            this.shouldCache = shouldCache;
            this.useDensity = useDensity;
            this.size = size;
            this.callback = callback;
        }

        public void reset() {
            url = null;
            shouldCache = false;
            useDensity = false;
            size = 0;
            callback = null;
        }

    }
}
