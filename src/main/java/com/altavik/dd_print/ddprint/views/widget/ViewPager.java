package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pager for pages of lists; behaves as the support ViewPager.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * The two-argument constructor lets layouts inflate this pager from XML.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
