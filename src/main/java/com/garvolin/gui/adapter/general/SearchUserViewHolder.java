/*
 * Holds a search result row's profile picture and username views, looked up once when the holder
 * is created, so binding a row does not search the view tree again.
 */
package com.garvolin.gui.adapter.general;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;

public class SearchUserViewHolder extends RecyclerView.ViewHolder {
    ImageView ivProfilePicture;
    TextView tvUsername;

    public SearchUserViewHolder(View view) {
        super(view);
        ivProfilePicture = (ImageView) view.findViewById(R.id.ivProfilePicture);
        tvUsername = (TextView) view.findViewById(R.id.tvUsername);
    }
}
