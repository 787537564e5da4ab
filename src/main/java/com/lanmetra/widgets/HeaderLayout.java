/*
 * Builds a header view by inflating a layout with data binding, binding the first item of a Header
 * to it and tinting a background circle to match that item's image. The Builder collects the
 * Activity, layout id, Header and an optional target view id, and build() runs initView, which
 * wires everything in a fixed order. The icon is fetched asynchronously: ImageLoader fills
 * iconBitmaps and then calls imageLoadComplete. That hands the first bitmap to two AsyncTasks, one
 * copying it into the target view and one rounding it into header_icon. An insertion at the start
 * of the header's item list rebinds the item and recomputes the tint.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableList;
import android.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.creekroad.BR;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.BitmapTools;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;

import java.net.URL;
import java.util.ArrayList;

public class HeaderLayout
        extends RelativeLayout
        implements ImageLoader.ImageLoadListener {

    /**
     * Each setter writes straight into one HeaderLayout created up front; nothing is inflated
     * until build() runs initView.
     */
    public static class Builder {

        HeaderLayout view = null;

        public Builder(Context context) {
            view = new HeaderLayout(context);
            // An Activity is required because inflation uses its inflater service and both icon
            // tasks look views up through activity.findViewById. Any other kind of Context leaves
            // activity null, so build() returns null.
            if (view.getContext() instanceof Activity) {
                view.activity = (Activity) view.getContext();
            }
        }

        public Builder setTargetViewId(int targetViewId) {
            view.targetViewId = targetViewId;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            view.layoutId = layoutId;
            return this;
        }

        public Builder setHeader(Header header) {
            view.header = header;
            return this;
        }

        public HeaderLayout build() {
            // Returns null instead of throwing, so callers must check the result. The target view
            // id is not required here.
            if (view.activity == null || view.layoutId == -1 || view.header == null) {
                return null;
            } else {
                return view.initView();
            }
        }

    }

    private Activity activity = null;
    private int layoutId;

    private int targetViewId;

    /**
     * Filled by ImageLoader.loadIntoList; only element 0 is ever read.
     */
    private ArrayList<Bitmap> iconBitmaps = new ArrayList<>();

    private Header header = null;

    private ViewDataBinding binding = null;

    public HeaderLayout(Context context) {
        super(context);
    }

    private HeaderLayout initView() {
        // Passing true attaches the inflated views to this layout, which is what lets findViewById
        // on this find background_circle and header_icon_default afterwards.
        binding = DataBindingUtil.inflate((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), layoutId, this, true);
        observeItems();
        bindHeaderItem();
        loadIcon();
        // Runs last because updateBackgroundTint needs the inflated background_circle and the item
        // that bindHeaderItem has just bound.
        bindColors();
        return this;
    }


    private void bindColors() {
        binding.setVariable(BR.iconRes, ColorUtils.parseColor(AppInstance.getThemePalette().block));
        binding.setVariable(BR.textColor, ColorUtils.parseColor(AppInstance.getThemePalette().secondaryAccent));
        updateBackgroundTint();
    }

    private void bindHeaderItem() {
        HeaderItem headerItem = getHeaderItem();
        if (headerItem != null) {
            binding.setVariable(BR.item, headerItem);
            // Any property change on the item recomputes the tint, since getHasSubtitle decides
            // between the default circle color and the image color.
            headerItem.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable observable, int propertyId) {
                    updateBackgroundTint();
                }
            });
        }
    }

    private String getAverageColorHex() {
        String colorStr = null;
        // A header with no items yet has no images, so no color.
        HeaderItem headerItem = getHeaderItem();
        ImageSet adjustedImageSet = (headerItem != null) ? headerItem.images : null;
        if (adjustedImageSet != null) {
            // Takes the color of the image spec chosen for the icon size; the spec's color may
            // itself be null or empty, which getBackgroundColor handles.
            colorStr = adjustedImageSet.getOptimalImageSpec(getIconSize(), 0).color;
        }
        return colorStr;
    }

    private void updateBackgroundTint() {
        int bgTintColor;
        HeaderItem headerItem = getHeaderItem();
        // The item counts as loaded only when it has a subtitle; until then the circle keeps the
        // default resource color.
        boolean isHeaderLoaded = (headerItem != null && headerItem.getHasSubtitle());
        if (isHeaderLoaded) {
            bgTintColor = getBackgroundColor();
        } else {
            bgTintColor = getResources().getColor(R.color.app_menu_header_icon_background_circle_default);
        }

        View backgroundCircle = findViewById(R.id.background_circle);
        if (backgroundCircle != null) {
            // When the layout has no background_circle view, no tint is applied.
            ViewCompat.setBackgroundTintList(backgroundCircle, ColorStateList.valueOf(bgTintColor));
        }
    }

    private HeaderItem getHeaderItem() {
        HeaderItem item = null;
        if (header != null && header.items != null && !header.items.isEmpty()) {
            // Only the first item is ever shown, so every caller works from index 0.
            item = header.getItem(0);
        }
        return item;
    }

    private int getIconSize() {
        // getDimension returns pixels as a float; the cast truncates it.
        return (int) getResources().getDimension(R.dimen.settings_header_icon_size);
    }

    private URL getIconUrl() {
        // Null while the header has no items, as during a build before they are inserted.
        HeaderItem headerItem = getHeaderItem();
        return (headerItem != null) ? headerItem.getImageUrl(getIconSize()) : null;
    }

    private void loadIcon() {
        // Cleared first so imageLoadComplete can never pick up a bitmap from an earlier load.
        iconBitmaps.clear();
        URL iconUrl = getIconUrl();
        if (iconUrl != null) {
            ImageLoader.loadIntoList(iconBitmaps, iconUrl.toString(), true, this);
        }

        ImageView defaultIcon = (ImageView) findViewById(R.id.header_icon_default);
        if (defaultIcon != null) {
            // The default icon is set from the local cache whether or not an icon URL exists.
            defaultIcon.setImageBitmap(LocalCache.getCachedBitmap("icon_account_user", (int) getResources().getDimension(R.dimen.app_menu_header_icon_default_size)));
        }
    }

    @Override
    public void imageDownloadFailed(ImageView imageView) {

    }

    @Override
    public void imageLoadComplete(ImageView imageView, boolean loadedFromCache) {
        // Guards against a completion callback that left the list empty.
        if (iconBitmaps.size() > 0) {
            Bitmap bitmap = iconBitmaps.get(0);
            // A target id of -1 means there is no extra view to fill.
            if (targetViewId != -1) {
                loadIntoView(bitmap, targetViewId);
            }
            loadCircularIcon(bitmap, R.id.header_icon);
        }
    }

    private void loadCircularIcon(Bitmap bitmap, final int resId) {
        AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Object... params) {
                return processInBackground(params);
            }

            protected Bitmap processInBackground(Object... params) {
                if (params.length > 0) {
                    try {
                        Bitmap bitmap = (Bitmap) params[0];

                        int resolution = bitmap.getWidth();
                        // The width is used for both sides, and the radius is half of it. For
                        // example, a 96 px bitmap gets a 48 px radius, which makes a circle.
                        return BitmapTools.BitmapOps.roundCorners(bitmap, resolution, resolution, resolution / 2.0f);
                    } catch (Exception e) {
                        /* Ignore */
                    }
                }
                // Any failure yields null, and showResult then sets a null bitmap on the view.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showResult(result);
            }

            protected void showResult(Bitmap result) {
                // The view is looked up in the whole Activity rather than in this layout.
                ImageView imageView = (ImageView) activity.findViewById(resId);
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                }
            }
        };

        // On API 11 and above the tasks run on the thread pool so the two icon tasks can run side
        // by side. Older releases use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        } else {
            task.execute(bitmap);
        }
    }

    private void loadIntoView(Bitmap bitmap, final int resId) {
        AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Object... params) {
                return processInBackground(params);
            }

            protected Bitmap processInBackground(Object... params) {
                if (params.length > 0) {
                    try {
                        // The target view gets its own copy rather than the bitmap that is also
                        // being rounded.
                        return BitmapTools.BitmapOps.copy((Bitmap) params[0]);
                    } catch (Exception e) {
                        /* Ignore */
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showResult(result);
            }

            protected void showResult(Bitmap result) {
                View view = activity.findViewById(resId);
                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(result);
                    // The view is hidden first so setVisibleAnimated can animate it into view.
                    imageView.setVisibility(View.INVISIBLE);
                    ViewUtils.setVisibleAnimated(view, true, getContext());
                } else if (view != null) {
                    // A target that is not an ImageView shows the bitmap as its background
                    // instead.
                    view.setBackgroundDrawable(new BitmapDrawable(result));
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        } else {
            task.execute(bitmap);
        }
    }

    public int getBackgroundColor() {
        String hex = getAverageColorHex();
        // The color falls back through three sources: image color, then header.tintColorHex, then
        // the app's brand color. For example, an image spec with no color and a header with
        // tintColorHex set yields that hex.
        if (StringUtils.isEmpty(hex)) {
            hex = header.tintColorHex;
        }

        int color;
        if (StringUtils.hasText(hex)) {
            color = ColorUtils.parseColor(hex);
        } else {
            color = AppInstance.getCurrent().getBrandColor();
        }
        return color;
    }

    public int getScrimColor() {
        int color;
        // When there is an icon URL, the image's own color is parsed directly, with no fallback.
        if (getIconUrl() != null) {
            color = ColorUtils.parseColor(getAverageColorHex());
        } else {
            color = getBackgroundColor();
        }
        return color;
    }

    private void observeItems() {
        if (header.items != null) {
            final HeaderLayout headerLayout = this;
            header.items.addOnListChangedCallback(new ObservableList.OnListChangedCallback<ObservableList<HeaderItem>>() {

                @Override
                public void onItemRangeChanged(ObservableList<HeaderItem> tObservableList, int positionStart, int itemCount) {
                }

                @Override
                public void onItemRangeInserted(ObservableList<HeaderItem> tObservableList, int positionStart, int itemCount) {
                    // Only an insertion at position 0 changes which item is shown, for example
                    // when the list first fills from empty. Other changes are ignored.
                    if (positionStart == 0 && itemCount > 0) {
                        headerLayout.bindHeaderItem();
                        headerLayout.updateBackgroundTint();
                    }
                }

                @Override
                public void onItemRangeMoved(ObservableList<HeaderItem> tObservableList, int fromPosition, int toPosition, int itemCount) {
                }

                @Override
                public void onItemRangeRemoved(ObservableList<HeaderItem> tObservableList, int positionStart, int itemCount) {
                }

                @Override
                public void onChanged(ObservableList<HeaderItem> tObservableList) {
                }
            });
        }
    }
}
