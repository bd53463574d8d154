/*
 * Drives a RecyclerView list of users that can be ticked for selection, with a padding row at the
 * top and, in some modes, an empty-list row or an invite row. setUsers rebuilds the row list,
 * onCreateViewHolder inflates one layout per row type, and onBindViewHolder hands each row to a
 * binding helper by its type. Ticked users are kept in one map keyed by Facebook id in invite mode
 * and by username otherwise. Each checkbox click updates that map, reports the new count to the
 * Listener and redraws every row. Profile photos come from the shared ProfilePhotoAsyncLoader.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.model.User;
import com.garvolin.core.model.enums.PositionViewHolder;
import com.garvolin.gui.adapter.general.EmptyLineHolder;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Mode flags passed to the constructor. They choose the padding height, whether users appear
     * as Facebook rows, and which User field keys the selection. FLAG_CREATE_WITH_USERNAME and
     * FLAG_CREATE_WITH_FRIENDS have no branch of their own here, so they follow the non-Facebook,
     * non-invite paths.
     */
    public static final int FLAG_CREATE_WITH_FACEBOOK = 1;
    public static final int FLAG_CREATE_WITH_USERNAME = 2;
    public static final int FLAG_INVITE_FACEBOOK_FRIENDS = 3;
    public static final int FLAG_CREATE_WITH_FRIENDS = 4;
    /**
     * Row types stored in ItemWrapper.itemType. None of them is 0, which getItemViewType returns
     * for a position with no row.
     */
    private static final int ITEM_TYPE_FB_USER = 1;
    private static final int ITEM_TYPE_USER = 2;
    private static final int ITEM_TYPE_EMPTY_LIST = 3;
    private static final int ITEM_TYPE_INVITE_FRIENDS = 4;
    private static final int ITEM_TYPE_PADDING = 5;

    /**
     * Public aliases that expose three of the private row types under other names.
     */
    public static final int TYPE_FRIEND_U = ITEM_TYPE_FB_USER;
    public static final int TYPE_HEADER_U = ITEM_TYPE_PADDING;
    public static final int TYPE_ONBOARDING_U = ITEM_TYPE_INVITE_FRIENDS;
    /**
     * Static, so it is shared by every instance; it is set to the current time before each full
     * redraw.
     */
    private static long lastInvalidation;
    private Activity activity;
    private Listener listener;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private List<ItemWrapper> items;
    /**
     * Created only in FLAG_INVITE_FACEBOOK_FRIENDS mode and null in all others.
     */
    private final ImageSpan coinsImageSpan;
    /**
     * Fallback height for padding rows whose padding is -1.
     */
    private final int actionbarHeight;
    /**
     * Two users with the same key fall into one entry, so the selected count can be lower than the
     * number of ticked rows.
     */
    private Map<String, User> usersSelected;
    private int flag;

    public UsersAdapter(Activity activity, Listener listener, ProfilePhotoAsyncLoader profilePhotoAsyncLoader, int flag) {
        this.activity = activity;
        this.listener = listener;
        this.profilePhotoAsyncLoader = profilePhotoAsyncLoader;
        this.flag = flag;

        // Facebook mode uses the plain action bar height and every other mode uses the taller
        // search bar height, with each picked by theme.
        if (flag == FLAG_CREATE_WITH_FACEBOOK) {
            actionbarHeight = (int) activity.getResources().getDimension(PrefsUtil.isNewTheme() ? R.dimen.actionbar_height_t2 : R.dimen.actionbar_height);
        } else {
            actionbarHeight = (int) activity.getResources().getDimension(PrefsUtil.isNewTheme() ? R.dimen.actionbar_search_height_full_t2 : R.dimen.actionbar_search_height_full);
        }

        usersSelected = new HashMap<>();

        coinsImageSpan = flag == FLAG_INVITE_FACEBOOK_FRIENDS ? new ImageSpan(activity, R.drawable.coin_shop) : null;
    }

    /**
     * Reuses the existing list when there is one. The selection map is not cleared, so picks from
     * an earlier list stay counted. For example, three users in username mode give four rows: one
     * padding row followed by three ITEM_TYPE_USER rows.
     */
    public void setUsers(List<User> users, int paddingHeight) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        items.add(ItemWrapper.createPaddingItem(paddingHeight));

        // Covers both a null and an empty list. Only Facebook mode adds an empty-list row; other
        // modes show just the padding row.
        if (users == null || users.size() <= 0) {
            if (flag == FLAG_CREATE_WITH_FACEBOOK) {
                items.add(ItemWrapper.createSimpleItem(ITEM_TYPE_EMPTY_LIST));
            }
        } else {
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                items.add(flag == FLAG_CREATE_WITH_FACEBOOK ? ItemWrapper.createFBUserItem(user) : ItemWrapper.createUserItem(user));
            }
        }
        lastInvalidation = System.currentTimeMillis();
        notifyDataSetChanged();
    }

    /**
     * Inflates with a null parent. Padding rows and empty-list rows share EmptyLineHolder but use
     * different layouts.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case ITEM_TYPE_FB_USER:
                v = activity.getLayoutInflater().inflate(R.layout.view_fb_user_to_select, null);
                vh = new FacebookUserViewHolder(v);
                break;
            case ITEM_TYPE_USER:
                v = activity.getLayoutInflater().inflate(R.layout.view_user_to_select, null);
                vh = new ViewHolder(v);
                break;
            case ITEM_TYPE_EMPTY_LIST:
                v = activity.getLayoutInflater().inflate(R.layout.view_empty_list, null);
                vh = new EmptyLineHolder(v);
                break;
            case ITEM_TYPE_INVITE_FRIENDS:
                v = activity.getLayoutInflater().inflate(R.layout.view_invite_friend, null);
                vh = new InviteFriendsViewHolder(v);
                break;
            case ITEM_TYPE_PADDING:
                v = activity.getLayoutInflater().inflate(R.layout.view_empty_line, null);
                vh = new EmptyLineHolder(v);
                break;
        }
        return vh;
    }

    /**
     * Empty-list rows have no case here, so they show their layout as inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_FB_USER:
                getFacebookUserView(position, (FacebookUserViewHolder) holder);
                break;
            case ITEM_TYPE_USER:
                getUserView(position, (ViewHolder) holder);
                break;
            case ITEM_TYPE_INVITE_FRIENDS:
                getInviteFriendsView(position, (InviteFriendsViewHolder) holder);
                break;
            case ITEM_TYPE_PADDING:
                ItemWrapper item = getItem(position);
                // Any padding of 0 or more is used as given, even 0. Only -1 falls back to
                // actionbarHeight.
                EmptyLineHolder.getEmptyLineView((EmptyLineHolder) holder, item.padding > -1 ? item.padding : actionbarHeight);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (position >= 0 && items != null && position < items.size()) {
            ItemWrapper item = items.get(position);
            type = item.itemType;
        }
        return type;
    }

    /**
     * Returns null instead of throwing for a position outside the list or before setUsers has run.
     */
    public ItemWrapper getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * The id is the position, so ids move whenever setUsers rebuilds the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Only sets up the click that forwards to the listener; the position is not used.
     */
    private void getInviteFriendsView(int position, InviteFriendsViewHolder holder) {
        holder.viewInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickInvite();
                }
            }
        });
    }

    /**
     * Shows the Facebook name above the username and loads the photo. The checkbox state is set
     * only in Facebook and invite modes, each reading the map by that mode's key.
     */
    private void getFacebookUserView(int position, final FacebookUserViewHolder holder) {
        // Records the position in the holder before the holder goes to the loader.
        holder.setPosition(position);
        final User item = getItem(position).user;
        holder.tv.setText(item.getFacebookName());
        holder.tvUsername.setText(item.getUsername());
        profilePhotoAsyncLoader.loadProfilePhoto(holder, position, holder.iv, item);
        if (flag == FLAG_CREATE_WITH_FACEBOOK) {
            holder.checkbox.setSelected(usersSelected.containsKey(item.getUsername()));
        } else if (flag == FLAG_INVITE_FACEBOOK_FRIENDS) {
            holder.checkbox.setSelected(usersSelected.containsKey(item.getFacebookId()));
        }

        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the map again at click time, so the toggle follows the current selection
                // and not the state at bind time.
                boolean selected = usersSelected.containsKey(flag == FLAG_INVITE_FACEBOOK_FRIENDS ? item.getFacebookId() : item.getUsername());
                if (selected) {
                    usersSelected.remove(flag == FLAG_INVITE_FACEBOOK_FRIENDS ? item.getFacebookId() : item.getUsername());
                } else {
                    usersSelected.put(flag == FLAG_INVITE_FACEBOOK_FRIENDS ? item.getFacebookId() : item.getUsername(), item);
                }

                if (listener != null) {
                    listener.onCountUserSelectedChanged(usersSelected.size());
                }

                // notifyDataSetChanged rebinds every row, so all checkbox states are redrawn from
                // the map.
                lastInvalidation = System.currentTimeMillis();
                notifyDataSetChanged();
            }
        });

        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickedUserPicture(item);
                }
            }
        });
    }

    /**
     * Binds a plain user row, showing only the username.
     */
    private void getUserView(int position, final ViewHolder holder) {
        holder.setPosition(position);
        final User item = getItem(position).user;
        holder.tv.setText(item.getUsername());
        // Puts the default avatar in place unless the loader reports this view already shows this
        // user's thumbnail, so a recycled row does not keep another user's photo while it loads.
        if (!profilePhotoAsyncLoader.isShowingCurrentPhoto(holder.iv, item.getPhotoTmb())) {
            holder.iv.setImageResource(R.drawable.ic_avatar64);
        }
        profilePhotoAsyncLoader.loadProfilePhoto(holder, position, holder.iv, item);
        // The key and the selected state are captured at bind time. The full redraw after each
        // click rebinds the row and captures them again.
        final String key = flag == FLAG_INVITE_FACEBOOK_FRIENDS ? item.getFacebookId() : item.getUsername();
        final boolean selected = usersSelected.containsKey(key);

        holder.checkbox.setSelected(selected);
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected) {
                    usersSelected.remove(key);
                } else {
                    usersSelected.put(key, item);
                }

                if (listener != null) {
                    listener.onCountUserSelectedChanged(usersSelected.size());
                }

                lastInvalidation = System.currentTimeMillis();
                notifyDataSetChanged();
            }
        });

        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickedUserPicture(item);
                }
            }
        });
    }

    /**
     * Counts map entries, so users that share a key count once.
     */
    public int getSelectedUsersCount() {
        return usersSelected.size();
    }

    /**
     * Copies the selected users into a new list whose order follows the HashMap, not the rows.
     */
    public ArrayList<User> getSelectedUsers() {
        ArrayList<User> list = new ArrayList<>();
        for (Map.Entry<String, User> entry : usersSelected.entrySet()) {
            list.add(entry.getValue());
        }
        return list;
    }

    /**
     * Replaces the map with every user row. Padding and empty-list rows have no user and are
     * skipped. The listener is not told the new count, so callers can read getSelectedUsersCount.
     */
    public void selectAll() {
        usersSelected = new HashMap<>();
        for (ItemWrapper i : items) {
            if (i.user == null) {
                continue;
            }
            usersSelected.put(flag == FLAG_INVITE_FACEBOOK_FRIENDS ? i.user.getFacebookId() : i.user.getUsername(), i.user);
        }
        lastInvalidation = System.currentTimeMillis();
        notifyDataSetChanged();
    }

    /**
     * Swaps in an empty map and redraws; the listener is not called.
     */
    public void unselectAll() {
        usersSelected = new HashMap<>();
        lastInvalidation = System.currentTimeMillis();
        notifyDataSetChanged();
    }

    /**
     * Callbacks for selection count changes, the invite row and taps on a profile picture.
     */
    public interface Listener {
        void onCountUserSelectedChanged(int users);

        void onClickInvite();

        void onClickedUserPicture(User item);
    }

    /**
     * Holds a Facebook user row's views. getView returns the profile image view for
     * PositionViewHolder.
     */
    private static class FacebookUserViewHolder extends RecyclerView.ViewHolder implements PositionViewHolder {
        TextView tv;
        TextView tvUsername;
        ImageView iv;
        View checkbox;

        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public FacebookUserViewHolder(View view) {
            super(view);
            tv = (TextView) view.findViewById(R.id.tvText);
            tvUsername = (TextView) view.findViewById(R.id.tvUsername);
            iv = (ImageView) view.findViewById(R.id.ivProfilePicture);
            checkbox = view.findViewById(R.id.checkboxUser);
        }

        @Override
        public View getView() {
            return iv;
        }
    }

    /**
     * Holds a plain user row's views, like the Facebook holder but without the username label.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder implements PositionViewHolder {
        TextView tv;
        ImageView iv;
        View checkbox;

        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public ViewHolder(View view) {
            super(view);
            tv = (TextView) view.findViewById(R.id.tvText);
            iv = (ImageView) view.findViewById(R.id.ivProfilePicture);
            checkbox = view.findViewById(R.id.checkboxUser);
        }

        @Override
        public View getView() {
            return iv;
        }
    }

    /**
     * Holds the one clickable view of the invite row.
     */
    private static class InviteFriendsViewHolder extends RecyclerView.ViewHolder {
        View viewInvite;

        public InviteFriendsViewHolder(View view) {
            super(view);
            viewInvite = view.findViewById(R.id.tvInvite);
        }
    }

    /**
     * One list row. user stays null for padding and empty-list rows. padding is read only for
     * padding rows, where -1 means use actionbarHeight.
     */
    private static class ItemWrapper {
        private int itemType;
        private int padding;
        public User user;

        public static ItemWrapper createUserItem(User user) {
            ItemWrapper item = new ItemWrapper();
            item.user = user;
            item.itemType = ITEM_TYPE_USER;
            return item;
        }

        public static ItemWrapper createFBUserItem(User user) {
            ItemWrapper item = new ItemWrapper();
            item.user = user;
            item.itemType = ITEM_TYPE_FB_USER;
            return item;
        }

        /**
         * Uses padding -1, so the row takes actionbarHeight when it is bound.
         */
        public static ItemWrapper createDefaultPaddingItem() {
            ItemWrapper item = new ItemWrapper();
            item.itemType = ITEM_TYPE_PADDING;
            item.padding = -1;
            return item;
        }

        public static ItemWrapper createPaddingItem(int padding) {
            ItemWrapper item = new ItemWrapper();
            item.itemType = ITEM_TYPE_PADDING;
            item.padding = padding;
            return item;
        }

        /**
         * Leaves user null and padding at its default of 0.
         */
        public static ItemWrapper createSimpleItem(int type) {
            ItemWrapper item = new ItemWrapper();
            item.itemType = type;
            return item;
        }
    }
}
