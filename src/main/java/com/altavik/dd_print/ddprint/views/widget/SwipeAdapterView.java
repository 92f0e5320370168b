/*
 * Shows one card, built from the adapter's position 0, at the full given width, and reports clicks
 * on it together with that item. An adapter change, including a call to setAdapter, only raises a
 * flag and requests layout. The next onMeasure then rebuilds the child, passing the old card back
 * as the convert view, measures it and sizes this view to the card's height. onLayout then pins
 * that single child to the top-left corner. getSelectedView is how each step reaches the card: it
 * returns child 0, or null when there is none.
 */
package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Card view of the model detail screen: shows the adapter's first card at full width and reports
 * taps on it. Its only caller turns swiping off, so no card is ever flung.
 */
public class SwipeAdapterView extends AdapterView<Adapter> {
    private Adapter adapter;
    private boolean isNeedSwipe = true;
    private onFlingListener flingListener;
    private OnItemClickListener onItemClickListener;
    private boolean dataChanged;
    /**
     * Marks the card as stale instead of rebuilding it at once. requestLayout leads to the next
     * onMeasure, which does the rebuild. Invalidation is handled the same way as a change.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public SwipeAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsNeedSwipe(boolean isNeedSwipe) {
        this.isNeedSwipe = isNeedSwipe;
    }

    public void setFlingListener(onFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the previous adapter first stops its later changes from marking this
        // view dirty.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // Forces a rebuild even when the new adapter is null, so the next measure clears the old
        // card.
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        // The view holds at most one child, so child 0 is the card. The result is null when the
        // adapter was null or empty at the last rebuild.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            dataChanged = false;
            // The current card is captured before it is removed so the adapter can reuse it as
            // convertView for position 0.
            View old = getSelectedView();
            removeAllViewsInLayout();
            if (adapter != null && adapter.getCount() > 0) {
                final View card = adapter.getView(0, old, this);
                ViewGroup.LayoutParams lp = card.getLayoutParams();
                // Falls back to MATCH_PARENT width and WRAP_CONTENT height when the adapter's view
                // has no params. The true flag keeps the add from requesting another layout while
                // this view is already measuring.
                addViewInLayout(card, 0, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
                // The listener is set again on every rebuild. It reads getItem(0) when the click
                // happens, so it reports whatever item 0 is at that moment.
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) onItemClickListener.onItemClicked(v, adapter.getItem(0));
                    }
                });
            }
        }
        // The width is taken from the spec whatever its mode. The height starts at 0, so with no
        // card the view asks for zero height.
        int width = MeasureSpec.getSize(widthMeasureSpec), height = 0;
        View card = getSelectedView();
        if (card != null) {
            // The width is forced to exactly this view's width, and the height follows the card's
            // own params with no padding. For example, WRAP_CONTENT under AT_MOST 800 becomes
            // AT_MOST 800.
            card.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, card.getLayoutParams().height));
            height = card.getMeasuredHeight();
        }
        // resolveSize fits the card's height to the parent's spec. A 300px card gives 200 under
        // AT_MOST 200, 500 under EXACTLY 500, and 300 under UNSPECIFIED.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View card = getSelectedView();
        // Coordinates are relative to this view, so the card spans its full width and its own
        // measured height, starting at the top.
        if (card != null) card.layout(0, 0, right - left, card.getMeasuredHeight());
    }

    public interface onFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float progress, float scrollXProgress);
    }

    public interface OnItemClickListener {
        void onItemClicked(View v, Object dataObject);
    }
}
