/*
 * Tests SlideShowImageView under Robolectric in two ways: one test adds three bitmaps and steps
 * through them by hand, and the other attaches the view to an activity's content and lets the main
 * looper's clock run to see whether the show moves by itself. Both tests read what is on screen
 * through the shown helper.
 */
package com.lanmetra.widgets;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import org.junit.Test;
import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideShowImageViewTest {

    /**
     * Reads the bitmap on screen. The view's first child is taken as an ImageSwitcher, and its
     * current child as an ImageView holding a BitmapDrawable; any other layout fails here with a
     * ClassCastException.
     */
    private static Bitmap shown(SlideShowImageView view) {
        ImageSwitcher switcher = (ImageSwitcher) view.getChildAt(0);
        return ((BitmapDrawable) ((ImageView) switcher.getCurrentView()).getDrawable()).getBitmap();
    }

    @Test
    public void showsTheAddedBitmapsInTurnAndLoopsBothWays() {
        SlideShowImageView view = new SlideShowImageView(RuntimeEnvironment.getApplication(), null);
        Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        Bitmap third = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        view.getBitmapCollection().add(first);
        assertSame(first, shown(view));
        view.getBitmapCollection().add(second);
        view.getBitmapCollection().add(third);
        assertSame(first, shown(view));

        // With three bitmaps, starting on first: one step forward gives second, two more give
        // third and then first again, and one step back from first wraps round to third.
        view.advance(true);
        assertSame(second, shown(view));
        view.advance(true);
        view.advance(true);
        assertSame(first, shown(view));
        view.advance(false);
        assertSame(third, shown(view));
    }

    @Test
    public void theShowStopsWhileTheViewIsOffTheScreenAndGoesOnWhenItIsBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlideShowImageView view = new SlideShowImageView(activity, null);
        ViewGroup screen = activity.findViewById(android.R.id.content);
        screen.addView(view);
        Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        view.getBitmapCollection().add(first);
        view.getBitmapCollection().add(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));

        screen.removeView(view);
        // idleFor moves the paused main looper's clock ahead and runs whatever falls due in that
        // time, so thirty seconds while detached must still leave first on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertSame(first, shown(view));

        screen.addView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotSame(first, shown(view));
    }
}
