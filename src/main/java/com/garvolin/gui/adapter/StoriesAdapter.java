/*
 * Turns a list of stories into a flat sequence of RecyclerView rows and binds each row to its
 * view. setStories must run before any binding: it rebuilds the row list, records which story each
 * row belongs to, stamps a shared invalidation time and notifies the view. The row layout depends
 * on the theme preference and on the flag. In the new theme with the random-story flag, each story
 * is one card row placed after a single padding row. Otherwise each story is a title row followed
 * by one row per author, padded with empty slots in random layouts and, in the new theme, framed
 * by background rows. The create and bind methods dispatch on the row type, and row clicks are
 * forwarded to the Listener.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvono.common.utils.CommonUtils;
import com.ralvono.common.widget.RoundedImageView;
import com.garvolin.R;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.model.enums.PositionViewHolder;
import com.garvolin.core.model.enums.StoryType;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.FontUtils;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SelectableElementHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row positions and view types come only from items; stories is kept alongside it so that bound
 * title and author rows can find their story through mapItemPosition2Story.
 */
public class StoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The flag passed to the constructor chooses the layout. MY_MOVE rows show coins, turn borders
     * and the time left, while RANDOM_STORY adds the logged-in user's slot and, in the new theme,
     * uses story cards.
     */
    public static final int FLAG_TYPE_MY_MOVE = 0;
    public static final int FLAG_TYPE_RANDOM_STORY = 1;

    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;

    /**
     * Static, so it is shared by every adapter instance. Each setStories sets it to the current
     * time, and the story card listener returns it.
     */
    private static long lastInvalidation = 0;

    /**
     * Callbacks fired from row clicks. Most click handlers check listener for null first, but the
     * card listener created in setStories calls it directly.
     */
    public interface Listener {
        void onJoinClicked(Story story);
        void onReportStory(Story story);
        void onClickInvite();
        void onClickCreateNew();
        void onClickedUserPicture(User user);
    }

    /**
     * The values returned by getItemViewType. Each one selects a layout and holder in
     * onCreateViewHolder and a bind method in onBindViewHolder.
     */
    private static final int ITEM_TYPE_AUTHOR = 0;
    private static final int ITEM_TYPE_TITLE = 1;
    private static final int ITEM_TYPE_EMPTY_AUTHOR = 2;
    private static final int ITEM_TYPE_INVITE_FRIENDS = 3;
    private static final int ITEM_TYPE_INVITE_MESSAGE = 4;
    private static final int ITEM_TYPE_TOP_BACKGROUND = 5;
    private static final int ITEM_TYPE_BOTTOM_BACKGROUND = 6;
    private static final int ITEM_TYPE_TITLE_T2 = 7;
    private static final int ITEM_TYPE_STORY = 8;
    private static final int ITEM_TYPE_STORY_NO_COVER = 9;
    private static final int ITEM_TYPE_TOP_PADDING = 10;
    private static final int ITEM_TYPE_CREATE_RANDOM = 11;
    /**
     * The list last passed to setStories, held by reference. The story indexes stored in
     * mapItemPosition2Story are indexes into this list.
     */
    private List<Story> stories;
    private Activity activity;
    private Listener listener;
    /**
     * One wrapper per row, rebuilt from scratch by each setStories. It is null before the first
     * call, so getItemCount reports 0 until then.
     */
    private List<ItemWrapper> items;
    private CoverPhotoAsyncLoader coverPhotoAsyncLoader;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private int headerPaddingTop;
    private int actionbarHeight;
    /**
     * Created lazily the first time setStories builds card rows, then reused by later builds and
     * by getStoryView.
     */
    private AdapterUtils.StoryListener storyListener;
    // item position -> index in stories
    private Map<Integer, Integer> mapItemPosition2Story;

    private int flag = 0;

    public StoriesAdapter(Activity activity, Listener listener, CoverPhotoAsyncLoader coverPhotoAsyncLoader, ProfilePhotoAsyncLoader profilePhotoAsyncLoader, int flag) {
        this.activity = activity;
        this.listener = listener;
        this.coverPhotoAsyncLoader = coverPhotoAsyncLoader;
        this.profilePhotoAsyncLoader = profilePhotoAsyncLoader;
        this.flag = flag;

        // Each dimension is truncated to int separately before subtracting. The result is the top
        // padding of every classic title row.
        headerPaddingTop =  (int)activity.getResources().getDimension(R.dimen.headerPaddingTop) - (int)activity.getResources().getDimension(R.dimen.dim15);
        // The taller full-height dimension is used only when the new theme and the random flag
        // coincide. It pads the first row below the action bar.
        actionbarHeight = (int)activity.getResources().getDimension(PrefsUtil.isNewTheme() && flag == FLAG_TYPE_RANDOM_STORY ? R.dimen.actionbar_height_full_t2 : R.dimen.actionbar_height);

        mapItemPosition2Story = new HashMap<>();
    }

    /**
     * The whole row list and the position map are rebuilt on every call, so stale rows never
     * survive. Unchanged stories still produce a full notifyDataSetChanged.
     */
    public void setStories(List<Story> stories) {
        this.stories = stories;
        mapItemPosition2Story.clear();
        this.items = new ArrayList<>();

        boolean isNewTheme =  PrefsUtil.isNewTheme();

        // A null or empty list gives fixed rows. The new theme with the random flag gets one
        // create-random row, and the new theme otherwise gets one "no stories" title. The old
        // theme gets that title, plus invite-friends and invite-message rows for the random flag.
        if (stories == null || stories.size() == 0) {
            if(isNewTheme) {
                if(flag == FLAG_TYPE_RANDOM_STORY) {
                    items.add(new ItemWrapper(ITEM_TYPE_CREATE_RANDOM));
                }else {
                    items.add(ItemWrapper.createTitleItem(activity.getString(R.string.no_stories_available)));
                }
            }else {
                items.add(ItemWrapper.createTitleItem(activity.getString(R.string.no_stories_available)));
                if(flag == FLAG_TYPE_RANDOM_STORY) {
                    items.add(new ItemWrapper(ITEM_TYPE_INVITE_FRIENDS));
                    items.add(new ItemWrapper(ITEM_TYPE_INVITE_MESSAGE));
                }
            }

        } else {

            final boolean isNewThemeT2Random = isNewTheme && flag == FLAG_TYPE_RANDOM_STORY;

            // i is the key written into mapItemPosition2Story for each mapped row, and nStory is
            // the index of the story being expanded.
            int i = 0;
            int nStory = 0;
            boolean isAddPaddingTop = false;
            for (Story story : stories) {

                if(isNewThemeT2Random) {

                    // The listener forwards card clicks and reports to listener, allows dots,
                    // hides the trophy and ignores the showing and long-click events.
                    if(storyListener == null) {
                        storyListener = new AdapterUtils.StoryListener() {
                            @Override
                            public long getLastInvalidation() {
                                return lastInvalidation;
                            }

                            @Override
                            public boolean canShowDots() {
                                return true;
                            }

                            @Override
                            public boolean canShowTrophy() {
                                return false;
                            }

                            @Override
                            public void onStoryClicked(Story story) {
                                listener.onJoinClicked(story);
                            }

                            @Override
                            public void onShowingStory(int position) {

                            }

                            @Override
                            public void onStoryLongClicked(Story story) {

                            }

                            @Override
                            public void onReportStory(Story story) {
                                listener.onReportStory(story);
                            }

                            @Override
                            public boolean canCheckCurrentAuthor() {
                                return false;
                            }
                        };
                    }

                    // Only the first story adds the padding row, so exactly one padding row
                    // precedes all the cards.
                    if(!isAddPaddingTop) {
                        items.add(ItemWrapper.createPaddingTopItem());
                        isAddPaddingTop = true;
                    }

                    // The card row carries the Story itself, so getStoryView reads it from the
                    // wrapper without using the map.
                    items.add(ItemWrapper.createStoryItem(story));
                    mapItemPosition2Story.put(i, nStory);
                    i++;

                }else {

                    // In the new theme each story is framed by a top and a bottom background row.
                    // Neither row is put in the map.
                    if (isNewTheme) {
                        items.add(new ItemWrapper(ITEM_TYPE_TOP_BACKGROUND));
                        i++;
                    }

                    // The new-theme title also carries the story's genre, which getTitleT2View
                    // turns into a name.
                    items.add(isNewTheme ? ItemWrapper.createTitleT2Item(story.getTitle(), story.getGenre()) : ItemWrapper.createTitleItem(story.getTitle()));
                    mapItemPosition2Story.put(i, nStory);
                    i++;

                    // Each author gets one row mapped to this story. A null author list adds no
                    // author rows.
                    List<User> authors = story.getAuthors();
                    int countAuthors = 0;
                    if (authors != null) {
                        for (User user : authors) {
                            items.add(new ItemWrapper(user));
                            mapItemPosition2Story.put(i, nStory);
                            i++;
                            countAuthors++;
                        }
                    }
                    // With the random flag, the logged-in user is appended as an extra author and
                    // empty slots fill the column to three. For example, one author gives
                    // countAuthors 1, which is incremented to 2, so one empty slot is added:
                    // author, user and empty make 3 rows. Three existing authors give 4, and no
                    // slots are added.
                    if (flag == FLAG_TYPE_RANDOM_STORY) {
                        items.add(new ItemWrapper(CorePrefsUtil.getLoggedInUser()));
                        mapItemPosition2Story.put(i, nStory);
                        i++;
                        if (++countAuthors < 3) {

                            for (int j = countAuthors; j < 3; j++) {
                                // Empty slots are not in the map, so getAuthorView never binds
                                // them. getEmptyAuthorView needs no story.
                                items.add(new ItemWrapper(ITEM_TYPE_EMPTY_AUTHOR));
                                i++;
                            }
                        }
                    } else if (flag == FLAG_TYPE_MY_MOVE && story.getType() == StoryType.RANDOM) {
                        if (countAuthors < 3) {
                            for (int j = countAuthors; j < 3; j++) {
                                items.add(new ItemWrapper(ITEM_TYPE_EMPTY_AUTHOR));
                                i++;
                            }
                        }
                    }

                    // Example in the new theme with MY_MOVE: one solo story with two authors gives
                    // rows 0 top background, 1 title, 2 and 3 authors, and 4 bottom background,
                    // with map {1→0, 2→0, 3→0}.
                    if (isNewTheme) {
                        items.add(new ItemWrapper(ITEM_TYPE_BOTTOM_BACKGROUND));
                        i++;
                    }
                }
                nStory++;
            }
        }
        // The time is stamped before notifying, so every view bound after this call sees the new
        // invalidation time.
        lastInvalidation = System.currentTimeMillis();
        notifyDataSetChanged();
    }

    /**
     * Returns null for any position outside the list, including -1 and size. The neighbour checks
     * in the author and empty-slot binders rely on this at the list edges.
     */
    public ItemWrapper getItem(int position) {
        ItemWrapper item = null;
        if (items != null && position >= 0 && position < items.size()) {
            item = items.get(position);
        }
        return item;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unmatched view type leaves holder null.
        RecyclerView.ViewHolder holder = null;
        View v = null;
        switch (viewType) {
            case ITEM_TYPE_AUTHOR:
                // Every layout is inflated with a null parent, so the layout params of its XML
                // root are not applied. CreateRandomViewHolder sets its own for that reason.
                v = activity.getLayoutInflater().inflate(R.layout.view_user_in_your_move, null);
                holder = new UserViewHolder(v);
                break;
            case ITEM_TYPE_TITLE:
                // The classic title layout differs between the my-move and random screens.
                v = activity.getLayoutInflater().inflate(flag == FLAG_TYPE_MY_MOVE ? R.layout.view_title_in_my_move : R.layout.view_title_in_random_story, null);
                holder = new TitleViewHolder(v);
                break;
            case ITEM_TYPE_TITLE_T2:
                v = activity.getLayoutInflater().inflate(R.layout.view_title_t2, null);
                holder = new TitleT2ViewHolder(v);
                break;
            case ITEM_TYPE_EMPTY_AUTHOR:
                // Empty slots reuse the author layout, so their connector line lines up with the
                // author rows.
                v = activity.getLayoutInflater().inflate(R.layout.view_user_in_your_move, null);
                holder = new EmptyAuthorViewHolder(v);
                break;
            case ITEM_TYPE_INVITE_FRIENDS:
                v = activity.getLayoutInflater().inflate(R.layout.view_invite_friend2, null);
                holder = new InviteFriendsViewHolder(v);
                break;
            case ITEM_TYPE_INVITE_MESSAGE:
                v = activity.getLayoutInflater().inflate(R.layout.view_invite_message, null);
                holder = new InviteMessageViewHolder(v);
                break;
            case ITEM_TYPE_TOP_BACKGROUND:
                v = activity.getLayoutInflater().inflate(R.layout.view_top_background, null);
                holder = new BackgroundViewHolder(v);
                break;
            case ITEM_TYPE_BOTTOM_BACKGROUND:
                v = activity.getLayoutInflater().inflate(R.layout.view_bottom_background, null);
                holder = new BackgroundViewHolder(v);
                break;
            case ITEM_TYPE_STORY_NO_COVER:
                v = activity.getLayoutInflater().inflate(R.layout.view_story_t2_no_cover, null);
                holder = new AdapterUtils.StoryViewT2Holder(v, 6);
                Log.i("GarvoLin", "StoriesAdapter - onCreateViewHolder");
                break;
            case ITEM_TYPE_STORY:
                v = activity.getLayoutInflater().inflate(R.layout.view_story_t2, null);
                holder = new AdapterUtils.StoryViewT2Holder(v, 7);
                Log.i("GarvoLin", "StoriesAdapter - onCreateViewHolder");
                break;
            case ITEM_TYPE_TOP_PADDING:
                v = activity.getLayoutInflater().inflate(R.layout.view_empty_line, null);
                holder = new AdapterUtils.EmptyLineHolder(v);
                break;
            case ITEM_TYPE_CREATE_RANDOM:
                v = activity.getLayoutInflater().inflate(R.layout.view_create_random, null);
                holder = new CreateRandomViewHolder(v);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold because onCreateViewHolder builds the matching holder class for the same
        // view type.
        switch (getItemViewType(position)) {
            case ITEM_TYPE_AUTHOR:
                getAuthorView(position, (UserViewHolder) holder);
                break;
            case ITEM_TYPE_TITLE:
                getTitleView(position, (TitleViewHolder) holder);
                break;
            case ITEM_TYPE_TITLE_T2:
                getTitleT2View(position, (TitleT2ViewHolder) holder);
                break;
            case ITEM_TYPE_EMPTY_AUTHOR:
                getEmptyAuthorView(position, (EmptyAuthorViewHolder) holder);
                break;
            case ITEM_TYPE_INVITE_FRIENDS:
                getInviteFriendsView(position, (InviteFriendsViewHolder) holder);
                break;
            case ITEM_TYPE_INVITE_MESSAGE:
                getInviteMessageView(position, (InviteMessageViewHolder) holder);
                break;
            case ITEM_TYPE_TOP_BACKGROUND:
            case ITEM_TYPE_BOTTOM_BACKGROUND:
                getBackgroundView(position, (BackgroundViewHolder) holder);
                break;
            case ITEM_TYPE_STORY:
                getStoryView(position, (AdapterUtils.StoryViewT2Holder) holder);
                break;
            case ITEM_TYPE_STORY_NO_COVER:
                getStoryView(position, (AdapterUtils.StoryViewT2Holder) holder);
                break;
            case ITEM_TYPE_TOP_PADDING:
                // The padding row's height is derived from actionbarHeight inside AdapterUtils,
                // which pushes the first card below the action bar.
                AdapterUtils.getEmptyLineView(position, (AdapterUtils.EmptyLineHolder) holder, actionbarHeight);
                break;
            case ITEM_TYPE_CREATE_RANDOM:
                getCreateRandomView(position, (CreateRandomViewHolder) holder);
                break;
        }
    }

    /**
     * The story comes from the wrapper, and the card behaviour comes from storyListener. Card rows
     * exist only after a build that also created that listener.
     */
    private void getStoryView(final int position, final AdapterUtils.StoryViewT2Holder holder) {
        ItemWrapper item = getItem(position);

        AdapterUtils.getStoryViewT2(position, item.story, holder, coverPhotoAsyncLoader, profilePhotoAsyncLoader, storyListener);

    }

    private void getBackgroundView(int position, BackgroundViewHolder holder) {
        // Only the first story's top background sits at position 0, so only it gets the action-bar
        // height as top padding. Every other background is reset to 0, because recycled holders
        // keep their old padding.
        if(position == 0) {
            //TOP
            holder.container.setPadding(holder.container.getPaddingLeft(), actionbarHeight, holder.container.getPaddingRight(), holder.container.getPaddingBottom());

        }else {
            holder.container.setPadding(holder.container.getPaddingLeft(), 0, holder.container.getPaddingRight(), holder.container.getPaddingBottom());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read straight from the wrapper built in setStories.
        return getItem(position).itemType;
    }

    private void getInviteFriendsView(int position, InviteFriendsViewHolder holder) {
        // Each bind replaces the click listener, so a recycled holder never keeps an older
        // handler.
        holder.viewInvite.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onClickInvite();
            }
        });
    }

    private void getInviteMessageView(int position, InviteMessageViewHolder holder) {
        holder.tvInvite.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onClickCreateNew();
            }
        });
    }

    private void getCreateRandomView(int position, CreateRandomViewHolder holder) {
        // The button and the whole row both start a new story.
        View.OnClickListener clickListener = (v) -> {
            if (listener != null) {
                listener.onClickCreateNew();
            }
        };

        holder.btnInvite.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    private void getTitleView(int position, TitleViewHolder holder) {
        holder.tvTitle.setText(getItem(position).title);
        // A title at position 0 (the first story in the old theme, or the "no stories" title) gets
        // actionbarHeight plus headerPaddingTop. All other titles get headerPaddingTop alone. Both
        // branches run on every bind because holders are recycled.
        if(position == 0){
            holder.container.setPadding(holder.container.getPaddingLeft(), actionbarHeight + headerPaddingTop, holder.container.getPaddingRight(), holder.container.getPaddingBottom());
        }else {
            holder.container.setPadding(holder.container.getPaddingLeft(), headerPaddingTop, holder.container.getPaddingRight(), holder.container.getPaddingBottom());
        }
    }

    private void getTitleT2View(final int position, TitleT2ViewHolder holder) {
        holder.tvTitle.setText(getItem(position).title);

        // The genre name is set only when the helper has genres loaded. INVISIBLE rather than GONE
        // keeps the space the genre text takes up.
        boolean isHasGenres = SelectableElementHelper.getInstance().hasGenres();
        if(isHasGenres) {
            holder.tvGenre.setText(SelectableElementHelper.getInstance().getGenreName(getItem(position).genre));
        }
        holder.tvGenre.setVisibility(isHasGenres ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setEnabled(true);
        holder.itemView.setClickable(true);
        // The position captured at bind time is turned into a story index through the map when the
        // row is clicked.
        holder.itemView.setOnClickListener((v) -> {
            if(listener != null) {
                int nStory = mapItemPosition2Story.get(position);
                Story story = stories.get(nStory);
                listener.onJoinClicked(story);
            }
        });
    }

    /**
     * Fills an author row from the author in its wrapper and the story found through the map. The
     * row shows a winning badge, the coins, the turn state and a join icon, and its connector
     * lines depend on the neighbouring rows. The holder records its position before the photo
     * loader is given the holder and position.
     */
    private void getAuthorView(final int position, final UserViewHolder holder) {
        holder.setPosition(position);
        final User author = getItem(position).author;
        // The logged-in user is identified by comparing usernames, not by object identity.
        String loggedInUsername = CorePrefsUtil.getLoggedInUser().getUsername();
        boolean isLoggedInUser = author.getUsername().equals(loggedInUsername);
        holder.tvName.setText(author.getUsername());
        // The info text is cleared first, so a recycled holder never shows the previous author's
        // text when no branch below sets it.
        holder.tvInfos.setText("");

        boolean isLoadPhoto = true;
        Integer nStory = mapItemPosition2Story.get(position);
        if (nStory != null) {
            Story currentStory = stories.get(nStory);
            Map<String, Integer> authorsCoins = currentStory.getAuthorsCoins();
            // On the random screen the user's own row reads "join" with no badge, and solo stories
            // never show a badge. Otherwise an author is marked as winning when their coins equal
            // the highest value in authorsCoins.
            if (isLoggedInUser && flag != FLAG_TYPE_MY_MOVE) {
                holder.tvInfos.setText(R.string.join);
                holder.tvWinning.setVisibility(View.GONE);
            } else if (currentStory.getType() == StoryType.SOLO) {
                holder.tvWinning.setVisibility(View.GONE);
            } else {
                // For example, with coins {a:5, b:3}, a gets 5 == 5 and the badge is visible,
                // while b is hidden. Ties show the badge on every tied author. An author missing
                // from the map counts as 0, and an empty map leaves maxCoins -1, so the badge
                // stays hidden.
                int coins = authorsCoins.containsKey(author.getUsername()) ? authorsCoins.get(author.getUsername()) : 0;
                int maxCoins = -1;
                for (Map.Entry<String, Integer> entry : authorsCoins.entrySet()) {
                    if (entry.getValue() > maxCoins) {
                        maxCoins = entry.getValue();
                    }
                }
                holder.tvWinning.setVisibility(coins == maxCoins ? View.VISIBLE : View.GONE);
            }

            // In my-move, the author whose turn it is gets a red border. When that author is the
            // logged-in user, a pencil icon replaces the photo and isLoadPhoto becomes false, so
            // the loader is not called for this bind.
            if (flag == FLAG_TYPE_MY_MOVE) {
                boolean isOnTurn = currentStory.getUsernameOnTurn() != null && currentStory.getUsernameOnTurn().equals(author.getUsername());
                holder.iv.setBorderColor(activity.getResources().getColor(isOnTurn ? R.color.red : R.color.authorBorder));
                if (isOnTurn && isLoggedInUser) {
                    holder.iv.setImageResource(R.drawable.pencil_red);
                    holder.iv.setTag(null);
                    isLoadPhoto = false;
                }
                int coins = authorsCoins.containsKey(author.getUsername()) ? authorsCoins.get(author.getUsername()) : 0;
                // The on-turn author's text shows both the coins and the story's hours left. Other
                // authors show only their coins.
                holder.tvInfos.setText(isOnTurn
                        ? activity.getString(R.string.coins_time, coins, currentStory.getHoursLeft())
                        : activity.getString(R.string.coins, coins));
            }
        }

        if (isLoadPhoto) {
            profilePhotoAsyncLoader.loadProfilePhoto(holder, position, holder.iv, author);
        }

        // The story is looked up again for the join icon and the click handler. The handler
        // captures the story, not the position.
        final Story story = stories.get(nStory);
        // The join icon shows only on the logged-in user's row, on the random screen or when it is
        // that user's turn.
        holder.iconJoin.setVisibility(isLoggedInUser && (flag == FLAG_TYPE_RANDOM_STORY || loggedInUsername.equals(story.getUsernameOnTurn())) ? View.VISIBLE : View.GONE);
        holder.itemView.setEnabled(true);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onJoinClicked(story);
            }
        });

        // The connector lines link consecutive rows of one story. The top line shows unless this
        // row is first or follows a title, and the bottom line shows unless it is last or precedes
        // a title or a bottom background.
        ItemWrapper previous = getItem(position - 1);
        holder.viewVerticalLineTop.setVisibility(previous != null && previous.title == null ? View.VISIBLE : View.INVISIBLE);
        ItemWrapper next = getItem(position + 1);
        holder.viewVerticalLineBottom.setVisibility(next != null && next.title == null && next.itemType != ITEM_TYPE_BOTTOM_BACKGROUND ? View.VISIBLE : View.INVISIBLE);

        // Tapping the picture reports the author, while tapping the rest of the row joins the
        // story.
        holder.iv.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onClickedUserPicture(author);
            }
        });
    }

    private void getEmptyAuthorView(int position, EmptyAuthorViewHolder holder) {
        // Empty slots do not respond to clicks. Their only bound state is the bottom connector
        // line, hidden under the same conditions as an author row's bottom line.
        holder.itemView.setEnabled(false);
        holder.itemView.setClickable(false);
        ItemWrapper next = getItem(position + 1);
        holder.viewVerticalLine.setVisibility(next == null || next.title != null || next.itemType == ITEM_TYPE_BOTTOM_BACKGROUND ? View.INVISIBLE : View.VISIBLE);
    }

    private static class BackgroundViewHolder extends RecyclerView.ViewHolder {
        private final View container;

        public BackgroundViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
        }
    }


    private static class InviteMessageViewHolder extends RecyclerView.ViewHolder {

        View tvInvite;

        public InviteMessageViewHolder(View v) {
            super(v);
            tvInvite = v.findViewById(R.id.tvInvite);
        }
    }

    private static class InviteFriendsViewHolder extends RecyclerView.ViewHolder {

        View viewInvite;

        public InviteFriendsViewHolder(View v) {
            super(v);
            viewInvite = v.findViewById(R.id.tvInvite);
        }
    }

    /**
     * Holds only the bottom line, because an empty slot always comes after an author and never
     * needs a top line.
     */
    private static class EmptyAuthorViewHolder extends RecyclerView.ViewHolder {

        View viewVerticalLine;

        public EmptyAuthorViewHolder(View v) {
            super(v);
            viewVerticalLine = v.findViewById(R.id.viewVerticalLineBottom);

            // The theme is read when the holder is created, not at bind time.
            if(PrefsUtil.isNewTheme()) {
                v.setBackgroundResource(R.drawable.ripple_effect_rectangle_grey_t2);
            }
        }
    }

    private static class TitleT2ViewHolder  extends RecyclerView.ViewHolder {

        View container;
        TextView tvTitle;
        TextView tvGenre;

        public TitleT2ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvGenre = (TextView) v.findViewById(R.id.tvGenre);
            v.setBackgroundResource(R.drawable.ripple_effect_rectangle_grey_t2);
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView tvTitle;
        View viewLeftLine;
        View viewRightLine;

        public TitleViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            viewLeftLine = v.findViewById(R.id.viewLeftLine);
            viewRightLine = v.findViewById(R.id.viewRightLine);
            CommonUtils.fixBackgroundRepeat(viewRightLine);
            CommonUtils.fixBackgroundRepeat(viewLeftLine);
        }
    }

    /**
     * Holds the views of an author row. The position stored by setPosition is set at every bind,
     * before the photo loader receives the holder.
     */
    private static class UserViewHolder extends RecyclerView.ViewHolder implements PositionViewHolder {

        RoundedImageView iv;
        View viewVerticalLineBottom;
        View viewVerticalLineTop;
        TextView tvName;
        TextView tvInfos;
        View tvWinning;
        View iconJoin;
        int position;

        public UserViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvUsername);
            tvInfos = (TextView) v.findViewById(R.id.tvInfos);
            tvWinning = (TextView) v.findViewById(R.id.tvWinning);
            iv = (RoundedImageView) v.findViewById(R.id.ivProfilePicture);
            viewVerticalLineTop = v.findViewById(R.id.viewVerticalLineTop);
            viewVerticalLineBottom = v.findViewById(R.id.viewVerticalLineBottom);
            iconJoin = v.findViewById(R.id.iconJoin);

            if(PrefsUtil.isNewTheme()) {
                FontUtils.getInstance().setFontInView(tvName, FontUtils.FONT_HELVETICA);
                v.setBackgroundResource(R.drawable.ripple_effect_rectangle_grey_t2);
            }
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * The profile image is the view this holder exposes through PositionViewHolder.
         */
        @Override
        public View getView() {
            return iv;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * A single row. Each factory sets only the fields its type uses: title and genre for titles,
     * author for author rows, story for cards. The rest stay null, and the binders use a null
     * title to recognise non-title rows.
     */
    private static class ItemWrapper {
        public String title;
        public User author;
        Story story;

        public String genre;
        private int itemType;

        private ItemWrapper() {
        }

        public static ItemWrapper createTitleItem(String title) {
            ItemWrapper w = new ItemWrapper();
            w.title = title;
            w.itemType = ITEM_TYPE_TITLE;
            return w;
        }

        public static ItemWrapper createTitleT2Item(String title, String genre) {
            ItemWrapper w = new ItemWrapper();
            w.title = title;
            w.genre = genre;
            w.itemType = ITEM_TYPE_TITLE_T2;
            return w;
        }


        /**
         * The author may be the logged-in user appended by setStories.
         */
        public ItemWrapper(User author) {
            this.author = author;
            this.itemType = ITEM_TYPE_AUTHOR;
        }

        /**
         * Used for rows with no data, such as backgrounds, empty slots, invite rows and the
         * create-random row.
         */
        public ItemWrapper(int itemType) {
            this.itemType = itemType;
        }

        public static ItemWrapper createStoryItem(Story story) {
            ItemWrapper w = new ItemWrapper();
            w.itemType = ITEM_TYPE_STORY;
            w.story = story;
            return w;
        }

        public static ItemWrapper createPaddingTopItem() {
            return new ItemWrapper(ITEM_TYPE_TOP_PADDING);
        }
    }

    private static class CreateRandomViewHolder extends RecyclerView.ViewHolder {
        View btnInvite;

        public CreateRandomViewHolder(View v) {
            super(v);
            btnInvite = v.findViewById(R.id.btnInvite);
            // Because the layout was inflated with no parent, the row is given MATCH_PARENT in
            // both directions here, so it fills the list's area.
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        }
    }
}
