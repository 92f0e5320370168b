/*
 * Serves a fixed list of prebuilt views to a ViewPager. instantiateItem adds the view at a
 * position to the container and returns that view as the page key. isViewFromObject compares by
 * identity, and destroyItem removes the same view. Views are not inflated here, so a view must not
 * already have another parent when added.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over caller-built views; a page's title comes from the title list when it has one.
 */
public class PagerAdapter extends android.support.v4.view.PagerAdapter {
    List<View> views;
    List<String> titles;

    public PagerAdapter(List<View> views, List<String> titles) {
        this.views = views;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Fewer titles than views is allowed: with 3 views and 2 titles, page 2 gets a null title.
        return position < titles.size() ? titles.get(position) : null;
    }
}
