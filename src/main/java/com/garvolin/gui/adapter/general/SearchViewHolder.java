/*
 * Caches the search field and its clear icon for a search row in a RecyclerView, and carries a
 * public flag that adapters can set.
 */
package com.garvolin.gui.adapter.general;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garvolin.R;

public class SearchViewHolder extends RecyclerView.ViewHolder {
    EditText editSearch;
    View ivDeleteSearch;

    /**
     * Starts as false. Nothing in this class sets it.
     */
    public boolean initialized;

    public SearchViewHolder(View view) {
        super(view);
        editSearch = (EditText) view.findViewById(R.id.editSearch);
        ivDeleteSearch = view.findViewById(R.id.ivDeleteSearch);
    }
}
