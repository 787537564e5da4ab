package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ListStyle;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageBinder;
import com.lanmetra.util.ImageSizer;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter that displays TableRow objects; items of other types get no
 * row content. Multi-selection is supported in edit mode.
 */
public class TableRowAdapter<T> extends ArrayAdapter<T> {

    /**
     * Log tag for errors raised while binding row views.
     */
    private static final String TAG = TableRowAdapter.class.getSimpleName();

    /**
     * Format string that describes selection.
     */
    public static final String SELECTED_ITEMS_FORMAT = "%d Selected";

    /**
     * Layout resource inflated for each row.
     */
    protected int rowLayoutResourceId;

    /**
     * Used to support multi-select in edit mode; subclasses that select size it to their items.
     */
    protected boolean[] selectedItems = new boolean[0];

    /**
     * If non-null, indicates that edit mode is being used for multi-select.
     */
    protected ActionMode editMode = null;

    /**
     * Image loading support.
     */
    protected AppComponentFactory glide = null;

    /**
     * Constructor that sets a context to work with, along with an item layout
     * resource ID. Data can be set via <code>setItems</code> method.
     *
     * @param context
     * @param glide
     * @param rowLayoutResourceId
     * @param items
     */
    public TableRowAdapter(Context context, AppComponentFactory glide, int rowLayoutResourceId, List<T> items) {
        super(context, rowLayoutResourceId, items);
        this.glide = glide;
        this.rowLayoutResourceId = rowLayoutResourceId;
    }

    /**
     * Returns the number of items that are selected in multi-select mode.
     * 
     * @return Number of items selected.
     */
    public int countSelectedItems() {
        int selected = 0;

        // Stays 0 until a subclass sizes selectedItems to its items.
        for (boolean item : selectedItems) {
            if (item) {
                selected++;
            }
        }

        return selected;
    }

    /**
     * Called to end edit mode. Finishes the action mode if it is active and
     * clears any selection.
     */
    public void endEditMode() {
        if (editMode != null) {
            // The field is cleared before finish() is called. If finish() calls back into this
            // method, the field is already null and finish() is not called twice.
            ActionMode tempEditMode = editMode;
            editMode = null;
            tempEditMode.finish();
        }

        // Only redraws when something was actually selected, which avoids a needless refresh.
        if (countSelectedItems() > 0) {
            Arrays.fill(selectedItems, false);
            this.notifyDataSetChanged();
        }
    }

    protected int getBlockAccentColor() {
        return ColorUtils.parseColor(AppInstance.getThemePalette().blockAccent);
    }

    protected int getBlockColor() {
        return ColorUtils.parseColor(AppInstance.getThemePalette().block);
    }

    protected int getBlockColorHolderId() {
        return R.id.logo_loader_container;
    }

    protected int getDimension(int id) {
        return (int) getContext().getResources().getDimension(id);
    }

    protected int getIndicatorHeight() {
        return getDimension(R.dimen.table_row_thumbnail_height);
    }

    protected int getIndicatorWidth() {
        return getDimension(R.dimen.table_row_thumbnail_width);
    }

    protected float getLogoLoaderScale() {
        return 0.7f;
    }

    protected String getString(int id) {
        return getContext().getResources().getString(id);
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        if (reuseView == null) {
            // Inflates with no parent, so the row's root layout parameters come from the layout
            // itself and not from the list.
            reuseView = ViewUtils.inflate(rowLayoutResourceId, null, getContext());
        }

        try {
            setupReusableView(position, reuseView, getItem(position));
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, e.toString());
        }

