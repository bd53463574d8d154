/*
 * Tracks how far the controls are pushed off screen, clamped between 0 and the action bar height,
 * and reports each change through onMoved as the list scrolls. When scrolling stops partway,
 * onScrollStateChanged snaps to fully shown or fully hidden and calls onShow or onHide.
 * onVisibilityChangedCompletely fires only when the fully shown or hidden state actually flips.
 */
package com.garvolin.gui.activity.bookshelf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.garvolin.R;

/**
 * moves controls out while the list scrolls down and back in while it scrolls up
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    private int maxDistance;
    private int distance;
    private boolean visible = true;

    public HidingScrollListener(Context context) {
        maxDistance = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Scrolling down (positive dy) adds to the distance and scrolling up subtracts. For
        // example, maxDistance 56, distance 50 and dy 20 give min(56, 70) = 56.
        int newDistance = Math.max(0, Math.min(maxDistance, distance + dy));
        if (newDistance != distance) {
            distance = newDistance;
            onMoved(distance);
            // Visibility is decided only at either end. In between, it keeps its last value.
            if (distance == 0 || distance == maxDistance) {
                setVisible(distance == 0);
            }
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && distance > 0 && distance < maxDistance) {
            // Snaps to the nearer end. With maxDistance 56, a distance of 27 shows the controls
            // and 28 hides them. onMoved is not called for the snap.
            boolean show = distance < maxDistance / 2;
            distance = show ? 0 : maxDistance;
            if (show) {
                onShow();
            } else {
                onHide();
            }
            setVisible(show);
        }
    }

    public void reset() {
        // Clears only the counter and the visibility flag. It calls neither onMoved nor onShow.
        distance = 0;
        setVisible(true);
    }

    private void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            onVisibilityChangedCompletely(visible);
        }
    }

    public abstract void onMoved(int distance);

    public abstract void onHide();

    public abstract void onShow();

    protected void onVisibilityChangedCompletely(boolean visible) {
    }
}
