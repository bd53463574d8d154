/*
 * Caches the child views of a profile header row: the picture, the follower and following counts
 * with their tap areas, and three buttons. The constructor finds each view once, so an adapter in
 * this package can bind a recycled row through the package-private fields without looking the
 * views up again.
 */
package com.garvolin.gui.adapter.general;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;

public class ProfileViewHolder extends RecyclerView.ViewHolder {
    ImageView ivProfilePicture;
    View container;
    TextView tvFollowers;
    TextView tvFollowing;
    View containerFollowers, containerFollowing;
    View btnMyStories;
    View btnUnlocked;
    View btnLiked;

    public ProfileViewHolder(View view) {
        super(view);
        ivProfilePicture = (ImageView) view.findViewById(R.id.ivProfilePicture);
        container = view.findViewById(R.id.root);
        tvFollowers = (TextView) view.findViewById(R.id.tvFollowersCount);
        tvFollowing = (TextView) view.findViewById(R.id.tvFollowingCount);
        containerFollowers = view.findViewById(R.id.containerFollowers);
        containerFollowing = view.findViewById(R.id.containerFollowing);

        // These three are typed as plain View, so any widget with these ids works, and only View
        // methods such as click listeners and visibility can be called on them.
        btnMyStories = view.findViewById(R.id.btnMyStories);
        btnUnlocked = view.findViewById(R.id.btnUnlocked);
        btnLiked = view.findViewById(R.id.btnLiked);
    }
}
