/*
 * Shows the detail screen for one media item: a 16:9 poster with optional video overlay, themed
 * titles and description, a sharing view, and two button grids, the first led by an optional
 * listen button. initializeContent runs the setup steps in a fixed order, first building the
 * audioTrack field that playback, download and the download-icon refresh all use as their key into
 * AudioLibrary. Between onCreateView and onDestroyView the fragment is registered as an
 * AudioLibrary listener, so library and track changes redraw the download icon. Starting a
 * download runs an animation: a copy of the poster, inside a transparent dialog, fades, shrinks
 * and slides toward the now-playing button. The shared dialog field is then dismissed when the
 * animation ends.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.audio.AudioHandler;
import com.lanmetra.thechurchapp.handlers.audio.AudioLibrary;
import com.lanmetra.thechurchapp.handlers.audio.AudioPlayer;
import com.lanmetra.thechurchapp.handlers.audio.AudioTrack;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.SharingView;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageBinder;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.net.URL;
import java.util.List;

public class MediaDetailFragment extends HandlerFragment implements AudioLibrary.AudioLibraryListener {
    /**
     * Holds the dialog most recently opened by showViewInDialog, so the animation listener can
     * dismiss it when the poster animation finishes.
     */
    private Dialog dialog = null;
    /**
     * Built by initializeContent and passed to AudioLibrary.getAudioTrack to fetch the library's
     * current copy; it stays null until then, which is why onLibraryChanged checks it.
     */
    private AudioTrack audioTrack = null;
    /**
     * Set only by the one-argument constructor; with the no-argument constructor it stays null,
     * and onCreateOptionsMenu is the only place that checks for that.
     */
    private MediaDetailHandler handler = null;
    /**
     * Built lazily by setupVideo and kept, so later calls reuse the same handler instead of
     * building another.
     */
    private VideoHandler videoHandler = null;

    /**
     * Leaves handler null; onCreateOptionsMenu then passes null sharing data.
     */
    public MediaDetailFragment() {
    }

    /**
     * Hands the handler to the superclass and keeps a typed reference for the
     * MediaDetailHandler-specific calls below.
     */
    @SuppressLint("ValidFragment")
    public MediaDetailFragment(MediaDetailHandler handler) {
        super(handler);
        this.handler = handler;
    }

    /**
     * Returns MATCH_PARENT, so each button fills its row, unless the grid has exactly two columns;
     * only then is a fixed pixel width worked out from the screen width.
     */
    private int computeButtonWidth(GridLayout grid) {
        int buttonWidth = ViewGroup.LayoutParams.MATCH_PARENT;

        if (grid != null && grid.getColumnCount() == 2) {
            int screenWidth = DeviceUtil.getDisplayMetrics().widthPixels;
            int buttonColumnSpacing = getActivity().getResources().getDimensionPixelSize(R.dimen.button_column_spacing);
            float gridWidthPx = screenWidth * AppUtil.getResourceFloat(R.id.detail_button_grid_width_ratio);
            // Two buttons share the grid width minus one column gap. Example: a 1080px screen with
            // ratio 0.9 gives 972px, and a 24px gap gives (972-24)/2 = 474px per button.
            buttonWidth = (int)((gridWidthPx - buttonColumnSpacing) / 2);

            Log.d("MediaDetailFragment", "2 column grid --> gridWidth(px)=" + gridWidthPx + " buttonWidth (px)=" + buttonWidth);
        }
        return buttonWidth;
    }
    /**
     * Returns null when the item has no audio, and addButtons then skips the listen slot. With
     * download support the layout gets a separate cap that downloads or opens the downloads list;
     * in both layouts the main area plays the track.
     */
    private ViewGroup createListenButton(boolean hasAudio, boolean supportsDownload) {
        ViewGroup button = null;

        if (hasAudio) {
            ColorPalette palette = AppInstance.getThemePalette();
            if (supportsDownload) {
                button = (ViewGroup)ViewUtils.inflate(R.layout.button_listen_with_download, null, getActivity());
                View capAction = button.findViewById(R.id.detail_play_audio_button_action_cap);
                ViewUtils.applyBackgroundColor(capAction, palette.block);
                capAction.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        downloadOrOpenAudio();
                    }
                });
            } else {
                button = (ViewGroup)ViewUtils.inflate(R.layout.button_listen_no_download, null, getActivity());
            }

            View mainAction = button.findViewById(R.id.detail_play_audio_button_action_main);
            mainAction.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    playAudio();
                }
            });
            ViewUtils.applyBackgroundColor(mainAction, palette.block);

            ViewUtils.applyBackgroundColor(button.findViewById(R.id.button_listen_imageview), palette.primaryAccent);
            ViewUtils.applyColor(button, R.id.button_listen_textview, palette.primaryAccent);
        }
        return button;
    }
    /**
     * Fills a grid only while it has no children, so running initializeContent again does not add
     * duplicate buttons. The listen button is added first, so it takes the first cell; items whose
     * hideItem() is true get no button.
     */
    private void addButtons(GridLayout grid, List<NavigationItem> items, int buttonHeightPx, int bottomMarginPx, ViewGroup listenButton) {
        if (grid != null && grid.getChildCount() == 0) {
            int buttonWidth = computeButtonWidth(grid);

            if (listenButton != null) {
                addGridButton(listenButton, grid, buttonWidth, buttonHeightPx, bottomMarginPx);
            }

            if (items != null) {
                // The item is final so each click listener captures its own NavigationItem.
                for (final NavigationItem item : items) {
                    if (!item.hideItem()) {
                        Button button = (Button)ViewUtils.inflate(R.layout.button, null, getActivity());

                        ViewUtils.applyBackgroundColor(button, AppInstance.getThemePalette().block);
                        ViewUtils.applyColor(button, AppInstance.getThemePalette().primaryAccent);
                        button.setText(item.getName());
                        button.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                NavigationHandler.navigateOrShowError(item.getNavigationHandler(), getActivity());
                            }
                        });
                        addGridButton(button, grid, buttonWidth, buttonHeightPx, bottomMarginPx);
                    }
                }
            }
        }
    }
    /**
     * The copy is wrapped in a full-screen RelativeLayout, so the margins set by
     * startPosterAnimation act as window-like coordinates. The animation is attached in the show
     * listener, so it runs only once the dialog is on screen.
     */
    private void showViewInDialog(final View animationView, final int iconTopY, final int iconLeftX, final int posterLength) {
        RelativeLayout dialogContentView = new RelativeLayout(getActivity());
        dialogContentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        dialogContentView.addView(animationView);

        // create a transparent dialog with no window animation
        dialog = new Dialog(getActivity(), R.style.TransparentTheme_NoWindowAnimation);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.addContentView(dialogContentView, dialogContentView.getLayoutParams());

        DialogInterface.OnShowListener listener = createDialogShowListener(animationView, iconTopY, iconLeftX, posterLength);

        dialog.setOnShowListener(listener);
        dialog.show();
    }
    /**
     * The view is added before its layout params are read because GridLayout gives a child
     * GridLayout.LayoutParams on addView, and the cast relies on that. Gravity alternates by the
     * child count after adding: the first child (count 1) goes left, the second right, the third
     * left again. The buttonMarginBottom value, which setupButtons reads from
     * R.dimen.button_top_margin, is applied as the top margin.
     */
    private void addGridButton(View buttonView, GridLayout grid, int buttonWidth, int buttonHeight, int buttonMarginBottom) {
        grid.addView(buttonView);

        GridLayout.LayoutParams buttonParams = (GridLayout.LayoutParams)buttonView.getLayoutParams();
        buttonParams.setGravity((grid.getChildCount() % 2) == 1 ? Gravity.LEFT : Gravity.RIGHT);
        buttonParams.width = buttonWidth;
        buttonParams.height = buttonHeight;
        buttonParams.topMargin = buttonMarginBottom;
        buttonView.setLayoutParams(buttonParams);
    }
    /**
     * DOWNLOAD_PENDING and DOWNLOAD_IN_PROGRESS share the downloading icon; every other state,
     * ONLINE_FILE included, shows the plain download icon. The icon view exists only in the
     * listen-with-download layout, hence the null check; track itself is dereferenced, so callers
     * must pass a non-null track.
     */
    private void updateDownloadIcon(AudioTrack track) {
        int downloadIconId;

        switch (track.downloadState) {
            case DOWNLOAD_COMPLETE:
                downloadIconId = R.drawable.icon_button_downloaded_mediadetail;
                break;

            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_PENDING:
                downloadIconId = R.drawable.icon_button_downloading_mediadetail;
                break;

            default:
                downloadIconId = R.drawable.icon_button_download;
                break;
        }
        ImageView downloadIcon = (ImageView)findViewById(R.id.detail_play_audio_icon_download);
        if (downloadIcon != null) {
            downloadIcon.setBackgroundResource(downloadIconId);
            ViewUtils.applyBackgroundColor(downloadIcon, AppInstance.getThemePalette().primaryAccent);
        }
    }
    /**
     * The set shares its accelerate-decelerate interpolator with all three child animations, and
     * it runs on the poster copy in the dialog. topIconCoord is the poster container's window Y,
     * dialogLeftOffset its window X, and maxDim its layout height.
     */
    private DialogInterface.OnShowListener createDialogShowListener(final View animationView, final int topIconCoord, final int dialogLeftOffset, final int maxDim) {
        return new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                AnimationSet showNowPlayingAnimation = new AnimationSet(true);
                showNowPlayingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                View nowPlayingButton = getActivity().findViewById(R.id.nowPlayingButton);
                int nowPlayingButtonLocation[] = {0, 0};
                // If the now-playing button is missing, the target stays at window origin (0,0)
                // and the copy shrinks to the icon's size.
                if (nowPlayingButton != null) {
                    nowPlayingButton.getLocationInWindow(nowPlayingButtonLocation);
                }

                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(600);

                int iconDim = ViewUtils.dpToPx(30.0);
                // The target size is the now-playing button's height minus the icon size, or just
                // the icon size when the button is absent, divided by the poster height. Example:
                // a 168px button, a 90px icon (30dp at 3x density) and a 540px poster give
                // (168-90)/540 ≈ 0.144.
                float scaleFactor = (float)(nowPlayingButton != null ? nowPlayingButton.getHeight() - iconDim : iconDim) / maxDim;

                // Pivot (0,0) relative to the view keeps the top-left corner fixed while
                // shrinking, which is the point the translation moves.
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1.0f,
                    scaleFactor,
                    1.0f,
                    scaleFactor,
                    Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0
                );
                scaleAnimation.setDuration(400);

                int offsetToCenterIcon = iconDim / 2;
                // The offsets run from the copy's top-left corner to the button's window position,
                // plus half an icon. Example: button at (950,60), copy at left 0 and top 300, icon
                // 90px: deltaX = 950-0+45 = 995 and deltaY = 60-300+45 = -195.
                float deltaX = (nowPlayingButtonLocation[0] - dialogLeftOffset) + offsetToCenterIcon;
                float deltaY = (nowPlayingButtonLocation[1] - topIconCoord) + offsetToCenterIcon;

                TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, deltaX, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, deltaY);
                translate.setDuration(500);

                // add the three animations to the set
                showNowPlayingAnimation.addAnimation(fadeOutAnimation);
                showNowPlayingAnimation.addAnimation(scaleAnimation);
                showNowPlayingAnimation.addAnimation(translate);
                showNowPlayingAnimation.setAnimationListener(createAnimationListener());

                // setAnimation with no start time set starts the set when the view is next drawn,
                // which here is the dialog's first frame.
                animationView.setAnimation(showNowPlayingAnimation);
            }
        };
    }
    /**
     * Sizes the poster container from the screen width and a resource ratio, with the height kept
     * at 16:9. Example: a 1080px screen with ratio 1.0 gives width 1080 and height
     * (int)(1080*0.5625) = 607. loadArtwork reads these sizes, so this must run first.
     */
    private void adjustPosterSize() {
        ViewGroup posterContainer = (ViewGroup)findViewById(R.id.detail_poster_container);
        if (posterContainer != null) {

            ViewGroup.LayoutParams lp = posterContainer.getLayoutParams();
            DisplayMetrics dm = DeviceUtil.getDisplayMetrics();

            // set the width to a portion of the total screen width
            lp.width = (int)(dm.widthPixels * AppUtil.getResourceFloat(R.id.detail_poster_width_ratio));

            // set the height (maintaining 16:9 aspect ratio)
            float videoAspectRatio = 9.0f / 16.0f;
            lp.height = (int) (lp.width * videoAspectRatio);

            posterContainer.setLayoutParams(lp);
            posterContainer.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().block));

            // if we are going to use the ActionBar as part of the view (ie. not in the fullscreen activity) we need to adjust the margins
            // of the toolbar spacer.
            ViewGroup actionBarSpacer = (ViewGroup)findViewById(R.id.action_bar_spacer);
            // Margins are reset only outside FullscreenFragmentActivity. The cast assumes the
            // spacer's parent is a LinearLayout.
            if (actionBarSpacer != null && !(getActivity() instanceof FullscreenFragmentActivity)) {
                ViewGroup.LayoutParams spacerLp = actionBarSpacer.getLayoutParams();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)spacerLp;
                layoutParams.setMargins(0, 0, 0, 0);
                actionBarSpacer.setLayoutParams(layoutParams);
            }
        }
    }
    /**
     * Uses the container size set by adjustPosterSize, or a square of the device's smallest
     * dimension when there is no container. It binds the content root's images at that size and
     * then loads the artwork at that width.
     */
    private void loadArtwork() {
        int width;
        int height;
        ViewGroup posterContainer = (ViewGroup)findViewById(R.id.detail_poster_container);
        if (posterContainer != null) {
            ViewGroup.LayoutParams lp = posterContainer.getLayoutParams();
            width = lp.width;
            height = lp.height;
        } else {
            width = height = DeviceUtil.getSmallestDimension();
        }
        ImageBinder.bind(AppComponentFactory.create(this), contentRootView, width, height);
        ImageView artwork = (ImageView)findViewById(R.id.detail_artwork);
        if (artwork != null) {
            URL imageUrl = handler.getImageUrl(false, width);
            if (imageUrl != null) {
                // Request built on the Glide API: centerCrop fills the 16:9 box and a 400ms
                // cross-fade blends in the loaded image. When the URL is null nothing is
                // requested.
                AppComponentFactory
                    .create(this)
                    .load(imageUrl.toString())
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(400))
                    .into(artwork);
            }
        }
    }
    /**
     * Runs only for items with video. The second null check covers build() returning null; only
     * then are the overlay shown and its click wired to open the video.
     */
    private void setupVideo() {
        if (handler.hasVideo()) {
            if (videoHandler == null) {
                videoHandler = new VideoHandler.VideoBuilder(handler.getVideoUrl())
                    .setTitle(handler.title)
                    .setSubtitle(handler.getCastSubtitle())
                    .setCastImages(handler.castImages)
                    .setHeaderTitle(handler.getHeaderTitle())
                    .setSharingData(handler.sharingData)
                    .setSapId(handler.getVideoSapId())
                    .build();
            }
            if (videoHandler != null) {
                setVideoOverlayVisible(true);
                ImageButton videoOverlay = (ImageButton)findViewById(R.id.video_play_button_overlay);
                if (videoOverlay != null) {
                    videoOverlay.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            videoHandler.navigate(getActivity());
                        }
                    });
                }
            }
        }
    }
    /**
     * The title uses the primary accent, while the subtitle, the three extra subtitle slots
     * (indexes 0 to 2) and the description use the secondary accent.
     */
    private void bindTitles() {
        ColorPalette theme = AppInstance.getThemePalette();

        ViewUtils.setText(getView(), R.id.detail_title, handler.title, true);
        ViewUtils.applyColor(getView(), R.id.detail_title, theme.primaryAccent);
        ViewUtils.setText(getView(), R.id.detail_subtitle, handler.subtitle, true);
        ViewUtils.applyColor(getView(), R.id.detail_subtitle, theme.secondaryAccent);
        ViewUtils.setText(getView(), R.id.detail_alt1, handler.getExtraSubtitle(0), true);
        ViewUtils.applyColor(getView(), R.id.detail_alt1, theme.secondaryAccent);
        ViewUtils.setText(getView(), R.id.detail_alt2, handler.getExtraSubtitle(1), true);
        ViewUtils.applyColor(getView(), R.id.detail_alt2, theme.secondaryAccent);
        ViewUtils.setText(getView(), R.id.detail_alt3, handler.getExtraSubtitle(2), true);
        ViewUtils.applyColor(getView(), R.id.detail_alt3, theme.secondaryAccent);
        ViewUtils.setText(getView(), R.id.detail_description, handler.description, false);
        ViewUtils.applyColor(getView(), R.id.detail_description, theme.secondaryAccent);

    }
    /**
     * Always tints the divider with the block color when it exists. It only ever hides the button
     * container and shows the divider; it never reverses that, so otherwise both keep their
     * layout's default visibility.
     */
    private void updateDividerAndButtons() {
        View divider = findViewById(R.id.detail_divider);
        if (divider != null) {
            divider.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().block));
        }

        ViewGroup buttonContainer = (ViewGroup)findViewById(R.id.button_container);
        if (divider != null && buttonContainer != null) {

            // if there is no sharing or there is ActionSheetData, there is a description, and there are no audio or buttons,
            // then there is nothing in the button container.  If this is the case we want to show the divider and
            // hide the button container.
            if ((handler.sharing == null || handler.hasActionSheetData()) && handler.description != null && !handler.hasAudio() && !handler.hasButtons(ItemGroupList.GROUP_INDEX_PREBUTTONS)) {

                // since we don't want the buttons to appear on the left side if we are in portrait orientation, check the buttons to see if
                // they should be on the right.  If this is not the case, then hide the button container.  The divider will be displayed.
                if (DeviceUtil.isLargeScreenLayout() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // On a large screen in portrait, post-buttons alone keep the container
                    // visible; without them it is hidden as in the other branch.
                    if (!handler.hasButtons(ItemGroupList.GROUP_INDEX_POSTBUTTONS)) {
                        buttonContainer.setVisibility(View.GONE);
                        divider.setVisibility(View.VISIBLE);
                    }

                    // otherwise, everything is normal and we just hide the button container and show the divider
                } else {
                    buttonContainer.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * The sharing view is shown only when there is sharing data and no action sheet data;
     * otherwise it is set to GONE.
     */
    private void bindSharing() {
        SharingView sharing = (SharingView)getView().findViewById(R.id.detail_sharing);
        if (sharing != null) {
            if (!handler.hasActionSheetData() && handler.sharing != null) {
                sharing.setSharing(handler.sharing);
                sharing.setStyle(0);
                sharing.setVisibility(View.VISIBLE);
            } else {
                sharing.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Only the pre-buttons grid receives the listen button; the post-buttons grid gets null. The
     * download icon is refreshed last because its view exists only once the listen button is in
     * the grid.
     */
    private void setupButtons() {
        ViewGroup listenButton = createListenButton(handler.hasAudio(), handler.isDownloadable());

        GridLayout preButtonsGridView = (GridLayout)getView().findViewById(R.id.detail_pre_buttons);
        GridLayout postButtonsGridView = (GridLayout)getView().findViewById(R.id.detail_post_buttons);

        int buttonHeightPx = getActivity().getResources().getDimensionPixelSize(R.dimen.button_height);
        int bottomMarginPx = getActivity().getResources().getDimensionPixelSize(R.dimen.button_top_margin);
        addButtons(preButtonsGridView, handler.getButtons(ItemGroupList.GROUP_INDEX_PREBUTTONS), buttonHeightPx, bottomMarginPx, listenButton);
        addButtons(postButtonsGridView, handler.getButtons(ItemGroupList.GROUP_INDEX_POSTBUTTONS), buttonHeightPx, bottomMarginPx, null);

        refreshDownloadIcon();
    }

    /**
     * Plays the fragment's own audioTrack rather than the library copy, with the handler's sharing
     * data, then shows the player UI. A toast appears when no player instance exists.
     */
    private void playAudio() {
        if (isPlayerReady()) {
            getPlayer().play(audioTrack, handler.sharingData);
            getPlayer().show(getActivity());
        } else {
            AppUtil.showToast(getActivity(), getString(R.string.error_player_not_ready));
        }
    }
    /**
     * Looks up the library's current copy, because download state changes there and not in
     * audioTrack. When offline, the track shows its own toast; UNKNOWN and any other state not
     * listed do nothing.
     */
    private void downloadOrOpenAudio() {
        AudioTrack track = AudioLibrary.getAudioTrack(audioTrack);
        if (!NetUtil.isOnline()) {
            track.showToastUnableToDownload();
        } else {
            // open the downloads list if the track is downloaded or downloading; start the download
            // if it is still an online file.
            switch (track.downloadState) {
                case DOWNLOAD_COMPLETE:
                case DOWNLOAD_IN_PROGRESS:
                case DOWNLOAD_PENDING:
                    AudioHandler downloadHandler = AudioHandler.createHandlerForLoadedAudio();
                    downloadHandler.navigateToDownloads = true;
                    downloadHandler.navigate(getActivity());
                    break;
                case ONLINE_FILE:
                    AudioLibrary.downloadTrack(track, handler.sharingData);
                    // The flying-poster animation starts only after the download request is made,
                    // as visual feedback toward the now-playing button.
                    startPosterAnimation();
                    break;

                default:
                    break;
            }
        }
    }
    /**
     * Skips the library lookup when no download icon was inflated, i.e. when the item has no audio
     * or is not downloadable.
     */
    private void refreshDownloadIcon() {
        if (findViewById(R.id.detail_play_audio_icon_download) != null) {
            AudioTrack thisTrack = AudioLibrary.getAudioTrack(audioTrack);
            updateDownloadIcon(thisTrack);
        }
    }
    /**
     * Places a copy of the poster image over the original inside a dialog, then animates that
     * copy, leaving the original in place.
     */
    private void startPosterAnimation() {
        // create a copy of the detail artwork
        ImageView artworkCopy = new ImageView(getActivity());
        ImageView artwork = (ImageView)getView().findViewById(R.id.detail_artwork);
        artworkCopy.setImageDrawable(artwork.getDrawable());
        artworkCopy.setLayoutParams(new RelativeLayout.LayoutParams(artwork.getLayoutParams()));

        // set the left and top margins of the copy so that it is directly on top of the original
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)artworkCopy.getLayoutParams();
        ViewGroup container = (ViewGroup)getView().findViewById(R.id.detail_poster_container);
        ViewGroup.LayoutParams cp = container.getLayoutParams();
        int containerWindowCoords[] = {0, 0};
        container.getLocationInWindow(containerWindowCoords);
        lp.leftMargin = containerWindowCoords[0];
        // The top margin subtracts DeviceUtil.getVisibleTop for the container, so that the copy
        // lines up with the original inside the dialog content.
        lp.topMargin = containerWindowCoords[1] - DeviceUtil.getVisibleTop(container);

        // Only positive sizes are copied, because MATCH_PARENT and WRAP_CONTENT are negative
        // constants and would make no sense as the copy's fixed size.
        if ((cp.width > 0) || (cp.height > 0)) {
            if (cp.width > 0) {
                lp.width = cp.width;
            }
            if (cp.height > 0) {
                lp.height = cp.height;
            }
            artworkCopy.setLayoutParams(lp);
        }
        showViewInDialog(artworkCopy, containerWindowCoords[1], lp.leftMargin, cp.height);
    }

    /**
     * Only the end callback acts: it closes the transparent dialog so the faded copy goes away
     * along with it.
     */
    private Animation.AnimationListener createAnimationListener() {
        return new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

    }

    /**
     * Returns the shared player singleton; isPlayerReady counts the player as ready whenever that
     * instance is non-null.
     */
    private AudioPlayer getPlayer() {
        return AudioPlayer.getInstance();
    }
    private boolean isPlayerReady() {
        return (getPlayer() != null);
    }

    /**
     * Copies the handler's metadata into a new track. The duration is converted from milliseconds
     * to seconds, e.g. 185000 becomes 185, and the album art URL is requested at the device's
     * smallest dimension.
     */
    protected AudioTrack buildAudioTrack() {

        AudioTrack track = new AudioTrack();
        track.title = handler.title;
        track.artist = handler.subtitle;
        track.alternativeRows = handler.alternativeRows;
        track.date = handler.date;
        track.setAudioUrl(handler.getAudioUrl());
        track.duration = handler.getDurationMsec() / 1000;
        track.downloadable = handler.isDownloadable();

        track.albumArtUrl = handler.getImageUrl(true, DeviceUtil.getSmallestDimension());

        track.sapId = handler.getAudioSapId();

        // set the default download state to online
        if (track.downloadState == AudioTrack.DownloadState.UNKNOWN) {
            track.downloadState = AudioTrack.DownloadState.ONLINE_FILE;
        }
        return track;
    }

    /**
     * Hiding uses INVISIBLE rather than GONE.
     */
    public void setVideoOverlayVisible(boolean visible) {
        ViewUtils.setVisibility(findViewById(R.id.video_play_button_overlay), visible, View.INVISIBLE, false);
    }

    public int getLayoutResourceId() {
        return R.layout.detail;
    }

    /**
     * Order matters here: audioTrack must exist before setupButtons refreshes the icon, and
     * adjustPosterSize must run before loadArtwork reads the poster size. Orientation is locked
     * only on screens that are not large.
     */
    public void initializeContent() {
        if (!DeviceUtil.isLargeScreenLayout()) {
            getActivity().setRequestedOrientation(getSupportedOrientations());
        }

        audioTrack = buildAudioTrack();
        adjustPosterSize();
        loadArtwork();
        setupVideo();
        bindTitles();
        updateDividerAndButtons();
        bindSharing();
        setupButtons();
        setTitle(handler.getHeaderTitle());
        refreshOptionsMenu();
        showContent();
    }
    /**
     * Sets up the share action with the handler's sharing data, or null when there is no handler.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        TCAShareActionProvider.setup(
            getActivity(),
            menu,
            handler != null ? handler.sharingData : null,
            null
        );
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().primary));
        // Registration is paired with removal in onDestroyView, so library callbacks stop once the
        // view is gone.
        AudioLibrary.addListener(this);
        return view;
    }
    public void onDestroyView() {
        AudioLibrary.removeListener(this);
        super.onDestroyView();
    }
    /**
     * The null check covers callbacks that arrive before initializeContent has built audioTrack.
     */
    public void onLibraryChanged() {
        if (audioTrack != null) {
            AudioTrack track = AudioLibrary.getAudioTrack(audioTrack);
            updateDownloadIcon(track);
        }
    }
    /**
     * Re-reads the download state on resume so the icon matches the library.
     */
    public void onResume() {
        super.onResume();
        refreshDownloadIcon();
    }
    /**
     * Refreshes only when the tab becomes active, not when it goes inactive.
     */
    public void onTabActive(boolean active) {
        super.onTabActive(active);
        if (active) {
            refreshDownloadIcon();
        }
    }
    /**
     * Ignores updates for other tracks, using matches() against this fragment's track.
     */
    public void onTrackUpdated(AudioTrack track) {
        if (track.matches(audioTrack)) {
            updateDownloadIcon(track);
        }
    }
    /**
     * Ignores the options passed in and always uses the current app instance's display options.
     */
    protected void updateLoadingView(DisplayOptions displayOptions) {
        super.updateLoadingView(AppInstance.getCurrent().displayOptions);
    }
}
