/*
 * Binds a Story into a card row held by StoryViewT2Holder: title, genre header, vote counter,
 * in-progress label, up to three author avatars, cover, a text preview, and click handlers that
 * forward to a StoryListener. The holder's flags bitmask, fixed when the holder is built, selects
 * the variants: whether the cover loads, whether likes are hidden and whether missing author slots
 * show placeholder avatars. Image loading is handed to the async loaders, which get the holder and
 * position along with each target view. A separate helper sets the height of a spacer row held by
 * EmptyLineHolder.
 */
package com.garvolin.gui.adapter;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.model.Post;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.model.enums.PositionViewHolder;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SelectableElementHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterUtils {

    public static void getStoryViewT2(final int position, final Story story, final StoryViewT2Holder holder,
                                       final CoverPhotoAsyncLoader coverPhotoAsyncLoader, final ProfilePhotoAsyncLoader profilePhotoAsyncLoader,
                                       final StoryListener listener) {
        holder.tvTitle.setText(story.getTitle());
        String genre = SelectableElementHelper.getInstance().getGenreName(story.getGenre());
        holder.tvHeader.setText(genre == null ? "" : genre);

        // Each flag is a single bit, so masking with it and comparing to it tests only that bit.
        // Flags 6 (2|4) hide likes, while flags 5 (1|4) leave them shown.
        boolean canHideCounters = (holder.flags & StoryViewT2Holder.FLAG_HIDE_LIKES) == StoryViewT2Holder.FLAG_HIDE_LIKES;
        if (canHideCounters) {
            holder.tvLikes.setVisibility(View.INVISIBLE);
            holder.ivLikes.setVisibility(View.INVISIBLE);
        } else {

            long votes = story.getVotes();
            // Counts below 1000 show as written, and larger ones show as truncated thousands: 999
            // gives "999", 1500 gives "1k" and 12345 gives "12k".
            holder.tvLikes.setText(votes < 1000L ? "" + votes :
                    (votes / 1000L) + "k");
            holder.tvLikes.setVisibility(View.VISIBLE);
            holder.ivLikes.setVisibility(View.VISIBLE);

        }

        boolean isPublished = story.isPublished();
        // INVISIBLE rather than GONE keeps the label's space, so the card layout does not shift
        // between published and unfinished stories.
        holder.tvInProgress.setVisibility(isPublished ? View.INVISIBLE : View.VISIBLE);

        // Prefers the thumbnail and falls back to the full cover, which may itself be null.
        String cover = story.getCoverPhotoTmb() != null ? story.getCoverPhotoTmb() :
                story.getCoverPhoto() == null ? null :
                        story.getCoverPhoto();

        // Stays null when nobody is logged in.
        String username = null;
        if (CorePrefsUtil.isLoggedIn()) {
            username = CorePrefsUtil.getLoggedInUser().getUsername();
        }

        List<User> authors = story.getAuthors();

        if (authors != null && !authors.isEmpty()) {
            boolean showPlaceholders = (holder.flags & StoryViewT2Holder.FLAG_SHOW_AUTHOR_PLACEHOLDERS)
                    == StoryViewT2Holder.FLAG_SHOW_AUTHOR_PLACEHOLDERS;

            List<Pair<ImageView, String>> pairs = new ArrayList<>();
            for (User u : authors) {
                if (u.getUsername().equals(username)) {
                    break;
                }
            }

            int max = authors.size();
            // Fills at most three slots in order, with index 0 to ivAuthor1, 1 to ivAuthor2 and 2
            // or more to ivAuthor3. All pairs go to the loader in one call.
            for (int it = 0; it < max && it < 3; it++) {
                ImageView iv = it == 0 ? holder.ivAuthor1 : (it == 1 ? holder.ivAuthor2 : holder.ivAuthor3);
                pairs.add(new Pair<>(iv, authors.get(it).getPhotoTmb()));
            }
            profilePhotoAsyncLoader.loadMultipleProfilePhoto(holder, position, pairs);

            // Visibility is set for every slot on every bind because recycled holders keep the
            // state of the story they showed before. Unused slots either show the generic avatar
            // on a white circle or collapse with GONE, depending on FLAG_SHOW_AUTHOR_PLACEHOLDERS.
            if (max == 1) {
                holder.ivAuthor3.setVisibility(showPlaceholders ? View.VISIBLE : View.GONE);
                holder.ivAuthor2.setVisibility(showPlaceholders ? View.VISIBLE : View.GONE);
                if (showPlaceholders) {
                    holder.ivAuthor3.setBackgroundResource(R.drawable.shape_circle_white);
                    holder.ivAuthor3.setImageResource(R.drawable.ic_avatar50);
                    holder.ivAuthor2.setBackgroundResource(R.drawable.shape_circle_white);
                    holder.ivAuthor2.setImageResource(R.drawable.ic_avatar50);
                }
                holder.ivAuthor1.setVisibility(View.VISIBLE);
                holder.tvMoreAuthors.setVisibility(View.INVISIBLE);
            } else if (max == 2) {
                holder.ivAuthor3.setVisibility(showPlaceholders ? View.VISIBLE : View.GONE);
                if (showPlaceholders) {
                    holder.ivAuthor3.setBackgroundResource(R.drawable.shape_circle_white);
                    holder.ivAuthor3.setImageResource(R.drawable.ic_avatar50);
                }
                holder.ivAuthor2.setVisibility(View.VISIBLE);
                holder.ivAuthor1.setVisibility(View.VISIBLE);
                holder.tvMoreAuthors.setVisibility(View.INVISIBLE);
            } else {
                holder.ivAuthor3.setVisibility(View.VISIBLE);
                holder.ivAuthor2.setVisibility(View.VISIBLE);
                holder.ivAuthor1.setVisibility(View.VISIBLE);
                // Three or more authors fill all slots, and any beyond three are counted in the
                // badge: five authors show three avatars and "+2".
                holder.tvMoreAuthors.setVisibility(max > 3 ? View.VISIBLE : View.INVISIBLE);
                if (max > 3) {
                    holder.tvMoreAuthors.setText("+" + (max - 3));
                }
            }

        } else {
            // With no authors every avatar collapses, so the card has no author row content.
            holder.ivAuthor1.setVisibility(View.GONE);
            holder.ivAuthor2.setVisibility(View.GONE);
            holder.ivAuthor3.setVisibility(View.GONE);
            holder.tvMoreAuthors.setVisibility(View.INVISIBLE);
            Map<String, Integer> coins = story.getAuthorsCoins();

            if (coins != null) {
                coins.containsKey(username);
            }

        }

        // Without a cover the preview is limited to 3 lines, and with one it gets 5.
        boolean containsCover = (holder.flags & StoryViewT2Holder.FLAG_HAS_COVER) == StoryViewT2Holder.FLAG_HAS_COVER;
        if (containsCover) {
            coverPhotoAsyncLoader.loadCoverPhoto(holder.itemView, position, holder.ivCover, cover);
            holder.tvContent.setMaxLines(5);
        } else {
            holder.tvContent.setMaxLines(3);
        }

        // The listeners are set again on each bind so that a recycled holder reports the story it
        // now shows, captured here as the final parameter.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStoryClicked(story);
                }
            }
        });

        holder.ivThreeDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReportStory(story);
                }
            }
        });

        // The menu icon collapses when there is no listener or the listener declines.
        holder.ivThreeDots.setVisibility(listener != null && listener.canShowDots() ?
                View.VISIBLE : View.GONE);

        // findViewById returns null when the layout has no such id, so layouts without a cover are
        // allowed.
        if (holder.ivCover != null) {
            holder.ivCover.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press; false lets the view fall back to its
                    // default handling.
                    if (listener != null) {
                        listener.onStoryLongClicked(story);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        // The preview is the introduction, if non-empty, plus a space, followed by the first
        // post's text. An introduction of "Once" and a first post of "upon" give "Once upon".
        // Stories with no posts keep the text slot's height but hide it.
        boolean shownContent = false;
        if(story.getPosts() != null && story.getPosts().size()>0) {
            shownContent  = true;
            String content = "";
            if (story.getIntroduction() != null && story.getIntroduction().length() != 0) {
                content += story.getIntroduction() + " ";
            }
            content += story.getPosts().get(0).getText();
            holder.tvContent.setText(content);
        }
        holder.tvContent.setVisibility(shownContent?View.VISIBLE:View.INVISIBLE);

        // Called last, after the row is fully bound.
        if (listener != null) {
            listener.onShowingStory(position);
        }
    }

    /**
     * Looks up every child view once at construction so binding never searches the hierarchy.
     * Layout ids differ from some field names, such as ivHeart for ivLikes.
     */
    public static class StoryViewT2Holder extends RecyclerView.ViewHolder implements PositionViewHolder {

        public static final int FLAG_HAS_COVER = 1;
        public static final int FLAG_HIDE_LIKES = 2;
        public static final int FLAG_SHOW_AUTHOR_PLACEHOLDERS = 4;

        View root;
        TextView tvTitle, tvHeader, tvLikes;
        View viewDivider, ivLikes;
        TextView tvContent;
        ImageView ivCover;
        ImageView ivAuthor1, ivAuthor2, ivAuthor3;
        TextView tvInProgress;

        TextView tvMoreAuthors;
        View ivThreeDots;

        /**
         * Private, but readable by getStoryViewT2 because both are in the same outer class.
         */
        private int flags;

        public StoryViewT2Holder(View itemView, int flags) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvHeader = (TextView) itemView.findViewById(R.id.tvHeader);
            tvLikes = (TextView) itemView.findViewById(R.id.tvLikes);
            viewDivider = itemView.findViewById(R.id.viewDivider);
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

            // Tagging the item view with its holder lets code that has only the view recover the
            // holder.
            itemView.setTag(this);
        }

        @Override
        public View getView() {
            return ivCover;
        }
    }

    public interface StoryListener {

        boolean canShowDots();

        boolean canCheckCurrentAuthor();

        boolean canShowTrophy();

        long getLastInvalidation();

        void onStoryClicked(Story story);

        void onReportStory(Story story);

        void onStoryLongClicked(Story story);

        void onShowingStory(int position);

    }

    public static class EmptyLineHolder extends RecyclerView.ViewHolder {

        public View internalView;

        public EmptyLineHolder(View itemView) {
            super(itemView);

            internalView = itemView.findViewById(R.id.internalView);
        }
    }

    /**
     * The cast requires internalView's parent to be a LinearLayout, otherwise a ClassCastException
     * is thrown. The height is in pixels, or one of the LayoutParams size constants.
     */
    public static void getEmptyLineView(final int position, EmptyLineHolder holder, final int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.internalView.getLayoutParams();
        params.height = height;
        holder.internalView.setLayoutParams(params);
    }
}
