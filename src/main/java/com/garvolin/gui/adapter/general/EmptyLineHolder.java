/*
 * Wraps a spacer row in a RecyclerView. The constructor finds the inner view once, and the static
 * helper later sets that view's height.
 */
package com.garvolin.gui.adapter.general;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.garvolin.R;

public class EmptyLineHolder extends RecyclerView.ViewHolder {
    public View internalView;

    public EmptyLineHolder(View view) {
        super(view);
        internalView = view.findViewById(R.id.internalView);
    }

    /**
     * The cast needs the inner view's parent to be a LinearLayout. Setting the params again
     * applies the new height, for example 48 pixels, at the next layout pass.
     */
    public static void getEmptyLineView(EmptyLineHolder viewHolder, int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.internalView.getLayoutParams();
        layoutParams.height = height;
        viewHolder.internalView.setLayoutParams(layoutParams);
    }
}
