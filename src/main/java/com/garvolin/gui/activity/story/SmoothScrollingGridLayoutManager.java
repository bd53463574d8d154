/*
 * GridLayoutManager whose smooth scrolls move at a fixed speed tied to screen density and stop
 * with the target item aligned to the start edge. It also refuses child rectangle requests, so a
 * child asking to be shown, for example on focus, does not scroll the grid.
 */
package com.garvolin.gui.activity.story;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class SmoothScrollingGridLayoutManager extends GridLayoutManager {

    /**
     * Time to scroll one inch. calculateSpeedPerPixel divides it by densityDpi: at 480 dpi that
     * gives about 0.104 ms per pixel, so 1000 px of linear scrolling takes roughly 104 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 50f;

    public SmoothScrollingGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SmoothScrollingGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public SmoothScrollingGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A fresh scroller is made for each call and aimed at the requested adapter position. The
        // state argument is not used.
        TopSnappedSmoothScroller scroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        // Returning false means no scroll was done to bring the child's rectangle into view,
        // whether or not immediate is set.
        return false;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        // The overload with focusedChildVisible is overridden as well, so both entry points refuse
        // the request.
        return false;
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {

        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Direction comes from the enclosing grid, which lets the scroller head the right way
            // before the target is laid out.
            return SmoothScrollingGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        protected int calculateTimeForDeceleration(int dx) {
            return super.calculateTimeForDeceleration(dx);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START stops the scroll with the target's top edge aligned to the list's top,
            // not just barely visible.
            return SNAP_TO_START;
        }
    }
}
