/*
 * Caches the views of a story card for a RecyclerView, together with a bit set of display flags
 * that the creating adapter chooses. The constructor finds every child view once, stores the flags
 * and tags the item view with this holder, so code that has only the view can get the holder back.
 * Through PositionViewHolder it hands out the cover image.
 */
package com.garvolin.gui.adapter.general;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.model.enums.PositionViewHolder;

public class StoryViewHolder extends RecyclerView.ViewHolder implements PositionViewHolder {
    //region init flags
    public static final int FLAG_HAS_COVER = 0x1;
    /**
     * Each flag uses its own bit, so they combine with OR (FLAG_HAS_COVER | FLAG_HIDE_LIKES = 0x3)
     * and each one is tested with AND.
     */
    public static final int FLAG_HIDE_LIKES = 0x2;
    public static final int FLAG_SHOW_AUTHOR_PLACEHOLDERS = 0x4;
    //endregion

    //region attributes
    View root;
    TextView tvTitle;
    TextView tvHeader;
    TextView tvLikes;
    View ivLikes;
    TextView tvContent;
    ImageView ivCover;
    ImageView ivAuthor1, ivAuthor2, ivAuthor3;
    TextView tvMoreAuthors;
    TextView tvInProgress;
    View ivThreeDots;

    /**
     * Flag bits given at construction. 0 means that no FLAG_ value is set.
     */
    int flags;
    //endregion

    public StoryViewHolder(View itemView, int flags) {
        super(itemView);
        root = itemView.findViewById(R.id.root);
        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        tvHeader = (TextView) itemView.findViewById(R.id.tvHeader);
        tvLikes = (TextView) itemView.findViewById(R.id.tvLikes);
        ivLikes = itemView.findViewById(R.id.ivHeart);
        tvContent = (TextView) itemView.findViewById(R.id.tvContent);
        ivCover = (ImageView) itemView.findViewById(R.id.ivCover);
        ivAuthor1 = (ImageView) itemView.findViewById(R.id.ivAuthor1);
        ivAuthor2 = (ImageView) itemView.findViewById(R.id.ivAuthor2);
        ivAuthor3 = (ImageView) itemView.findViewById(R.id.ivAuthor3);
        tvMoreAuthors = (TextView) itemView.findViewById(R.id.tvMoreAuthors);
        tvInProgress = (TextView) itemView.findViewById(R.id.tvInProgress);
        ivThreeDots = itemView.findViewById(R.id.ivThreeDots);
        this.flags = flags;
        // With this tag, getTag() on the item view returns this holder.
        itemView.setTag(this);
    }

    /**
     * Gives the cover image, not the whole card, as this holder's view.
     */
    @Override
    public View getView() {
        return ivCover;
    }
}
