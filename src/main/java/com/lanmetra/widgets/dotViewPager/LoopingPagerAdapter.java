package com.lanmetra.widgets.dotViewPager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a pager adapter so that its pages repeat without end: pager position p shows page
 * p % getRealCount(). A page view can be attached only once, so the wrapped adapter needs more
 * pages than the pager keeps attached at a time.
 */
public class LoopingPagerAdapter extends PagerAdapter {
    private final PagerAdapter adapter;

    public LoopingPagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Number of pages of the wrapped adapter.
     */
    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        // The count is effectively endless; the modulo below maps every position onto a real page.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position 5 over 3 real pages instantiates real page 2.
        return adapter.instantiateItem(container, position % getRealCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Positions are mapped the same way here, so the wrapped adapter destroys the page it
        // instantiated.
        adapter.destroyItem(container, position % getRealCount(), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Keys come from the wrapped adapter, so it is the one to match them.
        return adapter.isViewFromObject(view, object);
    }
}
