/*
 * Flattens a list of stories into one RecyclerView row list and draws each row. setStories builds
 * that list: one top padding row, then for each story a title row, one row per author, filler rows
 * for random stories with fewer than three authors, and a divider between stories. At the same
 * time it records which story each title and author row belongs to. getItemViewType reads the row
 * type from the list, onCreateViewHolder inflates a matching layout, and onBindViewHolder fills
 * the row. Clicks go to the Listener with the story or author found through the position map, so
 * setStories must run before any row is bound.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvono.common.widget.RoundedImageView;
import com.garvolin.R;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.model.enums.PositionViewHolder;
import com.garvolin.core.model.enums.StoryType;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.adapter.general.DividerHolder;
import com.garvolin.gui.adapter.general.EmptyLineHolder;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YourMoveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder, so each must stay distinct.
     */
    private static final int ITEM_TYPE_AUTHOR = 0;
    private static final int ITEM_TYPE_TITLE = 1;
    private static final int ITEM_TYPE_EMPTY_AUTHOR = 2;
    private static final int ITEM_TYPE_TOP_PADDING =  10;
    private static final int ITEM_TYPE_DIVIDER =  11;

    private List<Story> stories;
    /**
     * Adapter position to index in stories. Only title and author rows get entries; padding,
     * filler and divider rows have none.
     */
    private Map<Integer, Integer> mapItemPosition2Story;
    /**
     * Flattened rows rebuilt by setStories; null until then, which getItemCount treats as zero
     * rows.
     */
    private List<ItemWrapper> items;
    private Activity activity;
    private Listener listener;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    /**
     * Pixel sizes read once here from dimension resources and reused on every bind.
     */
    private int headerPaddingTop;
    private int actionbarHeight;
    private static final boolean VERBOSE = false;

    private static final boolean DEBUG_VERBOSE = true;

    public interface Listener{
        void onClickElement(Story story);
        void onClickedUserPicture(User author);
    }

    public YourMoveAdapter(Activity activity, final Listener listener, ProfilePhotoAsyncLoader profilePhotoAsyncLoader) {
        this.activity = activity;
        this.listener = listener;
        this.profilePhotoAsyncLoader = profilePhotoAsyncLoader;
        headerPaddingTop = (int) activity.getResources().getDimension(R.dimen.headerPaddingTop);

        // The action bar height resource is chosen by the PrefsUtil.isNewTheme flag.
        actionbarHeight = (int) activity.getResources().getDimension(PrefsUtil.isNewTheme()? R.dimen.actionbar_height_t2 : R.dimen.actionbar_height);

        mapItemPosition2Story = new HashMap<>();
    }

    public void setStories(List<Story> stories){
        this.stories = stories;
        // position 0 is taken by the top padding item
        int currentPos = 1;
        // currentStory indexes stories, while currentPos is the adapter position the next row will
        // take, so currentPos must advance for every added row, mapped or not.
        int currentStory = 0;
        mapItemPosition2Story.clear();
        this.items = new ArrayList<ItemWrapper>();

        items.add(ItemWrapper.createPaddingTopItem());
        // Example: story A (RANDOM, 2 authors) and story B (1 author) give rows 0 padding, 1 title
        // A, 2 and 3 authors, 4 filler, 5 divider, 6 title B, 7 author, with map {1:0, 2:0, 3:0,
        // 6:1, 7:1}.
        if (stories != null && stories.size() != 0) {
            for (Story story : stories) {
                String titleStory = story.getTitle();
                items.add(ItemWrapper.createTitleItem(titleStory));
                mapItemPosition2Story.put(currentPos, currentStory);
                currentPos++;
                List<User> authors = story.getAuthors();
                // A null author list skips both the author rows and the filler rows for that
                // story.
                if (authors != null) {
                    int i = 0;
                    for (User author : authors) {
                        items.add(new ItemWrapper(author));
                        mapItemPosition2Story.put(currentPos, currentStory);
                        currentPos++;
                        i++;
                    }
                    // i counts the authors added, so a random story is topped up to three rows;
                    // with three or more authors no filler is added.
                    if (story.getType() == StoryType.RANDOM) {
                        if (i < 3) {
                            for (; i < 3; i++) {
                                items.add(new ItemWrapper(ITEM_TYPE_EMPTY_AUTHOR));
                                currentPos++;
                            }
                        }
                    }
                }
                currentStory++;
                // Dividers go only between stories, never after the last one.
                if (currentStory < stories.size()) {
                    items.add(ItemWrapper.createDividerItem());
                    currentPos++;
                }
            }
        }
        // The whole list is rebuilt, so every row is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions yield null, which lets the neighbour lookups at position - 1 and
     * position + 1 run without bounds checks.
     */
    public ItemWrapper getItem(int position){
        return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
    }


    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        // The filler type reuses the author layout, but its holder reads only the bottom line
        // view.
        switch (viewType){
            case ITEM_TYPE_TITLE:
                View view_title = activity.getLayoutInflater().inflate(R.layout.view_title_t2, null);
                vh = new TitleViewHolder(view_title);
                break;

            case ITEM_TYPE_AUTHOR:
                View view_author = activity.getLayoutInflater().inflate(R.layout.view_user_in_your_move, null);
                vh = new UserViewHolder(view_author);
                break;

            case ITEM_TYPE_EMPTY_AUTHOR:
                View view_empty_author = activity.getLayoutInflater().inflate(R.layout.view_user_in_your_move, null);
                vh = new EmptyAuthorViewHolder(view_empty_author);
                break;

            case ITEM_TYPE_TOP_PADDING:
                View viewEmptyLine = activity.getLayoutInflater().inflate(R.layout.view_empty_line, null);
                vh = new EmptyLineHolder(viewEmptyLine);
                break;

            case ITEM_TYPE_DIVIDER:
                View dividerView = activity.getLayoutInflater().inflate(R.layout.view_divider, null);
                vh = new DividerHolder(dividerView);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The row type, not the holder class, picks the bind method, so holder and row type must
        // match as created in onCreateViewHolder.
        int type = getItemViewType(position);

        switch (type) {
            case ITEM_TYPE_TITLE:
                getTitleView(position, (TitleViewHolder)holder);
                break;
            case ITEM_TYPE_AUTHOR:
                getAuthorView(position, (UserViewHolder) holder);
                break;
            case ITEM_TYPE_EMPTY_AUTHOR:
                getEmptyAuthorView(position, (EmptyAuthorViewHolder) holder);
                break;
            case ITEM_TYPE_TOP_PADDING:
                EmptyLineHolder.getEmptyLineView((EmptyLineHolder) holder, actionbarHeight);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        ItemWrapper item = getItem(position);
        return item.itemType;
    }

    /**
     * At position 0 the top padding is actionbarHeight plus headerPaddingTop; at any other
     * position it is headerPaddingTop alone.
     */
    private void getTitleView(final int position, TitleViewHolder holder){
        holder.tvTitle.setText(getItem(position).title);

        if (position == 0) {
            int paddingTop = actionbarHeight + headerPaddingTop;
            holder.container.setPadding(holder.container.getPaddingLeft(), paddingTop, holder.container.getPaddingRight(), holder.container.getPaddingBottom());
        } else {
            holder.container.setPadding(holder.container.getPaddingLeft(), headerPaddingTop, holder.container.getPaddingRight(), holder.container.getPaddingBottom());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The story is looked up from the position captured at bind time, when the row
                    // is clicked.
                    Story story = stories.get(mapItemPosition2Story.get(position));
                    listener.onClickElement(story);
                }
            }
        });
    }


    private void getAuthorView(final int position, final UserViewHolder holder){

        // The bound position is stored on the holder, and both are handed to
        // profilePhotoAsyncLoader below.
        holder.setPosition(position);
        final User author = getItem(position).author;

        // Used to tell whether this row shows the logged-in user.
        String currentUsername = CorePrefsUtil.getLoggedInUser().getUsername();
        boolean currentUserIsTheAuthor = (author.getUsername().equals(currentUsername));

        holder.tvName.setText(author.getUsername());

        Integer storyPosition = mapItemPosition2Story.get(position);

        boolean loadProfilePhotoAsync = true;

        if (storyPosition != null) {
            Story story = stories.get(storyPosition);
            Map<String, Integer> authorsCoins = story.getAuthorsCoins();
            // Solo stories hide the winning and info labels.
            if (story.getType() == StoryType.SOLO) {
                holder.tvWinning.setVisibility(View.GONE);
                holder.tvInfos.setVisibility(View.GONE);
            } else {
                // let's check if the username has the biggest amount of coins
                int coins = authorsCoins.containsKey(author.getUsername()) ? authorsCoins.get(author.getUsername()) : 0;
                // maxCoins starts at -1, so any count replaces it. An author is marked winning
                // when their count equals the maximum, so ties all show it: with coins {a:5, b:5,
                // c:2}, a and b are both winning. An author missing from the map counts as 0.
                int maxCoins = -1;
                for (Map.Entry<String, Integer> entry : authorsCoins.entrySet()) {
                    if (entry.getValue() > maxCoins) {
                        maxCoins = entry.getValue();
                    }
                }
                holder.tvWinning.setVisibility((coins == maxCoins) ? View.VISIBLE : View.GONE);
                holder.tvInfos.setVisibility(View.VISIBLE);
            }

            // The author whose username matches the one on turn gets the red border and the
            // time-left text.
            boolean isPlaying = story.getUsernameOnTurn() != null && story.getUsernameOnTurn().equals(author.getUsername());

            int borderColor = activity.getResources().getColor(isPlaying? R.color.red : R.color.authorBorder);
            holder.iv.setBorderColor(borderColor);

            // When the logged-in user is on turn in their own row, a pencil image replaces the
            // photo, the tag is cleared, and the async photo load is skipped.
            if (isPlaying && currentUserIsTheAuthor) {
                loadProfilePhotoAsync = false;
                // This way we can avoid loading the photo from network or not get the photo from the cache
                holder.iv.setImageResource(R.drawable.pencil_red);
                holder.iv.setTag(null);
            }

            int coins;
            coins = authorsCoins.containsKey(author.getUsername()) ? authorsCoins.get(author.getUsername()) : 0;

            String infoText;
            if (isPlaying){
                // Formats the coin count together with the hours left for the author on turn.
                infoText = activity.getString(R.string.coins_time, coins, story.getHoursLeft());
            } else {
                infoText = activity.getString(R.string.coins, coins);
            }

            holder.tvInfos.setText(infoText);
        }

        if (loadProfilePhotoAsync) {
            profilePhotoAsyncLoader.loadProfilePhoto(holder, position, holder.iv, author);
        }


        // The story is captured once, so the row click needs no map lookup.
        final Story story = stories.get(storyPosition);
        holder.itemView.setEnabled(true);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickElement(story);
                }
            }
        });

        ItemWrapper previousItem = getItem(position - 1);

        // The top connecting line is hidden when the previous row is a title, that is, for the
        // first author of a story.
        holder.viewVerticalLineTop.setVisibility(previousItem != null && previousItem.title == null? View.VISIBLE : View.INVISIBLE);

        ItemWrapper nextItem = getItem(position + 1);

        // The bottom line is hidden before a divider or at the end of the list, so it ends at the
        // last author of each story.
        holder.viewVerticalLineBottom.setVisibility(nextItem != null && nextItem.itemType != ITEM_TYPE_DIVIDER? View.VISIBLE : View.INVISIBLE);
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickedUserPicture(author);
                }
            }
        });
    }

    /**
     * Filler rows are disabled and not clickable. Their line continues down unless a divider or
     * the end of the list follows.
     */
    private void getEmptyAuthorView(int position, EmptyAuthorViewHolder holder){
        holder.itemView.setEnabled(false);
        holder.itemView.setClickable(false);
        ItemWrapper nextItem = getItem(position + 1);
        holder.viewVerticalLine.setVisibility(nextItem != null && nextItem.itemType != ITEM_TYPE_DIVIDER? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes whenever setStories shifts the rows.
        return position;
    }

    /**
     * One flattened row. itemType decides which of author or title is read; the other stays null.
     */
    private static class ItemWrapper {
        private int itemType;
        public User author;
        public String title;
        public String genre;

        private ItemWrapper() {
        }

        public static ItemWrapper createTitleItem(String title) {
            ItemWrapper item = new ItemWrapper();
            item.title = title;
            item.itemType = ITEM_TYPE_TITLE;
            return item;

        }

        public static ItemWrapper createPaddingTopItem() {
            ItemWrapper item = new ItemWrapper();
            item.itemType = ITEM_TYPE_TOP_PADDING;
            return item;
        }

        public ItemWrapper(User author) {
            this.author = author;
            itemType = ITEM_TYPE_AUTHOR;
        }

        /**
         * Used for filler rows, which carry no author or title.
         */
        public ItemWrapper(int type) {
            itemType = type;
        }

        public static ItemWrapper createDividerItem() {
            ItemWrapper item = new ItemWrapper();
            item.itemType = ITEM_TYPE_DIVIDER;
            return item;
        }
    }

    private static class TitleViewHolder  extends RecyclerView.ViewHolder{
        TextView tvTitle;
        View container;
        public TitleViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        }
    }

    /**
     * getView exposes the profile image view through PositionViewHolder.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder implements PositionViewHolder {
        TextView tvName, tvInfos;
        View tvWinning;
        RoundedImageView iv;
        View viewVerticalLineTop, viewVerticalLineBottom;
        int position;
        public UserViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvUsername);
            tvInfos = (TextView) view.findViewById(R.id.tvInfos);
            tvWinning = (TextView) view.findViewById(R.id.tvWinning);
            iv = (RoundedImageView) view.findViewById(R.id.ivProfilePicture);
            viewVerticalLineTop = view.findViewById(R.id.viewVerticalLineTop);
            viewVerticalLineBottom = view.findViewById(R.id.viewVerticalLineBottom);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public View getView() {
            return iv;
        }
    }

    private static class EmptyAuthorViewHolder extends RecyclerView.ViewHolder {
        View viewVerticalLine;
        public EmptyAuthorViewHolder(View view) {
            super(view);
            // The filler row reuses the author layout's bottom line id as its only view.
            viewVerticalLine = view.findViewById(R.id.viewVerticalLineBottom);
        }
    }
}
