package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that shows all its cells, for use inside a scrolling parent or a row.
 */
public class GridView extends android.widget.GridView {

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // UNSPECIFIED comes from a scrolling parent. Without this the grid would size to one row
        // of cells.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // A large AT_MOST bound that still fits the MeasureSpec size bits, so every row is
            // measured.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
