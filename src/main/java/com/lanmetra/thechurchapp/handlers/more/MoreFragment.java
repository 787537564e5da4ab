/*
 * Builds the More screen from a MoreHandler: a banner slideshow tinted with the theme colour, an
 * optional description, and two button grids, with group 0 filling the pre grid and group 1 the
 * post grid. initializeContent finds the containers, decides whether the layout is stacked, and
 * then runs banner, width, description and button setup in that order. Stacked mode applies only
 * when the content container is horizontal and either the description or the buttons are missing.
 * In that mode content is narrowed to contentWidth and side margins are removed.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageBinder;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.ButtonGridLayout;
import com.lanmetra.widgets.SlideShowImageView;

import java.net.URL;
import java.util.List;

public class MoreFragment extends HandlerFragment {

    /**
     * These static values are computed once, when the class loads, from the application context's
     * resources. Later configuration changes do not recompute them.
     */
    private static int gridSpacing = TheChurchApp.getAppContext().getResources()
        .getDimensionPixelSize(R.dimen.button_grid_spacing);
    private static int horizontalMargin = TheChurchApp.getAppContext().getResources()
        .getDimensionPixelSize(R.dimen.more_content_margin_horizontal);
    /**
     * Content width in pixels is the smallest screen dimension times a resource ratio. For
     * example, 1080 px with a ratio of 0.8 gives 864.
     */
    private static int contentWidth = (int)
        (DeviceUtil.getSmallestDimension() *
            AppUtil.getResourceFloat(R.id.more_width_ratio_content_container));
    private LinearLayout contentContainer = null;
    private ButtonGridLayout preButtonGrid = null;
    private ButtonGridLayout postButtonGrid = null;
    private MoreHandler moreHandler;
    /**
     * Set in initializeContent before any setup step reads it.
     */
    private boolean stacked = false;

    public MoreFragment() {
    }

    @SuppressLint("ValidFragment")
    public MoreFragment(MoreHandler moreHandler) {
        super(moreHandler);
        this.moreHandler = moreHandler;
    }

    /**
     * Colours the banner with the palette's block colour and sizes its container from the screen.
     * It then binds the image area to that size and queues every banner URL into the slideshow's
     * bitmap collection.
     */
    private void setupBanner() {
        View bannerBgView = findViewById(R.id.banner_background);
        if (bannerBgView != null) {
            bannerBgView.setBackgroundColor(ColorUtils.parseColor(
                AppInstance.getThemePalette().block));
        }

        View bannerContainer = findViewById(R.id.banner_container);

        // calc best banner size
        ViewGroup.LayoutParams containerLayout = bannerContainer.getLayoutParams();
        // Width is the smallest screen dimension times the banner ratio. Height keeps a 96:35
        // shape, so a 960 px width gives a height of about 350 px, with the int cast dropping any
        // fraction.
        containerLayout.width = (int)
            (DeviceUtil.getSmallestDimension() *
            AppUtil.getResourceFloat(R.id.more_width_ratio_banner));
        containerLayout.height = (int) (containerLayout.width * (35.0 / 96.0));
        bannerContainer.setLayoutParams(containerLayout);

        // set background color for banner container
        bannerContainer.setBackgroundColor(
            ColorUtils.parseColor(AppInstance.getThemePalette().block));

        // fix the banner container size
        AppComponentFactory component = AppComponentFactory.create(this);
        final View bannerContainerView = findViewById(R.id.banner_container);
        // ImageBinder gets the same width and height, so the bound image area matches the
        // container just sized.
        ImageBinder.bind(component,
            bannerContainerView,
            containerLayout.width,
            containerLayout.height);

        // One listener is shared by every banner URL. Each completed load hides the loading
        // placeholder; a failed download leaves it as it is.
        ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
            @Override
            public void imageLoadComplete(ImageView imageView, boolean isFromCache) {
                // Once the image load finishes, the loading placeholder inside the banner container goes.
                ImageBinder.setLogoLoaderVisibility(bannerContainerView, View.GONE);
            }

            @Override
            public void imageDownloadFailed(ImageView imageView) {
            }
        };

        SlideShowImageView slideShowImageView =
            (SlideShowImageView)findViewById(R.id.more_banner);

        List<URL> bannerUrls = moreHandler.getBannerUrls();
        // A null list from the handler leaves the slideshow with nothing queued.
        if (bannerUrls != null) {
            for (URL url : bannerUrls) {
                ImageLoader.loadIntoList(slideShowImageView.getBitmapCollection(),
                    url.toString(), true, listener);
            }
        }
    }

    /**
     * Does nothing for a null grid, so a layout without that grid is tolerated.
     */
    private void setGridWidth(ButtonGridLayout buttonGrid, int width) {
        if (buttonGrid != null) {
            LinearLayout.LayoutParams buttonGridLayout =
                (LinearLayout.LayoutParams)buttonGrid.getLayoutParams();
            buttonGridLayout.width = width;
            buttonGrid.setLayoutParams(buttonGridLayout);
        }
    }

    /**
     * In stacked mode the container gets contentWidth and zero side margins, and so does each of
     * its direct children's margins. Otherwise, only devices of at least 720 dp have the width
     * capped to the smallest screen dimension, and smaller devices keep the layout's width.
     */
    private void setupContentWidth() {
        // start with content width
        if (contentContainer != null) {
            LinearLayout.LayoutParams contentContainerLayout =
                (LinearLayout.LayoutParams)contentContainer.getLayoutParams();

            // fix content width as necessary
            if (stacked) {
                // set content width
                contentContainerLayout.width = contentWidth;

                // remove left/right margins
                contentContainerLayout.leftMargin = 0;
                contentContainerLayout.rightMargin = 0;
                contentContainer.setLayoutParams(contentContainerLayout);

                // Only direct children lose their side margins; views nested deeper keep theirs.
                int childCount = contentContainer.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    LinearLayout.LayoutParams childLayout =
                        (LinearLayout.LayoutParams)contentContainer.getChildAt(i).getLayoutParams();

                    // remove left/right margins
                    childLayout.leftMargin = 0;
                    childLayout.rightMargin = 0;

                    // reset layout params for child
                    contentContainer.getChildAt(i).setLayoutParams(childLayout);
                }
            } else {
                // set full width for 720+ dp devices
                if (DeviceUtil.isAtLeast720dp()) {
                    // limit the width to the smallest screen dimension
                    contentContainerLayout.width = DeviceUtil.getSmallestDimension();
                    contentContainer.setLayoutParams(contentContainerLayout);
                }
            }
        }
    }

    private void setupDescription() {
        // hide description if necessary
        TextView descriptionView = (TextView)findViewById(R.id.more_description);
        if (moreHandler.hasDescription()) {
            // hookup description if present
            descriptionView.setText(moreHandler.description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // The secondary accent colour is applied even when the view has just been hidden.
        ViewUtils.applyColor(descriptionView, AppInstance.getThemePalette().secondaryAccent);
    }

    private void setupButtons() {
        // Each grid is visible only when its own group has items. Both grids are hidden when there
        // are no item groups at all.
        ViewUtils.setVisible(preButtonGrid, moreHandler.hasButtons(0));
        ViewUtils.setVisible(postButtonGrid, moreHandler.hasButtons(1));

        if (moreHandler.hasButtons()) {
            // add a margin between the buttons and the text if only buttons are shown
            if (contentContainer != null
                && contentContainer.getOrientation() == LinearLayout.VERTICAL
                && !moreHandler.hasDescription()) {
                // A vertical container with buttons but no description gets gridSpacing below the
                // pre grid.
                LinearLayout.LayoutParams preButtonGridLayout =
                    (LinearLayout.LayoutParams)preButtonGrid.getLayoutParams();
                preButtonGridLayout.bottomMargin = gridSpacing;
                preButtonGrid.setLayoutParams(preButtonGridLayout);
            }

            // In stacked mode each grid with items takes the same contentWidth as the container,
            // so the grids line up with it.
            if (stacked) {
                // ensure grid width is appropriate for number of columns if present
                if (moreHandler.hasButtons(0)) {
                    setGridWidth(preButtonGrid, contentWidth);
                }

                if (moreHandler.hasButtons(1)) {
                    setGridWidth(postButtonGrid, contentWidth);
                }
            }

            // hook up buttons to grid layout
            if (preButtonGrid != null && preButtonGrid.getChildCount() == 0) {
                preButtonGrid.setButtons(moreHandler.getButtons(0),
                    true,
                    getActivity());
            }

            // hook up buttons to grid layout
            if (postButtonGrid != null && postButtonGrid.getChildCount() == 0) {
                postButtonGrid.setButtons(moreHandler.getButtons(1),
                    true,
                    getActivity());
            }
        }
    }

    @Override
    public int getLayoutResourceId() {
        // set content view for section
        return R.layout.more;
    }

    @Override
    public void initializeContent() {
        // get parent container layout
        contentContainer = (LinearLayout)findViewById(R.id.content_container);

        // get button layout containers
        preButtonGrid = (ButtonGridLayout)getView().findViewById(R.id.more_pre_buttons);
        postButtonGrid = (ButtonGridLayout)getView().findViewById(R.id.more_post_buttons);

        // determine whether in stacked mode or not
        stacked = contentContainer.getOrientation() == LinearLayout.HORIZONTAL &&
            (!moreHandler.hasDescription() || !moreHandler.hasButtons());

        // banner, description and buttons should all be added to views
        setupBanner();
        // setupContentWidth and setupButtons both read stacked, which is computed just above, and
        // both rely on contentContainer found at the start.
        setupContentWidth();
        setupDescription();
        setupButtons();

        // set fragment title to title from More handler
        setTitle(moreHandler.title);

        showContent();
    }

    /**
     * After the superclass builds the view, the palette's primary colour is set as the fragment
     * background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        // run superclass implementation
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // set fragment background color
        this.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().primary));

        return view;
    }

    /**
     * The options passed in are ignored; the current app instance's display options are used
     * instead.
     */
    @Override
    protected void updateLoadingView(DisplayOptions displayOptions) {
        // use display options of the current app instance
        super.updateLoadingView(AppInstance.getCurrent().displayOptions);
    }
}
