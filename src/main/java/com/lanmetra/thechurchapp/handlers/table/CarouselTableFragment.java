/*
 * Shows a table's rows as a full-screen paging carousel above a scrollable strip of bordered
 * thumbnails. onCreateView records the display size and attaches the page listener;
 * initializeContent then builds the pager adapter, fills the strip, shows the controls and reveals
 * the content. Selecting a page loads that row's content into the description, refreshes the page
 * and recentres the strip and its indicator. Tapping a thumbnail jumps the pager to its row.
 * Dragging hides the controls and tapping a large image toggles them. The stored screen size feeds
 * the adapter and all centring math, so onCreateView must run before initializeContent.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

import java.net.URL;

public class CarouselTableFragment extends HandlerFragment {

    // Instance fields

    private int screenWidth;
    /**
     * Display size in pixels, set in onCreateView; both are zero until then, which would break the
     * centring math and the adapter's page size.
     */
    private int screenHeight;
    /**
     * Visibility last applied by setControlsVisible; toggleControls flips it, and it starts true
     * to match the state initializeContent sets.
     */
    private boolean controlsVisible = true;


    // Public constructors

    public CarouselTableFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public CarouselTableFragment(CarouselTableHandler handler) {
        // The handler goes to the base class; this fragment later reads it back as a
        // CarouselTableHandler and as a TableHandler.
        super(handler);
    }


    // Private methods

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        // Only the start of a user drag hides the controls; settling and idle states are ignored,
        // so jumping the pager from a thumbnail leaves them as they are.
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    CarouselTableFragment.this.setControlsVisible(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Ignore
            }

            @Override
            public void onPageSelected(int position) {
                // This also fires after a thumbnail tap changes the page, so the strip and the
                // description stay in step with the pager whichever side moved it.
                CarouselTableFragment.this.loadLargeItem(position);
                CarouselTableFragment.this.scrollSmallCarousel(position);
            };
        };
    }

    /**
     * pos is captured per thumbnail; setCurrentItem without animation jumps straight there, and
     * the page listener then loads the item and recentres the strip.
     */
    private View.OnClickListener createItemClickListener(final ViewPager largeCarousel, final int pos) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                largeCarousel.setCurrentItem(pos, false);
            }
        };
    }

    /**
     * The container carries the border drawable and takes the full thumbnail size; only its
     * horizontal margins set the spacing between thumbnails and the padding at either end of the
     * strip.
     */
    private ViewGroup createThumbnailContainer(int thumbnailWidth, int thumbnailHeight, int leftMargin, int rightMargin) {
        ViewGroup thumbnailContainer = new LinearLayout(this.getActivity());
        thumbnailContainer.setBackgroundResource(R.drawable.small_carousel_image_border);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
        containerParams.setMargins(leftMargin, 0, rightMargin, 0);
        thumbnailContainer.setLayoutParams(containerParams);
        return thumbnailContainer;
    }

    /**
     * setupSmallCarousel passes the thumbnail size minus 2 with a 1 px left and top margin, so a
     * 100x80 slot holds a 98x78 image at (1,1), leaving a 1 px border visible on every side.
     */
    private ImageView createThumbnailView(int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
        imageParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        ImageView imageView = new ImageView(this.getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(imageParams);
        return imageView;
    }

    private void loadLargeItem(final int position) {
        // The root view is captured when the load starts, and the callback writes into that view.
        final View rootView = this.contentRootView;
        CarouselTableHandler carouselHandler = (CarouselTableHandler) this.handler;
        carouselHandler.loadItemContent(position, new ContentHandler.OnContentLoadedListener() {
            @Override
            public void onLoaded(ContentHandler contentHandler) {
                CarouselContentHandler carouselContentHandler = (CarouselContentHandler) contentHandler;
                ViewUtils.setText(rootView, R.id.description, carouselContentHandler.body, false);

                // Refresh the pager item
                ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.large_carousel);
                CarouselTableAdapter carouselAdapter = (CarouselTableAdapter) viewPager.getAdapter();
                // Skips the refresh when the pager has no adapter.
                if (carouselAdapter != null) {
                    carouselAdapter.refreshItem(position);
                }
            }
        });
    }

    /**
     * Fades the description and the thumbnail strip together; the action bar follows only when the
     * host activity is a FullscreenFragmentActivity.
     */
    private void setControlsVisible(boolean visible) {
        this.controlsVisible = visible;
        FragmentActivity activity = this.getActivity();
        ViewUtils.setVisibleAnimated(findViewById(R.id.description), visible, activity);
        ViewUtils.setVisibleAnimated(findViewById(R.id.small_carousel_container), visible, activity);
        if (activity instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity) activity).showActionBar(visible);
        }
    }

    private void toggleControls() {
        this.setControlsVisible(!this.controlsVisible);
    }

    private void moveSmallIndicator(int leftMargin) {
        ImageView smallIndicator = (ImageView) findViewById(R.id.small_carousel_indicator);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) smallIndicator.getLayoutParams();
        // Edits the existing RelativeLayout params in place, so the indicator must sit in a
        // RelativeLayout or the cast above throws.
        layoutParams.leftMargin = leftMargin;
    }

    private void setupLargeCarousel() {
        // The adapter gets the screen size to size its pages; taps on a large image toggle the
        // controls instead of changing the page.
        CarouselTableAdapter carouselAdapter = new CarouselTableAdapter(this.getActivity(), (CarouselTableHandler) this.handler, this.screenWidth, this.screenHeight);
        carouselAdapter.setOnImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarouselTableFragment.this.toggleControls();
            }
        });
        ViewPager viewPager = (ViewPager) this.findViewById(R.id.large_carousel);
        viewPager.setAdapter(carouselAdapter);
    }

    /**
     * Scroll small carousel to the specified (large carousel) position
     *
     * @param pos Position to scroll to in the large carousel
     */
    private void scrollSmallCarousel(int pos) {
        HorizontalScrollView bottomScrollView = (HorizontalScrollView) this.findViewById(R.id.small_carousel_container);

        int smallImageWidth = (int) this.getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
        int smallIndicatorWidth = (int) this.getResources().getDimension(R.dimen.small_carousel_indicator_width);
        int defaultImageMargin = (int) this.getResources().getDimension(R.dimen.small_carousel_thumbnail_left_margin);

        // Equal to the first thumbnail's left margin in setupSmallCarousel, so thumbnail i starts
        // at leftPadding + i*(margin + width).
        int leftPadding = (this.screenWidth / 2) - (smallImageWidth / 2);
        // Worked example: screen 1080, thumbnail 100, indicator 120, margin 10. leftPadding is
        // 490, thumbnail 2 starts at 490+20+200 = 710, and the indicator goes to 710 - 10 = 700,
        // centred over it.
        int indicatorMargin = leftPadding + pos * defaultImageMargin + pos * smallImageWidth - (smallIndicatorWidth - smallImageWidth) / 2;
        // Same example: the thumbnail's centre 760 minus half the screen 540 gives 220, bringing
        // that centre to the middle of the screen; for position 0 the result is 0.
        int scrollPosition = leftPadding + pos * defaultImageMargin + pos * smallImageWidth + (smallImageWidth / 2) - (this.screenWidth / 2);

        // Scroll carousel and move indicator
        bottomScrollView.smoothScrollTo(scrollPosition, 0);
        this.moveSmallIndicator(indicatorMargin);
    }

    /**
     * Builds one bordered thumbnail per table row, in place of those of an earlier call. Only the
     * first gets the centring margin on its left and only the last gets it on its right, so both
     * ends of the strip can scroll to the middle.
     */
    private void setupSmallCarousel() {

        TableHandler tableHandler = (TableHandler) this.handler;
        ViewGroup smallCarouselList = (ViewGroup) this.findViewById(R.id.small_carousel);

        // Small carousel variables
        ViewPager largeCarousel = (ViewPager) this.findViewById(R.id.large_carousel);

        int smallImageWidth = (int) this.getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
        int smallImageHeight = (int) this.getResources().getDimension(R.dimen.small_carousel_thumbnail_height);
        // With a 1080 px screen and 100 px thumbnails this is 490, which places the first
        // thumbnail's centre at 540 with no scroll.
        int sidePadding = ((this.screenWidth / 2) - (smallImageWidth / 2));
        int defaultImageMargin = (int) this.getResources().getDimension(R.dimen.small_carousel_thumbnail_left_margin);
        int leftMargin = sidePadding;

        // Populate small carousel
        smallCarouselList.removeAllViews();
        for (int i = 0; i < tableHandler.tableRows.size(); i++) {
            TableRow tableRow = tableHandler.tableRows.get(i);

            // Create image wrapper
            ViewGroup thumbnailContainer = this.createThumbnailContainer(smallImageWidth, smallImageHeight, leftMargin, (i == tableHandler.tableRows.size() - 1) ? sidePadding : 0);

            // Create image
            ImageView imageView = createThumbnailView(smallImageWidth - 2, smallImageHeight - 2, 1, 1, 0, 0);

            // Add click listener
            imageView.setOnClickListener(this.createItemClickListener(largeCarousel, i));

            // Add image to container
            thumbnailContainer.addView(imageView);

            // Add container to list
            smallCarouselList.addView(thumbnailContainer);

            // Load image
            URL url = tableRow.getOptimalUrl(smallImageWidth, 0);
            ImageLoader.loadImage(imageView, url.toString(), true);

            // Only the first thumbnail is offset to the center
            leftMargin = defaultImageMargin;
        }

        // The pager starts on page 0 without calling onPageSelected, so the strip and the first
        // item's content are set up here.
        this.scrollSmallCarousel(0);
        this.loadLargeItem(0);
    }


    // HandlerFragment overrides

    @Override
    public int getBackgroundResourceId() {
        return R.color.carousel_background;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_carousel;
    }

    @Override
    public void initializeContent() {
        // The pager adapter must exist first: the thumbnail listeners and loadLargeItem's refresh
        // both go through the pager.
        this.setupLargeCarousel();
        this.setupSmallCarousel();
        this.setControlsVisible(true);
        this.showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Allow super to setup other stuff
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = this.getActivity();

        // Init the view
        this.setBackgroundResource(this.getBackgroundResourceId());

        // The measured size is kept in fields for setupLargeCarousel and the strip centring that
        // run later in initializeContent.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;

        ViewPager largeCarousel = (ViewPager) this.findViewById(R.id.large_carousel);
        // Each call of onCreateView adds the listener to the newly inflated pager.
        largeCarousel.addOnPageChangeListener(this.createPageChangeListener());

        // Return view
        return view;
    }

    @Override
    public void onDestroyView() {
        View largeCarousel = this.findViewById(R.id.large_carousel);
        View smallCarousel = this.findViewById(R.id.small_carousel);
        View carouselContainer = this.findViewById(R.id.small_carousel_container);
        // Views are cleaned up and the adapter released before super.onDestroyView, while
        // findViewById can still reach them.
        ViewUtils.cleanupView(largeCarousel);
        ViewUtils.cleanupView(smallCarousel);
        ViewUtils.cleanupView(carouselContainer);

        // Dispose of pager adapter
        CarouselTableAdapter carouselAdapter = (CarouselTableAdapter) ((ViewPager) largeCarousel).getAdapter();
        if (carouselAdapter != null) {
            carouselAdapter.release();
        }

        super.onDestroyView();
    }

}
