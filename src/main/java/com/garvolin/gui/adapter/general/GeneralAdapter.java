/*
 * Feeds a RecyclerView with a flat list of wrapped rows (padding, headers, profile cards, stories,
 * dividers, user cells and a search box), built by one of the set methods, each of which fills the
 * list and then calls notifyDataSetChanged. A row's itemType picks both the layout inflated in
 * onCreateViewHolder and the binder chosen in onBindViewHolder. Taps are handed to StoryListener,
 * UserListener and SearchListener, which setListener and setSearchListener attach and
 * unsetListener clears; while cleared, binding is skipped. The builders also set currentCategory,
 * which decides the default padding height and which category button on the current-user card
 * shows as selected.
 */
package com.garvolin.gui.adapter.general;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvolin.R;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SelectableElementHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeneralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType; the ten values are all distinct, which they must
     * stay, since each selects its own layout and binder.
     */
    public static final int ITEM_TYPE_CURRENT_USER_T2 = 11;
    public static final int ITEM_TYPE_PADDING = 12;
    public static final int ITEM_TYPE_DIVIDER = 13;
    public static final int ITEM_TYPE_HEADER_NO_RANDOM = 14;
    public static final int ITEM_TYPE_HEADER_RANDOM = 15;
    public static final int ITEM_TYPE_SEARCH_USER = 16;
    public static final int ITEM_TYPE_SEARCH_VIEW = 17;
    public static final int ITEM_TYPE_STORY_T2 = 8;
    public static final int ITEM_TYPE_STORY_T2_NO_COVER = 10;
    public static final int ITEM_TYPE_USER_T2 = 9;

    /**
     * Category codes kept in currentCategory and passed to UserListener.onClickCategory;
     * TYPE_FOLLOWING shares the value 8 with ITEM_TYPE_STORY_T2, but category codes are only
     * compared with other category codes here.
     */
    public static final int TYPE_MY_STORIES = 1;
    public static final int TYPE_UNLOCKED = 2;
    public static final int TYPE_UPVOTED = 3;
    public static final int TYPE_OTHER_USER_STORIES = 4;
    public static final int TYPE_RANDOM = 5;
    public static final int TYPE_SEARCH = 6;
    public static final int TYPE_FOLLOWERS = 7;
    public static final int TYPE_FOLLOWING = 8;

    private static final boolean DEBUG_VERBOSE = false;
    private static final boolean VERBOSE = false;

    /**
     * Pixel heights read once in the constructor and used as the default height of padding rows.
     */
    private final int headerPaddingTop;
    private final int actionbarHeight;
    private final int actionbarSearchHeight;

    /**
     * One list row; only the static factories build it, and each sets itemType plus just the
     * fields its kind uses (story, user, padding or initialSearchText), leaving the others null or
     * zero.
     */
    public static class ItemWrapper {
        private ItemWrapper() {
        }

        int itemType;
        private int padding;

        private String initialSearchText;

        public Story story;
        public User user;

        /**
         * A padding of -1 defers the height to bind time, where currentCategory picks the action
         * bar or search bar height.
         */
        public static ItemWrapper createDefaultPaddingItem() {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.itemType = ITEM_TYPE_PADDING;
            wrapper.padding = -1;
            return wrapper;
        }

        public static ItemWrapper createPaddingItem(int pixels) {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.itemType = ITEM_TYPE_PADDING;
            wrapper.padding = pixels;
            return wrapper;
        }

        public static ItemWrapper createStoryItemT2(Story story) {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.story = story;
            // A cover URL of at least one character selects the cover layout; a null or
            // zero-length URL selects ITEM_TYPE_STORY_T2_NO_COVER.
            wrapper.itemType = story.getCoverPhoto() != null && story.getCoverPhoto().length() > 0 ? ITEM_TYPE_STORY_T2 : ITEM_TYPE_STORY_T2_NO_COVER;
            return wrapper;
        }

        public static ItemWrapper createUserItemT2(User user) {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.user = user;
            wrapper.itemType = ITEM_TYPE_USER_T2;
            return wrapper;
        }

        /**
         * Holds no user; the card is bound from the logged-in user read from CorePrefsUtil on
         * every bind.
         */
        public static ItemWrapper createCurrentUserItemT2() {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.itemType = ITEM_TYPE_CURRENT_USER_T2;
            return wrapper;
        }

        public static ItemWrapper createDividerItem() {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.itemType = ITEM_TYPE_DIVIDER;
            return wrapper;
        }

        /**
         * With hasStories false the row becomes the no-stories header, whose button starts story
         * creation.
         */
        public static ItemWrapper createRandomHeaderItem(boolean hasStories) {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.itemType = hasStories ? ITEM_TYPE_HEADER_RANDOM : ITEM_TYPE_HEADER_NO_RANDOM;
            return wrapper;
        }

        public static ItemWrapper createSearchUserItem(User user) {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.user = user;
            wrapper.itemType = ITEM_TYPE_SEARCH_USER;
            return wrapper;
        }

        /**
         * prevText is copied into the search box only on the first bind of a given holder.
         */
        public static ItemWrapper createSearchViewItem(String prevText) {
            ItemWrapper wrapper = new ItemWrapper();
            wrapper.initialSearchText = prevText;
            wrapper.itemType = ITEM_TYPE_SEARCH_VIEW;
            return wrapper;
        }
    }

    /**
     * Stays null until setListener is called; onCreateViewHolder returns null while it is null.
     */
    private Activity activity;
    private StoryListener storyListener;
    private UserListener userListener;

    private List<ItemWrapper> items;
    /**
     * Set true by unsetListener and false by setListener; onBindViewHolder returns before binding
     * anything while it is true.
     */
    private boolean inBackground = false;
    /**
     * Left unchanged by setOnlyStories and setStoriesWithoutHeader, so those lists keep the
     * padding height of the previous category.
     */
    private int currentCategory;
    private CoverPhotoAsyncLoader coverPhotoAsyncLoader;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private SearchListener searchListener;

    /**
     * Reads the padding dimensions from the activity but does not keep it; views can be created
     * only after setListener supplies an activity. Stable ids are declared, with getItemId
     * supplying the position as the id.
     */
    public GeneralAdapter(Activity activity) {
        headerPaddingTop = (int) activity.getResources().getDimension(R.dimen.headerPaddingTop);
        // The theme flag is read once here, so a later theme change does not alter these heights
        // for this adapter.
        actionbarHeight = (int) activity.getResources().getDimension(PrefsUtil.isNewTheme() ? R.dimen.actionbar_height_t2 : R.dimen.actionbar_height);
        // The search padding is the full search bar height plus dim10 of extra spacing, summed as
        // floats before truncating to int.
        actionbarSearchHeight = (int) (activity.getResources()
            .getDimension(PrefsUtil.isNewTheme() ? R.dimen.actionbar_search_height_full_t2 : R.dimen.actionbar_search_height_full)
            + activity.getResources().getDimension(R.dimen.dim10));
        setHasStableIds(true);
    }

    /**
     * Reattaches callbacks and loaders and clears inBackground so binding resumes; it does not
     * notify, so rows already on screen are not rebound by this call alone.
     */
    public void setListener(Activity activity, StoryListener storyListener, UserListener userListener, CoverPhotoAsyncLoader coverPhotoAsyncLoader, ProfilePhotoAsyncLoader profilePhotoAsyncLoader) {
        inBackground = false;

        this.activity = activity;
        this.storyListener = storyListener;
        this.userListener = userListener;

        this.coverPhotoAsyncLoader = coverPhotoAsyncLoader;
        this.profilePhotoAsyncLoader = profilePhotoAsyncLoader;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * After this, binds are skipped and every click handler finds its listener null and does
     * nothing.
     */
    public void unsetListener() {
        inBackground = true;

        this.userListener = null;
        this.storyListener = null;
        this.searchListener = null;
        this.coverPhotoAsyncLoader = null;
        this.profilePhotoAsyncLoader = null;
    }

    /**
     * Produces bare story rows with no leading padding row and without touching currentCategory.
     */
    public void setOnlyStories(List<Story> stories) {
        items = new ArrayList<>();
        setStories(stories);
        notifyDataSetChanged();
    }

    /**
     * Layout: default padding, current-user card, then the author's own stories followed by the
     * other stories, each story trailed by a divider.
     */
    public void setUserStories(List<Story> storiesJustAuthor, List<Story> moreStories) {
        currentCategory = TYPE_MY_STORIES;

        items = new ArrayList<>();
        addHeaderItems();
        setStories(storiesJustAuthor);
        setStories(moreStories);
        notifyDataSetChanged();
    }

    /**
     * Same shape as the user's own list, but headed by the other user's profile card instead of
     * the current-user card.
     */
    public void setOtherUserStories(User user, List<Story> storiesJustAuthor, List<Story> moreStories) {
        currentCategory = TYPE_OTHER_USER_STORIES;

        items = new ArrayList<>();
        items.add(ItemWrapper.createDefaultPaddingItem());
        items.add(ItemWrapper.createUserItemT2(user));
        setStories(storiesJustAuthor);
        setStories(moreStories);
        notifyDataSetChanged();
    }

    public void setUnlockedStories(List<Story> stories) {
        currentCategory = TYPE_UNLOCKED;

        items = new ArrayList<>();
        addHeaderItems();
        setStories(stories);
        notifyDataSetChanged();
    }

    public void setUpvotedStories(List<Story> stories) {
        currentCategory = TYPE_UPVOTED;

        items = new ArrayList<>();
        addHeaderItems();
        setStories(stories);
        notifyDataSetChanged();
    }

    /**
     * Stories under a default padding row, keeping whatever currentCategory was set before.
     */
    public void setStoriesWithoutHeader(List<Story> stories) {
        items = new ArrayList<>();
        items.add(ItemWrapper.createDefaultPaddingItem());
        setStories(stories);
        notifyDataSetChanged();
    }

    public void setRandomStories(List<Story> stories) {
        currentCategory = TYPE_RANDOM;

        items = new ArrayList<>();
        items.add(ItemWrapper.createDefaultPaddingItem());
        // A null or empty list gives the no-stories header; any story gives the plain random
        // header.
        items.add(ItemWrapper.createRandomHeaderItem(stories != null && stories.size() > 0));
        setStories(stories);
        notifyDataSetChanged();
    }

    public void setSearchStories(String prevText, List<Story> stories, boolean forceShowSearchView) {
        currentCategory = TYPE_SEARCH;

        // Search and friend builders reuse the existing list object by clearing it, whereas the
        // story builders allocate a new one.
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
        items.add(ItemWrapper.createDefaultPaddingItem());
        // Without forceShowSearchView the results start directly below the padding row.
        if (forceShowSearchView)
            items.add(ItemWrapper.createSearchViewItem(prevText));
        setStories(stories);
        notifyDataSetChanged();
    }

    public void setSearchUsers(String prevText, List<User> users, boolean forceShowSearchView) {
        currentCategory = TYPE_SEARCH;

        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
        items.add(ItemWrapper.createDefaultPaddingItem());
        if (forceShowSearchView)
            items.add(ItemWrapper.createSearchViewItem(prevText));
        // users must be non-null here; iterating a null list throws NullPointerException.
        for (User user : users) {
            items.add(ItemWrapper.createSearchUserItem(user));
        }
        notifyDataSetChanged();
    }

    public void setFriendUsers(List<User> users, boolean followers) {
        // followers true selects TYPE_FOLLOWERS, false TYPE_FOLLOWING; a null list leaves only the
        // padding row.
        currentCategory = followers ? TYPE_FOLLOWERS : TYPE_FOLLOWING;

        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
        items.add(ItemWrapper.createDefaultPaddingItem());
        if (users != null) {
            for (User user : users) {
                items.add(ItemWrapper.createSearchUserItem(user));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds two rows per story, a story row then a divider, so n stories add 2n rows; a null list
     * adds nothing.
     */
    private void setStories(List<Story> storiesJustAuthor) {
        if (storiesJustAuthor != null) {
            for (Story story : storiesJustAuthor) {
                items.add(ItemWrapper.createStoryItemT2(story));
                items.add(ItemWrapper.createDividerItem());
            }
        }
    }

    /**
     * Shared top of the my-stories, unlocked and upvoted lists, whose current-user card shows
     * category buttons.
     */
    private void addHeaderItems() {
        items.add(ItemWrapper.createDefaultPaddingItem());
        items.add(ItemWrapper.createCurrentUserItemT2());
    }

    /**
     * Removes only the first story row whose id matches, then the divider that slides into the
     * same index, keeping rows in story and divider pairs. Example: [pad, user, A, div, B, div]
     * with A at 2 becomes [pad, user, B, div]. The loop breaks right after the removals, so the
     * stale iSize bound is never reached past the new end. A full refresh is posted even when
     * nothing matched.
     */
    public void setStoryDeleted(String storyId) {
        for (int i = 0, iSize = getItemCount(); i < iSize; i++) {
            int type = getItemViewType(i);
            if (type == ITEM_TYPE_STORY_T2 || type == ITEM_TYPE_STORY_T2_NO_COVER) {
                ItemWrapper item = getItem(i);
                if (item.story != null && item.story.getId().equals(storyId)) {
                    items.remove(item);
                    if (getItemViewType(i) == ITEM_TYPE_DIVIDER)
                        items.remove(i);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Returns null when no list has been built yet or the position is out of range, instead of
     * throwing.
     */
    public ItemWrapper getItem(int position) {
        if (items == null || position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (activity == null)
            return null;

        View v;
        RecyclerView.ViewHolder holder = null;

        // Layouts are inflated without a parent; CreateRandomViewHolder sets its own layout params
        // explicitly to fill the list.
        switch (viewType) {
            case ITEM_TYPE_CURRENT_USER_T2:
                v = activity.getLayoutInflater().inflate(R.layout.view_current_user_profile_t2, null);
                holder = new ProfileViewHolder(v);
                break;

            case ITEM_TYPE_USER_T2:
                v = activity.getLayoutInflater().inflate(R.layout.view_user_profile_t2, null);
                holder = new OtherProfileViewHolder(v);
                break;

            case ITEM_TYPE_SEARCH_VIEW:
                v = activity.getLayoutInflater().inflate(R.layout.view_item_search, null);
                holder =  new SearchViewHolder(v);
                break;

            case ITEM_TYPE_SEARCH_USER:
                v = activity.getLayoutInflater().inflate(R.layout.view_user_in_grid, null);
                holder = new SearchUserViewHolder(v);
                break;

            case ITEM_TYPE_STORY_T2:
                v = activity.getLayoutInflater().inflate(R.layout.view_story_t2, null);
                holder = new StoryViewHolder(v, StoryViewHolder.FLAG_HAS_COVER);
                break;

            case ITEM_TYPE_STORY_T2_NO_COVER:
                v = activity.getLayoutInflater().inflate(R.layout.view_story_t2_no_cover, null);
                holder = new StoryViewHolder(v, 0);
                break;

            case ITEM_TYPE_DIVIDER:
                v = activity.getLayoutInflater().inflate(R.layout.view_divider, null);
                holder = new DividerHolder(v);
                break;

            case ITEM_TYPE_PADDING:
                v = activity.getLayoutInflater().inflate(R.layout.view_empty_line, null);
                holder = new EmptyLineHolder(v);
                break;

            case ITEM_TYPE_HEADER_RANDOM:
                v = activity.getLayoutInflater().inflate(R.layout.view_header_random, null);
                // The random header is static, so it reuses DividerHolder and onBindViewHolder has
                // no case for it.
                holder = new DividerHolder(v);
                break;

            case ITEM_TYPE_HEADER_NO_RANDOM:
                v = activity.getLayoutInflater().inflate(R.layout.view_header_random_no_stories, null);
                holder = new CreateRandomViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is read from the position rather than the holder, so both come from the same
        // current list.
        int viewType = getItemViewType(position);

        if (inBackground)
            return;

        switch (viewType) {
            case ITEM_TYPE_STORY_T2:
                getStoryView(position, (StoryViewHolder)holder);
                break;

            case ITEM_TYPE_STORY_T2_NO_COVER:
                getStoryView(position, (StoryViewHolder)holder);
                break;

            case ITEM_TYPE_USER_T2:
                getUserView(position, (OtherProfileViewHolder)holder);
                break;

            case ITEM_TYPE_SEARCH_USER:
                getUserView(position, (SearchUserViewHolder)holder);
                break;

            case ITEM_TYPE_CURRENT_USER_T2:
                getCurrentUserView(position, (ProfileViewHolder)holder);
                break;

            case ITEM_TYPE_PADDING:
                // A negative padding means the default height for the current category
                int padding = -1;
                // item is null only for an out-of-range position, in which case the default -1
                // stands.
                ItemWrapper item = getItem(position);
                if (item != null)
                    padding = item.padding;
                // Example: a default row (-1) in TYPE_SEARCH gets actionbarSearchHeight and in any
                // other category actionbarHeight, while createPaddingItem(0) stays at 0 pixels.
                if (padding < 0)
                    padding = currentCategory == TYPE_SEARCH ? actionbarSearchHeight : actionbarHeight;
                EmptyLineHolder.getEmptyLineView((EmptyLineHolder) holder, padding);
                break;

            case ITEM_TYPE_HEADER_NO_RANDOM:
                getHeaderRandomNoStoriesView(position, (CreateRandomViewHolder) holder);
                break;

            case ITEM_TYPE_SEARCH_VIEW:
                getSearchView(position, (SearchViewHolder)holder);
                break;
        }
    }

    /**
     * The clear button listener is replaced on every bind, but the text watcher and initial text
     * are attached only once per holder through its initialized flag, so a rebound holder neither
     * stacks watchers nor overwrites what the user typed. searchListener is read when each event
     * fires, so a later setSearchListener takes effect without rebinding.
     */
    private void getSearchView(int position, final SearchViewHolder holder) {

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon stays INVISIBLE rather than GONE, so the search box keeps its
                // width as text comes and goes.
                holder.ivDeleteSearch.setVisibility(editable.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                if (searchListener != null) {
                    searchListener.onTextChanged(editable);
                }
            }
        };

        View.OnClickListener clearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires the text watcher as well, so the listener sees an empty text
                // change before onClearSearch.
                holder.editSearch.setText("");
                holder.ivDeleteSearch.setVisibility(View.INVISIBLE);
                if (searchListener != null) {
                    searchListener.onClearSearch();
                }
            }
        };

        holder.ivDeleteSearch.setOnClickListener(clearListener);

        if (!holder.initialized) {
            holder.initialized = true;
            holder.editSearch.addTextChangedListener(textWatcher);
            ItemWrapper item = getItem(position);

            // Only runs on the first bind, so the prevText of later search rows built from the
            // same holder is ignored.
            String initialSearchText = item.initialSearchText;
            if (initialSearchText != null) {
                holder.editSearch.setText(initialSearchText);
            }
        }
    }

    /**
     * Both the button and the whole row call onClickCreateNewStory, so any tap on the empty-state
     * header starts a new story.
     */
    private void getHeaderRandomNoStoriesView(int position, final CreateRandomViewHolder holder) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storyListener != null)
                    storyListener.onClickCreateNewStory();
            }
        };

        holder.btnInvite.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);
    }

    /**
     * Binds title, genre, like count, draft label, up to three author avatars, cover, preview text
     * and tap handlers, and reports the shown position to the listener last. Each visibility is
     * set in both branches, so values left by an earlier story on a recycled holder are
     * overwritten.
     */
    private void getStoryView(int position, StoryViewHolder holder) {
        ItemWrapper item = getItem(position);
        final Story story = item.story;

        holder.tvTitle.setText(story.getTitle());
        String genre = SelectableElementHelper.getInstance().getGenreName(story.getGenre());
        // An unknown genre maps to an empty label rather than leaving the previous row's text.
        holder.tvHeader.setText(genre != null ? genre : "");

        // Flags are a bit mask set when the holder is created; each feature is tested by masking
        // its own bit.
        boolean hideLikes = (holder.flags & StoryViewHolder.FLAG_HIDE_LIKES) == StoryViewHolder.FLAG_HIDE_LIKES;

        if (hideLikes) {
            holder.tvLikes.setVisibility(View.INVISIBLE);
            holder.ivLikes.setVisibility(View.INVISIBLE);
        } else {
            long votes = story.getVotes();
            // Counts below 1000 are shown as-is and larger ones in whole thousands, truncated: 999
            // shows "999", 1500 shows "1k", 12345 shows "12k".
            holder.tvLikes.setText(votes < 1000 ? "" + votes : (votes / 1000) + "k");
            holder.tvLikes.setVisibility(View.VISIBLE);
            holder.ivLikes.setVisibility(View.VISIBLE);
        }

        boolean published = story.isPublished();
        holder.tvInProgress.setVisibility(published ? View.INVISIBLE : View.VISIBLE);

        // Prefers the thumbnail, falls back to the full cover URL, and is null when neither
        // exists.
        String urlTmb = story.getCoverPhotoTmb() != null ? story.getCoverPhotoTmb() : (story.getCoverPhoto() != null ? story.getCoverPhoto() : null);

        String username = "";
        if (CorePrefsUtil.isLoggedIn()) {
            User user = CorePrefsUtil.getLoggedInUser();
            username = user.getUsername();
        }

        List<User> authors = story.getAuthors();
        if (authors != null && !authors.isEmpty()) {
            boolean showPlaceholders = (holder.flags & StoryViewHolder.FLAG_SHOW_AUTHOR_PLACEHOLDERS) == StoryViewHolder.FLAG_SHOW_AUTHOR_PLACEHOLDERS;

            boolean isCurrentAuthor = false;
            for (User author : authors) {
                if (author.getUsername().equals(username)) {
                    isCurrentAuthor = true;
                    break;
                }
            }

            // Pairs the first one to three authors with avatar slots 1, 2 and 3 in order, and
            // hands all pairs to the loader in one call keyed by holder and position.
            List<Pair<ImageView, String>> authorsPhotos = new ArrayList<>();
            int maxVisibleAuthors = 3;
            int visibleAuthors = 0;
            for (int i = 0, iSize = authors.size(); i < iSize && visibleAuthors < maxVisibleAuthors; i++) {
                ImageView ivAuthor = null;
                if (visibleAuthors == 0)
                    ivAuthor = holder.ivAuthor1;
                else if (visibleAuthors == 1)
                    ivAuthor = holder.ivAuthor2;
                else
                    ivAuthor = holder.ivAuthor3;
                visibleAuthors++;
                authorsPhotos.add(new Pair<>(ivAuthor, authors.get(i).getPhotoTmb()));
            }
            profilePhotoAsyncLoader.loadMultipleProfilePhoto(holder, position, authorsPhotos);

            // Slots beyond the author count are either shown with a white circle and generic
            // avatar, when placeholders are on, or removed with GONE. Three or more authors fill
            // all slots, and any extra authors are counted: 5 authors shows "+2".
            if (authors.size() == 1) {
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
            } else if (authors.size() == 2) {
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
                holder.tvMoreAuthors.setVisibility(authors.size() > 3 ? View.VISIBLE : View.INVISIBLE);
                if (authors.size() > 3) {
                    holder.tvMoreAuthors.setText("+" + (authors.size() - 3));
                }
            }
        } else {
            // With no authors all avatar slots are removed and the more-authors label is hidden.
            holder.ivAuthor1.setVisibility(View.GONE);
            holder.ivAuthor2.setVisibility(View.GONE);
            holder.ivAuthor3.setVisibility(View.GONE);
            holder.tvMoreAuthors.setVisibility(View.INVISIBLE);
            Map<String, Integer> coins = story.getAuthorsCoins();
            if (coins != null) {
                boolean isCurrentAuthor = coins.containsKey(username);
            }
        }

        // The cover image is loaded only for holders built with FLAG_HAS_COVER; those allow 5
        // preview lines and holders without a cover allow 3.
        boolean withCover = (holder.flags & StoryViewHolder.FLAG_HAS_COVER) == StoryViewHolder.FLAG_HAS_COVER;
        if (withCover) {
            coverPhotoAsyncLoader.loadCoverPhoto(holder.itemView, position, holder.ivCover, urlTmb);
            holder.tvContent.setMaxLines(5);
        } else {
            holder.tvContent.setMaxLines(3);
        }

        // Each handler checks storyListener at tap time, so taps after unsetListener do nothing.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storyListener != null) {
                    storyListener.onStoryClicked(story);
                }
            }
        };

        holder.ivThreeDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storyListener != null) {
                    storyListener.onReportStory(story);
                }
            }
        });
        // The three-dots menu appears only when a listener is attached and canShowDots returns
        // true.
        holder.ivThreeDots.setVisibility(storyListener != null && storyListener.canShowDots() ? View.VISIBLE : View.GONE);

        // Returns true only when a listener took the long press, so otherwise the event is left
        // unconsumed.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (storyListener != null) {
                    storyListener.onStoryLongClicked(story);
                    return true;
                }
                return false;
            }
        };
        // The null check lets this binder serve holders whose layout has no cover view.
        if (holder.ivCover != null) {
            holder.ivCover.setOnLongClickListener(longClickListener);
            holder.ivCover.setOnClickListener(clickListener);
        }
        holder.root.setOnClickListener(clickListener);
        holder.root.setOnLongClickListener(longClickListener);

        // Preview text is the introduction plus a space, then the first post's text: introduction
        // "Hi" and post "there" give "Hi there". Without posts the previous text is kept but
        // hidden.
        boolean containsContent = story.getPosts() != null && story.getPosts().size() > 0;
        if (containsContent) {
            String content = story.getIntroduction() != null && story.getIntroduction().length() != 0 ? story.getIntroduction() + " "  : "";
            content += story.getPosts().get(0).getText();
            holder.tvContent.setText(content);
        }
        holder.tvContent.setVisibility(containsContent ? View.VISIBLE : View.INVISIBLE);


        // Called once per bind, after the row is filled.
        if (storyListener != null)
            storyListener.onShowingStory(position);
    }

    /**
     * Binds the other user's card; only the picture and follow button receive the listener, and
     * the follower containers are made non-clickable, so their switch cases are not reached from
     * this card.
     */
    private void getUserView(int position, final OtherProfileViewHolder holder) {
        ItemWrapper item = getItem(position);
        GUIUtils.loadImageToView(activity, holder.ivProfilePicture, item.user.getPhotoTmb(), R.drawable.ic_avatar64_c);

        final User user = item.user;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userListener != null) {
                    switch (view.getId()) {
                        case R.id.ivProfilePicture:
                            userListener.onClickPicture(view, user);
                            break;
                        case R.id.containerFollowers:
                            userListener.onClickUIElement(UserListener.UI_FOLLOWERS_COUNT);
                            break;
                        case R.id.containerFollowing:
                            userListener.onClickUIElement(UserListener.UI_FOLLOWING_COUNT);
                            break;
                        case R.id.btnFollow:
                            // Passes the current friendship state so the listener can decide
                            // between follow and unfollow.
                            userListener.onClickFollowBtn(user.isFriend());
                            break;
                    }
                }
            }
        };

        holder.ivProfilePicture.setOnClickListener(clickListener);
        // The button text is chosen from isFriend, showing unfollow for a friend and follow
        // otherwise.
        holder.btnFollow.setText(user.isFriend() ? R.string.unfollow : R.string.follow);
        holder.btnFollow.setOnClickListener(clickListener);
        holder.tvFollowing.setText("" + user.getFollowingCount());
        holder.tvFollowers.setText("" + user.getFollowersCount());
        holder.containerFollowers.setClickable(false);
        holder.containerFollowing.setClickable(false);
    }

    /**
     * A search or friend cell: a tap anywhere on it opens that user through onClickPicture.
     */
    private void getUserView(int position, final SearchUserViewHolder holder) {
        ItemWrapper item = getItem(position);
        GUIUtils.loadImageToView(activity, holder.ivProfilePicture, item.user.getPhotoTmb(), R.drawable.ic_avatar64_c);

        final User user = item.user;

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userListener != null) {
                    userListener.onClickPicture(view, user);
                }
            }
        });
        holder.tvUsername.setText(user.getUsername());
    }

    /**
     * Requires a logged-in user, who is read again on every bind. Tapping the button of the
     * already selected category does nothing, and previousType is always passed as 0. Button
     * selection is set at the end from currentCategory.
     */
    private void getCurrentUserView(int position, final ProfileViewHolder holder) {
        User user = CorePrefsUtil.getLoggedInUser();
        GUIUtils.loadImageToView(activity, holder.ivProfilePicture, user.getPhotoTmb(), R.drawable.ic_avatar64_c);

        holder.ivProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userListener != null) {
                    userListener.onClickPicture(view, user);
                }
            }
        });

        holder.btnMyStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userListener != null && !holder.btnMyStories.isSelected()) {
                    userListener.onClickCategory(TYPE_MY_STORIES, 0);
                }
            }
        });
        holder.btnUnlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userListener != null && !holder.btnUnlocked.isSelected()) {
                    userListener.onClickCategory(TYPE_UNLOCKED, 0);
                }
            }
        });
        holder.btnLiked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userListener != null && !holder.btnLiked.isSelected()) {
                    userListener.onClickCategory(TYPE_UPVOTED, 0);
                }
            }
        });

        holder.tvFollowing.setText("" + user.getFollowingCount());
        holder.tvFollowers.setText("" + user.getFollowersCount());
        // One listener serves both counters and uses the view id to tell which one was tapped.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userListener != null) {
                    switch (view.getId()) {
                        case R.id.containerFollowers:
                            userListener.onClickUIElement(UserListener.UI_FOLLOWERS_COUNT);
                            break;
                        case R.id.containerFollowing:
                            userListener.onClickUIElement(UserListener.UI_FOLLOWING_COUNT);
                            break;
                    }
                }
            }
        };
        holder.containerFollowers.setOnClickListener(clickListener);
        holder.containerFollowing.setOnClickListener(clickListener);

        holder.btnMyStories.setSelected(currentCategory == TYPE_MY_STORIES);
        holder.btnUnlocked.setSelected(currentCategory == TYPE_UNLOCKED);
        holder.btnLiked.setSelected(currentCategory == TYPE_UPVOTED);
    }

    /**
     * Out-of-range positions are reported as padding rows rather than failing.
     */
    @Override
    public int getItemViewType(int position) {
        ItemWrapper item = getItem(position);
        return item == null ? ITEM_TYPE_PADDING : item.itemType;
    }

    /**
     * Tells the search listener when the search box row scrolls off or is detached; other rows are
     * ignored.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (searchListener != null) {
            if (holder.getItemViewType() == ITEM_TYPE_SEARCH_VIEW) {
                searchListener.onViewDetached();
            }
        }
    }

    /**
     * The id is the row's position, so an id follows the slot rather than the story or user shown
     * in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holder for the no-stories header; its params fill the parent in both directions so the empty
     * state takes the whole list area.
     */
    private static class CreateRandomViewHolder extends RecyclerView.ViewHolder {

        View btnInvite;

        public CreateRandomViewHolder(View view) {
            super(view);

            btnInvite = view.findViewById(R.id.btnCreateStory);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Callbacks for story rows; onShowingStory is called once per bind with the row's position,
     * and canShowDots decides whether the menu icon appears.
     */
    public interface StoryListener {
        void onStoryClicked(Story story);
        void onStoryLongClicked(Story story);
        void onReportStory(Story story);
        void onClickCreateNewStory();

        void onShowingStory(int position);

        boolean canCheckCurrentAuthor();
        boolean canShowTrophy();
        boolean canShowDots();
    }

    /**
     * Callbacks for profile cards and user cells; the UI constants tell onClickUIElement which
     * counter was tapped.
     */
    public interface UserListener {
        int UI_FOLLOWERS_COUNT = 1;
        int UI_FOLLOWING_COUNT = 2;
        void onClickPicture(View view, User user);
        void onClickCategory(int type, int previousType);
        void onClickUIElement(int uiElement);
        void onClickFollowBtn(boolean following);
    }

    /**
     * Callbacks for the search box row: every text change, the clear button and the row's
     * detachment from the window.
     */
    public interface SearchListener {
        void onTextChanged(Editable editable);

        void onClearSearch();

        void onViewDetached();
    }
}
