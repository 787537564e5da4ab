package com.lanmetra.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Image loading for one screen, on Glide. create() hands out the loader tied to the lifecycle of an
 * activity or fragment, so its requests pause and stop with that screen; load() starts a request
 * that is configured in a chain and ends with into(view).
 */
public class AppComponentFactory {

    private final RequestManager requestManager;

    private final Context context;

    private AppComponentFactory(RequestManager requestManager, Context context) {
        this.requestManager = requestManager;
        this.context = context;
    }

    public static AppComponentFactory create(Context context) {
        // For an Activity, Glide ties requests to its lifecycle; an application context ties them
        // to the whole app.
        return new AppComponentFactory(Glide.with(context), context);
    }

    public static AppComponentFactory create(Fragment fragment) {
        // Requests follow the fragment's own lifecycle; the activity is kept only for
        // onTrimMemory.
        return new AppComponentFactory(Glide.with(fragment), fragment.getActivity());
    }

    /**
     * Starts a request for a URL string, a file or any other model Glide can load. A null model
     * clears the target view.
     */
    public Request load(Object model) {
        return new Request(requestManager.load(model));
    }

    /**
     * Cancels any pending load into the view and frees what it showed.
     */
    public void clear(View view) {
        requestManager.clear(view);
    }

    public void onTrimMemory(int level) {
        // Acts on the app-wide Glide instance, so images of every screen are trimmed, not only
        // this one.
        Glide.get(context).onTrimMemory(level);
    }

    /**
     * One image request; each option is applied to the request as it is set.
     */
    public static class Request {

        private final RequestBuilder<Drawable> builder;

        private Request(RequestBuilder<Drawable> builder) {
            this.builder = builder;
        }

        public Request centerCrop() {
            // Each apply merges into the builder's options. A later call for the same option
            // overrides an earlier one.
            builder.apply(RequestOptions.centerCropTransform());
            return this;
        }

        public Request diskCacheStrategy(DiskCacheStrategy strategy) {
            builder.apply(RequestOptions.diskCacheStrategyOf(strategy));
            return this;
        }

        public Request signature(Key signature) {
            // A different signature makes a different cache key, so new content at the same model
            // is not served from cache.
            builder.apply(RequestOptions.signatureOf(signature));
            return this;
        }

        public Request transform(Transformation<Bitmap> transformation) {
            builder.apply(RequestOptions.bitmapTransform(transformation));
            return this;
        }

        public Request transition(TransitionOptions<?, ? super Drawable> transition) {
            builder.transition(transition);
            return this;
        }

        public void into(ImageView view) {
            // Only this call starts the load; options set before it take effect.
            builder.into(view);
        }
    }
}
