package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.util.ObservableList;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * View that represents a slide show of images.  It will automatically fade from one image to the other, looping ad infinitum.
 */
@SuppressWarnings("unused")
public class SlideShowImageView extends RelativeLayout implements Observer {
    private final int fadeDuration = 1100;
    private final int slideInterval = 10000;
    private final boolean autoLoop = true;

    private ImageSwitcher imageSwitcher;
    private ImageView firstImageView;
    private ImageView secondImageView;
    private final ObservableList<Bitmap> bitmaps;


    private int currentIndex = 0;
    private boolean firstTick = true;
    private Handler handler = new Handler();
    /**
     * The first run only schedules the next tick without advancing, so the first image stays up
     * for a full interval before the first fade.
     */
    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!firstTick) {
                advance(true);
            }
            firstTick = false;
            // Reschedules itself until the view is detached, so the show keeps looping.
            handler.postDelayed(this, slideInterval);
        }
    };

    public SlideShowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        in.setDuration(fadeDuration);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        out.setDuration(fadeDuration);

        imageSwitcher = new ImageSwitcher(context);
        imageSwitcher.setInAnimation(in);
        imageSwitcher.setOutAnimation(out);

        bitmaps = new ObservableList<>();
        bitmaps.addObserver(this);

        firstImageView = new ImageView(context);
        firstImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        secondImageView = new ImageView(context);
        secondImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageSwitcher.addView(firstImageView, 0, params);
        imageSwitcher.addView(secondImageView, 1, params);
        imageSwitcher.setDisplayedChild(0);
        addView(imageSwitcher, params);
    }

    private void refreshDisplay() {
        // The first bitmap goes onto the visible view at once; the second goes onto the hidden
        // view and starts the timer, or a detached view starts it once attached. Lists that grow
        // past two don't restart the timer, and advance reads later bitmaps from the list when
        // their turn comes.
        if (bitmaps.size() == 1) {
            getDisplayedView().setImageBitmap(bitmaps.get(0));
        }
        if (bitmaps.size() == 2) {
            getOffScreenView().setImageBitmap(bitmaps.get(1));
            // A list that comes back to two restarts the one timer rather than adding another.
            handler.removeCallbacks(slideRunnable);
            // Runs the runnable directly rather than posting it, so the first delay is counted
            // from the moment the second bitmap arrives.
            if (ViewCompat.isAttachedToWindow(this))
                slideRunnable.run();
        }
    }

    private ImageView getDisplayedView() {
        return imageSwitcher.getCurrentView() == firstImageView ? firstImageView : secondImageView;
    }

    private ImageView getOffScreenView() {
        return imageSwitcher.getCurrentView() == firstImageView ? secondImageView : firstImageView;
    }

    public void advance(boolean forward) {
        // With fewer than two bitmaps there is nothing to switch to, so the index is reset and the
        // view is left alone.
        if (bitmaps.size() < 2) {
            currentIndex = 0;
        } else {
            currentIndex = forward ? currentIndex + 1 : currentIndex - 1;
            if (currentIndex < 0) {
                //if we're looping back, set to the last item in the list
                currentIndex = bitmaps.size() - 1;
            } else if (currentIndex >= bitmaps.size()) {
                //if we're looping forward, set to beginning
                currentIndex = 0;
            }

            // The two views take turns: the hidden one gets the next bitmap and then becomes the
            // visible one, whichever direction the show is moving.
            if (imageSwitcher.getCurrentView() == firstImageView) {
                secondImageView.setImageBitmap(bitmaps.get(currentIndex));
                imageSwitcher.showNext();
            } else {
                firstImageView.setImageBitmap(bitmaps.get(currentIndex));
                imageSwitcher.showPrevious();
            }
        }
    }

    /**
     * Returns the live observable list, so callers add bitmaps here and each change calls
     * refreshDisplay.
     */
    public List<Bitmap> getBitmapCollection() {
        return bitmaps;
    }

    @Override
    public void update(Observable observable, Object o) {
        refreshDisplay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The show stopped on detach, or whose second bitmap came while detached, goes on.
        if (bitmaps.size() >= 2) {
            handler.removeCallbacks(slideRunnable);
            firstTick = false;
            handler.postDelayed(slideRunnable, slideInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the reposting, which would otherwise keep the view and its bitmaps forever.
        handler.removeCallbacks(slideRunnable);
    }
}