        return reuseView;
    }

    public boolean isEditMode() {
        return editMode != null;
    }

    protected boolean isEmptyTitleSetGone() {
        return false;
    }

    protected void loadImage(int position, ImageView imageView, String url) {
        // The image fades in over 400 milliseconds. A null URL is passed on to the loader as is.
        glide.load(url).centerCrop().transition(DrawableTransitionOptions.withCrossFade(400)).into(imageView);
    }

    public void setItems(List<T> items) {
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * As long as object supplied is a TableRow, row name and alternative fields
     * will be populated automatically, followed by the indicator content.
     * 
     * @param position
     * @param rowView
     * @param object
     */
    protected void setupReusableView(int position, View rowView, T object) {
        // The null check below can never succeed, because instanceof is false for null.
        if (object instanceof TableRow) {
            TableRow row = (TableRow) object;
            if (row == null) {
                // Unlikely case of null row
                row = new TableRow();
            }

            rowView.setTag(row);

            // Set the name (title)
            ViewUtils.setText(rowView, R.id.row_name, row.getName(), isEmptyTitleSetGone());

            // Set alternative text
            ViewUtils.setText(rowView, R.id.row_alt, row.getAlternative(), true);
            // The indicator is set up after the text fields, on the same recycled view.
            updateIndicatorContent(position, rowView, object);
        }
    }

    /**
     * Hiding the thumbnail cancels any pending load for it, so a recycled view never shows an
     * image meant for an earlier row.
     */
    protected void setupThumbnailView(int position, View rowView, ImageView thumbnail, ImageSet.ImageSpec spec, boolean isVisible) {
        String url = null;
        if (spec != null && spec.url != null) {
            url = spec.url.toString();
        }

        if (isVisible) {
            loadImage(position, thumbnail, url);
            ImageBinder.setLogoLoaderVisibility(rowView, View.VISIBLE);
        } else {
            if (thumbnail != null) {
                glide.clear(thumbnail);
            }

            ImageBinder.setLogoLoaderVisibility(rowView, View.GONE);
        }
    }

    protected boolean shouldSetLogoContainerSize() {
        return true;
    }

    protected boolean supportsIndicatorBackgroundColor(ListStyle indicatorStyle) {
        return indicatorStyle == ListStyle.DEFAULT || indicatorStyle == ListStyle.IMAGE;
    }

    protected boolean supportsIndicatorStyle(ListStyle indicatorStyle) {
        return true;
    }

    protected ListStyle updateIndicatorContent(int position, View rowView, T object) {
        ListStyle indicatorStyle = ListStyle.DEFAULT;
        TableRow row;

        if (object instanceof TableRow) {
            row = (TableRow) object;
        } else {
            row = null;
        }

        if (row == null) {
            // Row null or wrong instance, no indicator
            indicatorStyle = ListStyle.NONE;
        } else {
            ImageView thumbnail = (ImageView) rowView.findViewById(R.id.row_thumbnail);

            // The target size is the thumbnail's layout size, scaled, and it selects the best
            // image spec. This assumes the layout has a row_thumbnail view.
            Point targetSize = new Point(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
            targetSize = ImageSizer.getInstance().scaleSize(targetSize);
            ImageSet.ImageSpec imageSpec = row.getOptimalImageSpec(targetSize.x, targetSize.y);
            boolean hasImage = imageSpec != null && imageSpec.url != null;

            // Identify indicator style

            if (hasImage) {
                indicatorStyle = ListStyle.IMAGE;
            } else if (!StringUtils.isEmpty(row.getPosition()) && supportsIndicatorStyle(ListStyle.POSITION)) {
                indicatorStyle = ListStyle.POSITION;
            } else if (row.getDate() != null && supportsIndicatorStyle(ListStyle.DATE)) {
                indicatorStyle = ListStyle.DATE;
            } else if (supportsIndicatorStyle(ListStyle.NONE)) {
                indicatorStyle = ListStyle.NONE;
            }

            // STEP 0: Image. Must go first for ImageView recycling.

            // Stop any previous or queued animations
            if (thumbnail != null) {
                // Animations are cancelled before the image is loaded so a recycled view does not
                // finish an old fade over the new image.
                if (thumbnail.getAnimation() != null) {
                    thumbnail.getAnimation().cancel();
                    thumbnail.getAnimation().reset();
                }

                thumbnail.clearAnimation();
            }

            // Show or hide based on whether we have an image url
            boolean hasThumbnail = indicatorStyle == ListStyle.IMAGE;
            setupThumbnailView(position, rowView, thumbnail, imageSpec, hasThumbnail);

            // STEP 1: Shadow
            View shadow = rowView.findViewById(R.id.row_thumbnail_shadow);
            ViewUtils.setVisible(shadow, indicatorStyle == ListStyle.IMAGE);

            // STEP 2: Position
            TextView positionTextView = (TextView) rowView.findViewById(R.id.row_position);
            if (positionTextView != null) {
                if (indicatorStyle == ListStyle.POSITION) {
                    positionTextView.setText(row.getPosition());
                    positionTextView.setVisibility(View.VISIBLE);

                    // Scale down the text size when there's a long position
                    // value
                    int fontSizeId = R.dimen.table_row_indicator_position_text_size;
                    // Positions longer than two characters, such as "100", use the smaller font,
                    // except on large screens.
                    if (row.getPosition().length() > 2 && !DeviceUtil.isLargeScreenLayout()) {
                        fontSizeId = R.dimen.table_row_indicator_position_text_size_small;
                    }

                    float fontSize = ViewUtils.getScaledTextSize(getContext(), fontSizeId);
                    positionTextView.setTextSize(fontSize);
                } else {
                    positionTextView.setVisibility(View.GONE);
                }
            }

            // STEP 3: Date

            String month = null;
            String day = null;
            if (indicatorStyle == ListStyle.DATE) {
                SimpleDateFormat dateFormat = new SimpleDateFormat();

                dateFormat.applyPattern("MMM");
                // The pattern "MMM" gives the month abbreviation for the default locale,
                // upper-cased, for example "JAN". The pattern "d" gives the day without a leading
                // zero, for example "5".
                month = dateFormat.format(row.getDate()).toUpperCase();
                dateFormat.applyPattern("d");
                day = dateFormat.format(row.getDate());
            }

            // When the style is not DATE these get null values and are hidden, which clears any
            // text left by a recycled view.
            ViewUtils.setText(rowView, R.id.row_month, month, true);
            ViewUtils.setText(rowView, R.id.row_dayOfMonth, day, true);

            // STEP 4: Logo Loader

            boolean hasLogoLoader = indicatorStyle == ListStyle.DEFAULT || indicatorStyle == ListStyle.IMAGE;
            // The image's own colour is used only for image indicators whose spec carries a
            // colour. Otherwise the theme block colours are used.
            boolean useImageColor = indicatorStyle == ListStyle.IMAGE && imageSpec != null && imageSpec.color != null;

            // Show it?
            if (hasLogoLoader) {

                // Color it
                int accentColor = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.average_color_accent);


                // The accent colour resource is only read for its value when the image colour
                // applies. Otherwise the theme accent replaces it.
                if (!useImageColor) {
                    accentColor = getBlockAccentColor();
                }

                // Scale it
                float logoLoaderScale = getLogoLoaderScale();

                ImageBinder.setupLogoLoader(glide, rowView, getIndicatorWidth(), getIndicatorHeight(), accentColor,
                        logoLoaderScale, shouldSetLogoContainerSize());
            }

            // Toggle it
            ImageBinder.setLogoLoaderVisibility(rowView, hasLogoLoader ? View.VISIBLE : View.GONE);

            // STEP 5: Background

            View backgroundHolder = rowView.findViewById(getBlockColorHolderId());
            if (backgroundHolder != null) {

                int blockColor;
                if (useImageColor) {
                    blockColor = ColorUtils.parseColor(imageSpec.color);
                } else {
                    blockColor = getBlockColor();
                }

                boolean showIndicatorBackgroundColor = supportsIndicatorBackgroundColor(indicatorStyle);
                // Position, date and none styles get a transparent background unless a subclass
                // widens this support.
                if (!showIndicatorBackgroundColor) {
                    // Clear back color
                    blockColor = Color.TRANSPARENT;
                }

                // A CardView has to be given its card background colour. Calling
                // setBackgroundColor on it would replace its rounded background.
                if (backgroundHolder instanceof CardView) {

                    ((CardView) backgroundHolder).setCardBackgroundColor(blockColor);

                } else {
                    backgroundHolder.setBackgroundColor(blockColor);
                }
            }

            // STEP 6: Toggle the entire indicator

            View indicatorView = rowView.findViewById(R.id.row_indicator);
            // The whole indicator is hidden only for NONE. DEFAULT keeps it visible showing the
            // logo loader.
            ViewUtils.setVisible(indicatorView, indicatorStyle != ListStyle.NONE);
        }

        return indicatorStyle;
    }
}
