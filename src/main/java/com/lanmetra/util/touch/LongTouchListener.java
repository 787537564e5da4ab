/*
 * Turns raw touch events into click, hold and repeat callbacks. It schedules one runnable on the
 * main looper at touch down and cancels it at release or cancel. The runnable sets a flag when it
 * fires, and that flag decides whether the release counts as a click.
 */
package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a tap from a long hold. Holding the view LONG_TOUCH_TIME ms runs onLongTouchAction, and
 * again every LONG_TOUCH_ACTION_INTERVAL ms while it is held (0 runs it once); a release before
 * that is a click.
 */
public abstract class LongTouchListener implements View.OnTouchListener {
    public long LONG_TOUCH_TIME = 1000;
    /**
     * A value of 0 or less stops after the first long-touch action.
     */
    public long LONG_TOUCH_ACTION_INTERVAL = 0;

    private final Handler handler;
    private View touchedView;
    private boolean longTouchFired = false;

    private final Runnable longTouchRunnable = new Runnable() {
        @Override
        public void run() {
            longTouchFired = true;
            onLongTouchAction(touchedView);
            if (LONG_TOUCH_ACTION_INTERVAL > 0) {
                handler.postDelayed(this, LONG_TOUCH_ACTION_INTERVAL);
            }
        }
    };

    public LongTouchListener(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public abstract void onClick(View v);

    public abstract void onTouchDown(View v);

    public abstract void onTouchUp(View v);

    public abstract void onLongTouchAction(View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = v;
                // Reset on each press, so a long touch from the previous gesture cannot suppress
                // this click.
                longTouchFired = false;
                onTouchDown(v);
                handler.postDelayed(longTouchRunnable, LONG_TOUCH_TIME);
                break;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longTouchRunnable);
                onTouchUp(v);
                if (!longTouchFired) {
                    onClick(v);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longTouchRunnable);
                // A cancelled gesture ends the touch but never counts as a click, even after a
                // short hold.
                onTouchUp(v);
                break;

            default:
                break;
        }
        // Returning true claims the gesture, so the view keeps receiving the later move and up
        // events.
        return true;
    }
}
