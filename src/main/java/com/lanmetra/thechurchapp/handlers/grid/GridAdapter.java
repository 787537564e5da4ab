/*
 * Lays out a flat list of items as rows of equal-width cells inside an AbsListView, for the Grid,
 * Stacked and Rows display styles. The constructor waits for the first pre-draw with a non-zero
 * list width. Then updateLayoutSpecs derives the column count, cell width and padding that
 * getCount, getView and the size getters all read. List row 0 is a padding spacer, and each later
 * row is a container whose children are cells for consecutive items; cells past the last item are
 * left blank and disabled. Per-cell colors, text and indicator styling come from the shared
 * ListDisplayOptions and its theme palette, applied through the superclass's setupReusableView and
 * updateIndicatorContent hooks.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ItemListAdapter;
import com.lanmetra.thechurchapp.handlers.common.ListStyle;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

/**
 * An adapter that lays out items in a grid, one row of columns per list row.
 *
 * @param <T> the type
 */
public class GridAdapter<T> extends ItemListAdapter<T> {

    private static final String TAG = "GridAdapter";

    private static final float INDICATOR_ASPECT_RATIO_DEFAULT = 1.0f;

    /**
     * Indicator width-to-height ratio set by updateLayoutSpecs on tablet-sized screens when the
     * XML fallback flag is on; the default ratio is used on other screens.
     */
    private static final float INDICATOR_ASPECT_RATIO_FOR_XML_PAD_FALLBACK = 1.78f;

    /**
     * In Rows style getIndicatorWidth caps the indicator at this fraction of the cell width.
     */
    private static final float LIST_ROWS_INDICATOR_WIDTH_RATIO_LIMIT = 0.5f;

    /**
     * Cell widths in dp at or above which updateOverlayTextSize switches to the medium, and then
     * the large, overlay text sizes.
     */
    private static final int LIST_CELL_WIDTH_DP_MEDIUM = 450;

    private static final int LIST_CELL_WIDTH_DP_LARGE = 650;

    private float textOverlayTitleSize;

    private float textOverlaySubtitleSize;

    private ListDisplayOptions displayOptions;

    /**
     * List width minus its left and right padding, in pixels; zero until the first pre-draw with a
     * laid-out list.
     */
    private int viewPortWidth;

    private int itemWidth;

    /**
     * Half the gap between neighboring cells, in pixels; doubled at the left edge and as the
     * spacer row height, and zero when the spare width is too small.
     */
    private int itemPadding;

    /**
     * Stays zero until the first measurement, which makes getCount report no rows.
     */
    private int columnCount;

