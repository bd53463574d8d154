/*
 * Holds the root view of a divider row in a RecyclerView and keeps no child views.
 */
package com.garvolin.gui.adapter.general;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerHolder extends RecyclerView.ViewHolder {
    public DividerHolder(View view) {
        super(view);
    }
}
