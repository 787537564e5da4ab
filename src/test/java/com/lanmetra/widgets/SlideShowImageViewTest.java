package com.lanmetra.widgets;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideShowImageViewTest {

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

        view.advance(true);
        assertSame(second, shown(view));
        view.advance(true);
        view.advance(true);
        assertSame(first, shown(view));
        view.advance(false);
        assertSame(third, shown(view));
    }
}