    public GridAdapter(Context context, AbsListView listView, View.OnClickListener itemClickListener, ListDisplayOptions displayOptions, AppComponentFactory appComponent, List<T> sourceList) {
        super(context, listView, itemClickListener, appComponent, R.layout.grid_item_container, sourceList);
        this.displayOptions = displayOptions;
        // Layout specs depend on the list's measured width, which is unknown at construction, so
        // they are computed on the first pre-draw where the width is known.
        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (listView.getWidth() > 0) {
                    viewPortWidth = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();

                    updateLayoutSpecs();

                    // Rows are re-queried now that columnCount is set, because getCount returned
                    // zero before this point.
                    notifyDataSetChanged();

                    // The listener is removed after its one run with a real width, while passes
                    // with zero width keep it for a later frame; a dead observer throws on
                    // removal, so liveness is checked first.
                    if (listView.getViewTreeObserver().isAlive()) {
                        listView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                }
                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    private void updateIndicatorRadius(View itemView) {
        View indicatorView = itemView.findViewById(R.id.row_indicator);
        if (indicatorView != null && indicatorView instanceof CardView) {
            float radius = getDimension(R.dimen.list_cell_indicator_corner_radius);
            // Grid and Stacked content spanning the full viewport width gets square indicator
            // corners.
            if (displayOptions.contentWidthRatio >= 1.0f && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)) {
                radius = 0.0f;
            }
            ((CardView) indicatorView).setRadius(radius);
        }
    }

    private void updateIndicatorSelectionIndicator(View itemView) {
        Drawable selectionIndicatorBackground = null;
        View selectionIndicatorView = itemView.findViewById(R.id.selection_indicator);
        if (selectionIndicatorView != null) {
            selectionIndicatorBackground = selectionIndicatorView.getBackground();
        }

        // When there is no selection indicator background, nothing is tinted.
        if (selectionIndicatorBackground != null) {
            int themePrimaryAccentColor = ColorUtils.parseColor(displayOptions.getPalette("theme").primaryAccent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && selectionIndicatorBackground instanceof RippleDrawable) {
                // Keeps the translucency of the tintable selection color but replaces its hue with
                // the theme accent; for example, a resource alpha of 64 gives 64/255 ≈ 0.25.
                float rippleColorAlpha = (float) Color.alpha(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.selection_background_tintable_color)) / 255.0f;
                int tintColor = ColorUtils.withAlpha(themePrimaryAccentColor, rippleColorAlpha);

                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                tintColor
                        }
                );
                ((RippleDrawable) selectionIndicatorBackground).setColor(colorStateList);
            } else {
                // On older platforms the accent tints the view while it is pressed but not
                // selected, and while it is selected; other states have no entry.
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_selected, android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_selected}
                        },
                        new int[]{
                                themePrimaryAccentColor,
                                themePrimaryAccentColor
                        }
                );
                ViewCompat.setBackgroundTintList(selectionIndicatorView, colorStateList);
            }
        }
    }

    private void updateIndicatorShadow(View itemView, ListStyle listStyle) {
        View indicatorView = itemView.findViewById(R.id.row_indicator);
        if (indicatorView != null && indicatorView instanceof CardView) {
            float shadow = getDimension(R.dimen.list_cell_indicator_elevation);
            // Elevation is zero when the item options disable the shadow, or for Rows-style cells
            // that show a position or a date.
            if (!displayOptions.itemOptions.indicatorShadowEnabled || (displayOptions.style == DisplayOptions.Style.Rows && (listStyle == ListStyle.POSITION || listStyle == ListStyle.DATE))) {
                shadow = 0.0f;
            }
            ((CardView) indicatorView).setCardElevation(shadow);
        }
    }

    private void updateLayoutSpecs() {
        int contentWidth = (int) (viewPortWidth * displayOptions.contentWidthRatio);

        // Adds a column whenever the content is wider than a whole multiple of the max cell width,
        // so no column exceeds maxWidth; for example, 972px of content with a 600px max gives
        // ceil(1.62) = 2 columns of 486px.
        columnCount = (int) Math.ceil((double) contentWidth / ViewUtils.dpToPx(displayOptions.itemOptions.maxWidth));
        float columnWidth = (float) contentWidth / columnCount;

        // The viewport width left over outside the content is split across columnCount + 1 gaps
        // and halved, because two cell margins form each gap; continuing the example with a 1080px
        // viewport, (1080 - 972) / 3 / 2 = 18px.
        itemPadding = (int) (viewPortWidth - (columnCount * columnWidth)) / (columnCount + 1) / 2;
        // Padding under one dp per gap is dropped to zero; at density 3 with 2 columns the
        // threshold is 9px, so 18px is kept.
        if (itemPadding < ((columnCount + 1) * getContext().getResources().getDisplayMetrics().density)) {
            itemPadding = 0;
        }

        // With padding, the width is floored so the cells plus their margins fit; without padding,
        // rounding up covers the fractional remainder of the column width.
        if (itemPadding > 0) {
            itemWidth = (int) columnWidth;
        } else {
            itemWidth = (int) Math.ceil(columnWidth);
        }

        // This overwrites indicatorAspectRatio on the shared options object, so every later size
        // computation that reads it sees the new value.
        if (displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio) {
            displayOptions.itemOptions.indicatorAspectRatio = DeviceUtil.isTabletSize(viewPortWidth, DeviceUtil.getDisplayMetrics().heightPixels) ? INDICATOR_ASPECT_RATIO_FOR_XML_PAD_FALLBACK : INDICATOR_ASPECT_RATIO_DEFAULT;
        }

        // Must run after itemWidth is set, because the overlay text size is chosen from it.
        updateOverlayTextSize();
    }

    private void updateOverlayTextSize() {
        if (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // For example, a 1440px cell at density 2 is 720dp and selects the large sizes, while
            // 500dp selects the medium ones.
            int itemWidthDp = (int) (itemWidth / density);

            int titleSizeResId;
            int subtitleSizeResId;
            if (itemWidthDp >= LIST_CELL_WIDTH_DP_LARGE) {
                titleSizeResId = R.dimen.list_cell_text_overlay_title_size_large;
                subtitleSizeResId = R.dimen.list_cell_text_overlay_subtitle_size_large;
            } else if (itemWidthDp >= LIST_CELL_WIDTH_DP_MEDIUM) {
                titleSizeResId = R.dimen.list_cell_text_overlay_title_size_medium;
                subtitleSizeResId = R.dimen.list_cell_text_overlay_subtitle_size_medium;
            } else {
                titleSizeResId = R.dimen.list_cell_text_overlay_title_size;
                subtitleSizeResId = R.dimen.list_cell_text_overlay_subtitle_size;
            }

            textOverlayTitleSize = ViewUtils.getScaledTextSize(getContext(), titleSizeResId);
            textOverlaySubtitleSize = ViewUtils.getScaledTextSize(getContext(), subtitleSizeResId);
        }
    }

    private void updateTextViews(View itemView, T item) {
        TableRow row;
        // Only TableRow items get text styling; other item types and blank cells (null item) are
        // left untouched.
        if (item instanceof TableRow) {
            row = (TableRow) item;
        } else {
            row = null;
        }

        if (row != null) {
            ColorPalette palette = displayOptions.getPalette("theme");
            ViewUtils.applyColor(itemView, R.id.row_name, palette.primaryAccent);
            ViewUtils.applyColor(itemView, R.id.row_alt, palette.secondaryAccent);

            // Date and position text uses blockAccent in Rows style and secondaryAccent in the
            // Grid and Stacked styles.
            String defaultTextColor = palette.blockAccent;
            if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked) {
                defaultTextColor = palette.secondaryAccent;
            }
            ViewUtils.applyColor(itemView, R.id.row_dayOfMonth, defaultTextColor);
            ViewUtils.applyColor(itemView, R.id.row_month, defaultTextColor);
            ViewUtils.applyColor(itemView, R.id.row_position, defaultTextColor);

            if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked) {
                int textBelowMargin = getDimension(R.dimen.list_grid_cell_text_below_margin);
                // Stacked cells that span the full width use their own side margin.
                if (displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1.0f) {
                    textBelowMargin = getDimension(R.dimen.list_stacked_cell_text_below_margin);
                }
                int[] viewIds = {R.id.row_name, R.id.row_alt};
                for (int viewId : viewIds) {
                    View targetView = itemView.findViewById(viewId);
                    // The cast requires both text views to sit in a parent whose layout params
                    // carry margins.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                    params.leftMargin = params.rightMargin = textBelowMargin;
                    targetView.setLayoutParams(params);
                }

                boolean isOverlay = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay;
                boolean isBelow = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below;

                // Text views below the indicator show only in Below mode, and the overlay views
                // receive text only in Overlay mode; any other text position hides the former and
                // clears the latter.
                ViewUtils.setVisible(itemView.findViewById(R.id.row_name), isBelow);
                ViewUtils.setVisible(itemView.findViewById(R.id.row_alt), isBelow);

                String name = isOverlay ? row.getName() : null;
                ViewUtils.setText(itemView, R.id.grid_indicator_name, name, true);

                String alt = isOverlay ? row.getAlternative() : null;
                ViewUtils.setText(itemView, R.id.grid_indicator_alt, alt, true);
                if (isOverlay) {
                    ViewUtils.setTextSize(itemView, R.id.grid_indicator_name, textOverlayTitleSize);
                    ViewUtils.setTextSize(itemView, R.id.grid_indicator_alt, textOverlaySubtitleSize);
                }

                // The tint shows behind overlay text, when either overlay line has text. Non-overlay
                // cells get none, because both values are then null.
                ViewUtils.setVisible(itemView.findViewById(R.id.indicator_tint), (!StringUtils.isEmpty(name) || !StringUtils.isEmpty(alt)));
            }
        }
    }

    @Override
    protected int getBlockAccentColor() {
        return ColorUtils.parseColor(displayOptions.getPalette("theme").blockAccent);
    }

    @Override
    protected int getBlockColor() {
        return ColorUtils.parseColor(displayOptions.getPalette("theme").block);
    }

    @Override
    protected int getBlockColorHolderId() {
        return R.id.row_indicator;
    }

    /**
     * The number of list rows, including the top padding row.
     *
     * @return the int
     */
    @Override
    public int getCount() {
        // Zero while columnCount is unset and for an empty source; otherwise one spacer row plus
        // enough rows for all items, e.g. 7 items in 3 columns gives 1 + ceil(7/3) = 4.
        if (getItemCount() > 0 && columnCount > 0) {
            // add additional cell for the top padding
            return 1 + (int) Math.ceil((double) getItemCount() / columnCount);
        } else {
            return 0;
        }
    }

    /**
     * Gets indicator height.
     *
     * @return the indicator height
     */
    @Override
    protected int getIndicatorHeight() {
        int indicatorHeight;
        switch (displayOptions.style) {
            case Grid:
            case Stacked:
                // Grid and Stacked indicators fill the cell width; e.g. a 486px cell at aspect
                // ratio 1.78 gives an indicator 273px tall.
                indicatorHeight = (int) (getItemWidth() / displayOptions.itemOptions.indicatorAspectRatio);
                break;
            default:
                // ROWS style
                indicatorHeight = getItemHeight() - (getDimension(R.dimen.list_rows_cell_content_margin) * 2);
                break;
        }
        return indicatorHeight;
    }

    /**
     * Gets indicator width.
     *
     * @return the indicator width
     */
    @Override
    protected int getIndicatorWidth() {
        int indicatorWidth;
        if (displayOptions.style == DisplayOptions.Style.Rows) {
            // The width follows the aspect ratio but is capped at half the cell; e.g. a 100px-tall
            // indicator at ratio 1.78 is 178px wide, and in a 300px cell 178/300 exceeds 0.5, so
            // the width becomes 150px.
            indicatorWidth = (int) (getIndicatorHeight() * displayOptions.itemOptions.indicatorAspectRatio);
            if (((float) indicatorWidth / getItemWidth()) > LIST_ROWS_INDICATOR_WIDTH_RATIO_LIMIT) {
                indicatorWidth = (int) (getItemWidth() * LIST_ROWS_INDICATOR_WIDTH_RATIO_LIMIT);
            }
        } else {
            indicatorWidth = getItemWidth();
        }
        return indicatorWidth;
    }

    /**
     * Gets item count.
     *
     * @return the item count
     */
    public int getItemCount() {
        // Counts source items, unlike getCount, which counts list rows.
        return super.getCount();
    }

    /**
     * Gets item height.
     *
     * @return the item height
     */
    protected int getItemHeight() {
        int itemHeight;
        switch (displayOptions.style) {
            case Grid:
            case Stacked:
                // Text placed below the indicator needs extra vertical space; overlay text does
                // not.
                int extraBottomHeight = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below ? getDimension(R.dimen.list_cell_text_below_vertical_offset) : 0;
                itemHeight = getIndicatorHeight() + (itemPadding * 2) + extraBottomHeight;
                break;
            default:
                // ROWS style
                float density = getContext().getResources().getDisplayMetrics().density;
                itemHeight = getDimension(R.dimen.list_rows_cell_height);
                // Short Rows cells (under 130dp) switch to a taller height resource when the
                // indicator is wider than it is tall.
                if (itemHeight / density < 130 && displayOptions.itemOptions.indicatorAspectRatio > 1.0f) {
                    itemHeight = getDimension(R.dimen.list_rows_cell_height_for_wide_indicator);
                }
                break;
        }
        return itemHeight;
    }

    /**
     * Gets item layout id.
     *
     * @return the item layout id
     */
    protected int getItemLayoutId() {
        int layoutId;
        if (displayOptions.style == DisplayOptions.Style.Rows) {
            layoutId = R.layout.list_rows_cell;
        } else {
            layoutId = R.layout.grid_item;
        }
        return layoutId;
    }

    /**
     * Gets item width.
     *
     * @return the item width
     */
    protected int getItemWidth() {
        return itemWidth;
    }

    /**
     * Gets view.
     *
     * @param position    the position
     * @param convertView the convert view
     * @param parent      the parent
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View columnView = convertView;
        if (columnView == null) {
            columnView = ViewUtils.inflate(rowLayoutResourceId, null, getContext());
        }
        int itemHeight = getItemHeight();
        int columnStartIndex;

        ViewGroup columnGroup = (ViewGroup) columnView;

        // The spacer row reuses any container and clears its cells; its plain View child later
        // fails the reuse check, so the container is rebuilt when it is recycled into a cell row.
        if (position == 0) {
            // first row is the top padding
            columnGroup.removeAllViews();
            View paddingView = new View(getContext());
            paddingView.setMinimumHeight(itemPadding * 2);
            columnGroup.addView(paddingView);
        } else {
            // A container is reused as it is only when it already holds exactly columnCount cell
            // groups; otherwise it is emptied and rebuilt.
            boolean isReusable = (columnGroup.getChildCount() == columnCount && columnGroup.getChildAt(0) instanceof ViewGroup);
            // Item index of the row's first cell; for example, row 2 with 3 columns covers items
            // 3, 4 and 5.
            columnStartIndex = (position - 1) * columnCount;

            if (!isReusable) {
                columnGroup.removeAllViews();
            }

            for (int i = 0; i < columnCount; i++, columnStartIndex++) {
                // In a reused container each existing cell is rebound; in a cleared one getChildAt
                // returns null, so a fresh cell is inflated.
                ViewGroup itemView = (ViewGroup) columnGroup.getChildAt(i);
                if (itemView == null) {
                    itemView = (ViewGroup) inflateItemView(columnStartIndex);
                }

                if (columnStartIndex < getItemCount()) {
                    setupReusableView(columnStartIndex, itemView, getItem(columnStartIndex));
                    itemView.setOnClickListener(onInternalClickListener);
                    itemView.setEnabled(true);
                } else {
                    // reach the end of the list
                    setupReusableView(columnStartIndex, itemView, null);
                    // Blank trailing cells keep their space in the row but get no click handler
                    // and are disabled.
                    itemView.setOnClickListener(null);
                    itemView.setEnabled(false);
                }

                // Size, margins, separator, corner radius and selection tint are set only when a
                // cell is added; reused cells keep what they were given then.
                if (!isReusable) {
                    columnGroup.addView(itemView, getItemWidth(), itemHeight);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                    // The first cell gets double left padding, and every cell except the last gets
                    // right padding, so neighbors are 2 × itemPadding apart and the last cell has
                    // no right margin.
                    lp.leftMargin = itemPadding;
                    if (i == 0) {
                        lp.leftMargin += itemPadding;
                    }
                    if (i < columnCount - 1) {
                        lp.rightMargin = itemPadding;
                    }

                    if (displayOptions.style == DisplayOptions.Style.Rows) {
                        // A separator border view is created once per cell, inserted at index 0
                        // behind the cell content and made 1dp wider than the cell.
                        View separator = itemView.findViewById(R.id.item_separator_border);
                        if (separator == null) {
                            separator = new View(getContext());
                            separator.setId(R.id.item_separator_border);
                            separator.setBackgroundResource(R.drawable.item_separator_border);
                            ViewGroup rowContainer = (ViewGroup) itemView.findViewById(R.id.row_container);
                            rowContainer.addView(separator, 0, new ViewGroup.MarginLayoutParams(getItemWidth() + ViewUtils.dpToPx(1.0), getItemHeight()));
                        }
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) separator.getLayoutParams();
                        // The first column's separator is shifted left by 1dp; the others start at
                        // their cell's left edge.
                        params.leftMargin = i == 0 ? -ViewUtils.dpToPx(1.0) : 0;
                        separator.setLayoutParams(params);

                        // The separator background must be a layer list whose first layer is a
                        // shape; that shape's 1dp stroke takes the theme block color.
                        LayerDrawable backgroundDrawable = (LayerDrawable) separator.getBackground();
                        int borderColor = ColorUtils.parseColor(displayOptions.getPalette("theme").block);
                        ((GradientDrawable) backgroundDrawable.getDrawable(0)).setStroke(ViewUtils.dpToPx(1.0), borderColor);
                    }

                    itemView.setLayoutParams(lp);

                    updateIndicatorRadius(itemView);
                    updateIndicatorSelectionIndicator(itemView);
                }
            }
        }

        return columnView;
    }

    /**
     * Inflate item view.
     *
     * @param position the position
     * @return the view
     */
    protected View inflateItemView(int position) {
        // Cells are inflated for the current style and sized from the current layout specs, which
        // exist only after getCount turns positive.
        View itemView = ViewUtils.inflate(getItemLayoutId(), null, getContext());
        int indicatorHeight = getIndicatorHeight();
        int indicatorWidth = getIndicatorWidth();
        setViewParams(itemView, R.id.row_indicator, indicatorWidth, indicatorHeight);
        setViewParams(itemView, R.id.row_thumbnail, indicatorWidth, indicatorHeight);
        setViewParams(itemView, R.id.row_thumbnail_shadow, indicatorWidth, indicatorHeight);

        return itemView;
    }

    /**
     * Set view params.
     *
     * @param itemView     the item view
     * @param viewId       the view id
     * @param indicatorWidth  the width
     * @param indicatorHeight the height
     */
    protected void setViewParams(View itemView, int viewId, int indicatorWidth, int indicatorHeight) {
        View view = itemView.findViewById(viewId);
        if (view != null) {
            // Layout params are changed in place; a view id missing from the layout is skipped,
            // but a view that is found must already have params.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = indicatorWidth;
            params.height = indicatorHeight;
        }
    }

    /**
     * Setup reusable view.
     *
     * @param position the position
     * @param view     the view
     * @param item     the item
     */
    @Override
    protected void setupReusableView(int position, View view, T item) {
        // The row container is hidden for blank cells before the superclass binds the item and the
        // text styling is applied.
        ViewUtils.setVisible(view.findViewById(R.id.row_container), item != null);
        super.setupReusableView(position, view, item);
        updateTextViews(view, item);
    }

    /**
     * Should animate item views.
     *
     * @return the boolean
     */
    @Override
    protected boolean shouldAnimateItemViews() {
        return true;
    }

    @Override
    protected boolean supportsIndicatorBackgroundColor(ListStyle listStyle) {
        // Grid and Stacked always support an indicator background color; Rows follows the
        // superclass.
        return super.supportsIndicatorBackgroundColor(listStyle) ||
                displayOptions.style == DisplayOptions.Style.Grid ||
                displayOptions.style == DisplayOptions.Style.Stacked;
    }

    @Override
    protected boolean supportsIndicatorStyle(ListStyle listStyle) {
        // List styles other than POSITION, DATE and NONE are always supported; POSITION and DATE
        // are not supported in Stacked, and NONE is supported only in Rows.
        boolean defaultSupport = true;
        switch (listStyle) {
            case POSITION:
            case DATE:
                defaultSupport = displayOptions.style != DisplayOptions.Style.Stacked;
                break;
            case NONE:
                defaultSupport = displayOptions.style == DisplayOptions.Style.Rows;
                break;
        }

        return defaultSupport;
    }

    @Override
    protected ListStyle updateIndicatorContent(int position, View itemView, T item) {
        // The shadow depends on the list style the superclass chose for this cell, so it is
        // applied after that call.
        ListStyle listStyle = super.updateIndicatorContent(position, itemView, item);

        updateIndicatorShadow(itemView, listStyle);

        return listStyle;
    }
}
