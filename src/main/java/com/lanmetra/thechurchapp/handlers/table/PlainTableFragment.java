/*
 * Lists a table's rows in a list fragment, optionally topped by one header view picked by the
 * handler's header style: a banner image, a pager of featured items, or nothing. When a handler is
 * present, initializeContent styles the fragment, adds the header once, then sets the row adapter
 * and restores the scroll position. Header sizes come from the display width minus twice the
 * featured margin, with heights taken from two aspect ratios. The featured pager's page is saved
 * as "featuredIndex" in onSaveInstanceState and read back in onCreateView before the header is
 * built. Row clicks subtract the header count to find the table row and navigate to it.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageBinder;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.DotIndicator;
import com.lanmetra.widgets.dotViewPager.ListPagerAdapter;
import com.lanmetra.widgets.dotViewPager.LoopingPagerAdapter;

import java.net.URL;
import java.util.ArrayList;

public class PlainTableFragment extends HandlerListFragment {


    // Constants
    protected final static long   MINIMUM_CLICK_INTERVAL = 1500;
    /**
     * Banner height factor: a 1000 px content width gives a 353 px banner.
     */
    protected static double ASPECT_RATIO_BANNER = 0.353125;
    /**
     * Featured pager height factor: a 1000 px content width gives 562 px.
     */
    protected static double ASPECT_RATIO_FEATURED = 0.5625;
    private final static String   TAG                    = "TableFragment";


    // Instance fields
    protected long lastItemClickTimestamp = 0;
    /**
     * Used as the parent when inflating the banner and featured layouts.
     */
    protected ViewGroup containerView;
    /**
     * Pager page restored from saved state; 0 leaves the pager on its default page.
     */
    private int featuredIndex;
    /**
     * Featured panes rebuilt by setupFeaturedItems, reusing the same list across calls.
     */
    private ArrayList<View> featuredList;
    /**
     * Set by createFeaturedView; it stays null when no featured header was built, which
     * onSaveInstanceState checks.
     */
    private ViewPager viewPager;

    // Public constructors
    public PlainTableFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public PlainTableFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }


    // Header setup

    private void setBackgroundColorForHeaderView(View headerView) {
        // The tint is applied only when both the header view and its background child exist.
        if (headerView != null) {
            View headerBackground = headerView.findViewById(R.id.table_header_background);
            if (headerBackground != null) {
                headerBackground.setBackgroundColor(ColorUtils.parseColor(getHeaderBackgroundHex()));
            }
        }
    }

    private void setupFeaturedItems() {

        if (featuredList == null) {
            featuredList = new ArrayList<View>();
        } else {
            featuredList.clear();
        }

        final TableHandler tableHandler = (TableHandler) handler;

        // Null header items are skipped; the panes of the others are added in order.
        for (int i = 0; i < tableHandler.header.items.size() ; i ++) {

            // getHeaderItem can return null, so list indices can end up lower than header indices
            // once items are skipped.
            final HeaderItem headerItem = tableHandler.getHeaderItem(i);

            if (headerItem != null) {

                final View featuredPane = getActivity().getLayoutInflater().inflate(R.layout.featured_item, null);
                featuredPane.setBackgroundColor(ColorUtils.parseColor(getHeaderBackgroundHex()));

                int contentWidth = getHeaderContentWidth();
                // Same value as contentWidth: a 1080 px screen with a 40 px margin gives a width
                // of 1000 and a height of 562.
                int contentHeight = (int) (getHeaderContentWidth() * ASPECT_RATIO_FEATURED);

                ImageBinder.setupLogoLoader(
                        AppComponentFactory.create(this),
                        featuredPane,
                        contentWidth,
                        contentHeight,
                        ColorUtils.parseColor(getHeaderForegroundHex()),
                        0.55f,
                        true
                );

                final Context context = getActivity();

                // The item's handler is looked up at click time; a tap does nothing when it is
                // null.
                featuredPane.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationHandler handler = headerItem.getNavigationHandler();
                        if (handler != null) {
                            handler.navigate(context);
                        }
                    }
                });
                // setLetterSpacing exists only from API 21, hence the guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((TextView) featuredPane.findViewById(R.id.subtitle)).setLetterSpacing(0.05f);
                }
                ViewUtils.setText(featuredPane, android.support.v4.R.id.title, headerItem.getName(), true);
                ViewUtils.setText(featuredPane, R.id.subtitle, headerItem.subtitle, true);
                // When neither the title nor the subtitle has text, both title gradients are
                // hidden and the bottom no-title gradient is shown.
                if (!StringUtils.hasText(headerItem.getName())
                        && !StringUtils.hasText(headerItem.subtitle)) {
                    featuredPane.findViewById(R.id.gradient_top).setVisibility(View.GONE);
                    featuredPane.findViewById(R.id.gradient_bottom_title).setVisibility(View.GONE);
                    featuredPane.findViewById(R.id.gradient_bottom_no_title).setVisibility(View.VISIBLE);
                }

                // Load header image
                URL headerImageUrl = headerItem.getImageUrl(getHeaderContentWidth());

                // Without an image URL the backdrop is left unloaded.
                if (headerImageUrl != null) {
                    ImageView backdropView = (ImageView)featuredPane.findViewById(R.id.featured_image);
                    AppComponentFactory.create(this).load(headerImageUrl.toString())
                                        .centerCrop()
                                        .transition(DrawableTransitionOptions.withCrossFade(400)).into(backdropView);
                }

                featuredList.add(featuredPane);
            }
        }
    }

    private void setupPageTransformer() {
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            // Evaluated once, when the transformer is created, not on every frame.
            final boolean isLandscapeTablet = DeviceUtil.isLargeScreenLayout() && DeviceUtil.getDisplayMetrics().widthPixels > DeviceUtil.getDisplayMetrics().heightPixels;

            // Computes (1 - |position|)^power: 1 at the centre, and at position 0.5 with power 10
            // it is already about 0.001, so text fades quickly as a page leaves.
            public float fadeAlpha(float position, int power) {
                float alpha;
                if (position <= 0f) {
                    alpha = (float) Math.pow(1 + position, power);
                }
                else {
                    // exponentially fade the list item view on the way out
                    alpha = (float) Math.pow(1 - position, power);
                }
                return alpha;
            }

            @Override
            public void transformPage(View view, float position) {

                int w = view.getWidth();
                // ViewPager reports the centred page as offset/width because of the side padding;
                // with a 40 px offset and a 1000 px page, 0.04 is subtracted so the centred page
                // reads 0.
                position -= getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin) / (float) w;

                View titleView = view.findViewById(android.support.v4.R.id.title);
                View subTitleView = view.findViewById(R.id.subtitle);
                ImageView imageView = (ImageView) view.findViewById(R.id.featured_image);

                // Only the title and subtitle fade; the image's alpha is never changed.
                if (position <= -1f) {
                    // Fade out completely for left paging
                    titleView.setAlpha(0f);
                    subTitleView.setAlpha(0f);
                }
                else if (position <= 1f) {

                    // add parallax effect
                    float translation = (position / 2) * (titleView.getWidth() + w);
                    // Worked example at position 0.2 with w 1000 and a title 800 wide: the title
                    // shifts 180 px and the subtitle 120 px, so the subtitle lags behind and
                    // produces the parallax effect.
                    titleView.setTranslationX(translation);
                    subTitleView.setTranslationX((position / 3) * (titleView.getWidth() + w));
                    if (isLandscapeTablet) {
                        imageView.setTranslationX(0f);
                    }
                    else {
                        // In the same example the image moves 180 px the opposite way; on
                        // landscape large screens it stays put.
                        imageView.setTranslationX((w + titleView.getWidth()) * (position / 2) * -1);
                    }

                    // At position 0.2 the title's alpha is 0.8^10, about 0.107, and the subtitle's
                    // is 0.8^14, about 0.044.
                    float alpha = fadeAlpha(position, 10);
                    titleView.setAlpha(alpha);
                    alpha = fadeAlpha(position, 14);
                    subTitleView.setAlpha(alpha);
                }
                else { // (1,+Infinity]
                    // This page is off screen to the right
                    titleView.setAlpha(0f);
                    subTitleView.setAlpha(0f);
                }
            }
        });
    }

    public boolean canClickItem(View v) {
        // Requires a tagged view and more than 1500 ms since the last accepted click; only
        // accepted clicks move the timestamp. Accepted at t, a tap at t+1000 is refused and one at
        // t+1600 passes.
        boolean canClickItem = (v.getTag() != null) && (System.currentTimeMillis() > (lastItemClickTimestamp + MINIMUM_CLICK_INTERVAL));
        if (canClickItem) {
            lastItemClickTimestamp = System.currentTimeMillis();
        }
        return canClickItem;
    }

    protected View createBannerView() {

        URL headerImageUrl = ((TableHandler) this.handler).getBannerUrl();
        // A null return makes ensureHeaderViews add no header.
        if (headerImageUrl == null){
            return null;
        }

        final View headerView = ViewUtils.inflate(R.layout.table_header, containerView, getActivity());

        int contentWidth = getHeaderContentWidth();
        int contentHeight = (int) (contentWidth * ASPECT_RATIO_BANNER);

        setBackgroundColorForHeaderView(headerView);
        ImageBinder.bind(
                AppComponentFactory.create(this),
                headerView,
                contentWidth,
                contentHeight,
                ColorUtils.parseColor(getHeaderForegroundHex())
        );

        // Set size for image
        ImageView headerImage = (ImageView) headerView.findViewById(R.id.table_banner);
        ViewGroup.LayoutParams params = headerImage.getLayoutParams();
        // The image gets an explicit size, for example 1000x353, matching the size given to the
        // binder above.
        params.width = contentWidth;
        params.height = contentHeight;
        headerImage.setLayoutParams(params);

        // Load header image
        AppComponentFactory.create(this).load(headerImageUrl.toString()).centerCrop().transition(DrawableTransitionOptions.withCrossFade(400)).into(headerImage);

        return headerView;
    }

    protected View createEmptyHeaderView() {
        // Null means no header for styles other than banner and featured.
        return null;
    }

    protected View createFeaturedView() {

        final View headerView = ViewUtils.inflate(R.layout.featured_view, containerView, getActivity());

        viewPager = (ViewPager) headerView.findViewById(R.id.featured_pager);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the list from taking over horizontal swipes; returning false still lets
                // the pager handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Repeated on every scroll step, so the request stays in force while the drag
                // continues.
                viewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        int contentHeight = (int) (getHeaderContentWidth() * ASPECT_RATIO_FEATURED);

        // Set size for image
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // The pager spans the full width while pages are inset by the padding offset; with
        // clipToPadding off, the neighbouring pages show in those side strips.
        params.width = getHeaderWidth();
        params.height = contentHeight;
        int offset = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
        viewPager.setClipToPadding(false);
        viewPager.setPadding(offset, 0, offset, 0);
        viewPager.setPageMargin(0);

        ListPagerAdapter listPagerAdapter = new ListPagerAdapter();

        // The panes must be built before they are added to the adapter below.
        setupFeaturedItems();

        for (int i = 0; i < featuredList.size(); i ++) {
            listPagerAdapter.addPage(featuredList.get(i), i);
        }

        setupPageTransformer();

        // add looping if we have 4 or more items
        if(listPagerAdapter.getCount() < 4) {
            viewPager.setAdapter(listPagerAdapter);
        } else {
            viewPager.setAdapter(new LoopingPagerAdapter(listPagerAdapter));
        }

        DotIndicator indicator = (DotIndicator)headerView.findViewById(R.id.indicator);

        // Dots appear only for more than one page; INVISIBLE keeps the indicator's space in the
        // layout.
        if (viewPager.getAdapter().getCount() > 1) {
            indicator.setViewPager(viewPager);
        }
        else {
            indicator.setVisibility(View.INVISIBLE);
        }

        if (featuredIndex != 0) {
            // Restores the saved getCurrentItem value as it was stored, in whichever adapter's
            // positions it was saved.
            viewPager.setCurrentItem(featuredIndex);
        }

        return headerView;
    }

    protected void ensureHeaderViews() {
        // Builds a header only while the list has none, so repeated initializeContent calls do not
        // stack headers.
        if ((getListView() != null) && (getListView().getHeaderViewsCount() <= 0) && (handler != null)) {
            View headerView;
            switch (handler.getHeaderStyle()) {
                case BANNER:{
                    headerView = createBannerView();
                    break;
                }
                case FEATURED:{
                    headerView = createFeaturedView();
                    break;
                }
                default:{
                    headerView = createEmptyHeaderView();
                    break;
                }
            }

            if (headerView != null) {
                // Added as a non-selectable header, so taps on it are not treated as row clicks.
                getListView().addHeaderView(headerView, null, false);
            }
        }
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }

    public String getHeaderBackgroundHex() {
        return AppInstance.getThemePalette().block;
    }

    protected int getHeaderContentWidth() {
        int offset = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
        // With a 1080 px display and a 40 px margin, this gives 1000.
        return getHeaderWidth() - offset * 2;
    }

    public String getHeaderForegroundHex() {
        return AppInstance.getThemePalette().blockAccent;
    }

    protected int getHeaderWidth() {
        return DeviceUtil.getDisplayMetrics().widthPixels;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_plain;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.table_row_plain;
    }

    @Override
    protected int getRowPositionOffset(int position) {
        // With one header, list position 1 maps to row 0.
        return position - getListView().getHeaderViewsCount();
    }


    // Fragment overrides

    @Override
    public void initializeContent() {
        if (this.handler != null) {
            TableHandler tableHandler = (TableHandler) this.handler;
            this.updateBackground();
            this.setTitle(tableHandler.getHeaderTitle());
            // The header is added before setupTableRowAdapter sets the list adapter, which
            // ListView required before API 19.
            this.ensureHeaderViews();
            this.setupTableRowAdapter();
            this.loadScrollPosition();
            this.showContent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null){
            // Read before the view is built so createFeaturedView can restore the page when the
            // header is created.
            featuredIndex = savedInstanceState.getInt("featuredIndex");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        int offsetPosition = getRowPositionOffset(position);
        TableHandler tableHandler = (TableHandler) this.handler;
        NavigationHandler.navigate(tableHandler.tableRows.get(offsetPosition), this.getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The page is saved only when a featured pager exists.
        if (viewPager != null) {
            outState.putInt("featuredIndex", viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    protected void setupTableRowAdapter() {
        TableHandler tableHandler = (TableHandler) this.handler;
        // Without rows no adapter is set, and the list stays empty.
        if (tableHandler.tableRows != null) {
            TableRowAdapter tableRowAdapter = new TableRowAdapter<>(this.getActivity(), AppComponentFactory.create(this), this.getRowLayoutResourceId(), tableHandler.tableRows);
            this.setListAdapter(tableRowAdapter);
        }
    }
}
