/*
 * Draws a centred row of dots for the pages of a ViewPager and redraws whenever the pager selects
 * a page. For a LoopingPagerAdapter the dot count comes from its wrapped adapter, so the dots
 * track the real pages.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lanmetra.widgets.dotViewPager.LoopingPagerAdapter;

/**
 * A centred row of dots, one for each page of a ViewPager, with the dot of the current page
 * highlighted. A looping pager gets one dot for each of its real pages.
 */
public class DotIndicator extends View {
    private static final int DOT_COLOR = 0x66757575;
    private static final int SELECTED_DOT_COLOR = 0xFF757575;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;

    private ViewPager viewPager = null;

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        dotSpacing = 12 * density;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Redraws on each page change so the highlighted dot follows the pager.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter) adapter).getRealCount();
        }
        return adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setViewPager has been called.
        if (viewPager == null) {
            return;
        }

        int count = getPageCount();
        // The modulo maps a looping pager's large position to a real page: with 3 real pages, item
        // 7 highlights dot 1.
        int current = viewPager.getCurrentItem() % count;
        // Places the first dot so the row is centred: a width of 300 px, 4 dots and 36 px spacing
        // give x = (300 - 108) / 2 = 96.
        float x = (getWidth() - (count - 1) * dotSpacing) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? SELECTED_DOT_COLOR : DOT_COLOR);
            canvas.drawCircle(x + i * dotSpacing, y, dotRadius, paint);
        }
    }
}
