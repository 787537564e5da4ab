/*
 * Serves a fixed list of page views to a ViewPager. instantiateItem attaches the stored view and
 * returns it as the page key, destroyItem detaches it, and isViewFromObject compares by identity
 * because the key is the view itself.
 */
package com.lanmetra.widgets.dotViewPager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of ready-made page views.
 */
public class ListPagerAdapter extends PagerAdapter {
    private final List<View> pages = new ArrayList<View>();

    public void addPage(View page, int position) {
        pages.add(position, page);
        // Tells the pager that the page count has changed.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
