/*
 * Shows either a followers list or a friends list from BackendManager in a grid, chosen by the
 * boolean EXTRA_GET_FOLLOWERS extra, which also picks the title and the analytics screen name.
 * onCreate builds a 12-span grid and its adapter. onStart and onStop attach and detach the click
 * listener and the photo loader. reloadScreen shows a restored list and starts InitializationTask
 * until a fetch has finished. The task fetches the list off the main thread and hands it to the
 * adapter. It keeps the list and a timestamp so that onSaveInstanceState can store both.
 */
package com.garvolin.gui.activity.profile;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.User;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FollowingFollowersActivity extends EventBusActivity {

    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    /**
     * Boolean intent extra: true lists followers, while false or absent lists friends.
     */
    public static final String EXTRA_GET_FOLLOWERS = "EXTRA_GET_FOLLOWERS";

    private static final String EXTRA_LIST = "EXTRA_LIST";
    private static final String EXTRA_LAST_UPDATE_MILLIS = "EXTRA_LAST_UPDATE_MILLIS";
    private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";
    /**
     * Grid span count; 12 divides by 3, so search-user cells can each take a third of a row.
     */
    private static final int TOTAL_CELLS_PER_ROW = 12;

    private RecyclerView gridUsers;
    /**
     * Set once a fetch finishes. It is not saved in the bundle, so a recreated activity fetches
     * again.
     */
    private boolean initialized;
    /**
     * The running fetch, kept so onDestroy can cancel it; doPostExecute sets it back to null.
     */
    private InitializationTask task;

    private List<User> listUsers;
    /**
     * Time of the last completed fetch. A value of 0 means no list yet, and reloadScreen then
     * pushes nothing restored to the adapter.
     */
    private long lastUpdateMillis;
    private boolean followers;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private GeneralAdapter.UserListener userListener;
    private GeneralAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers_following);
        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        
        followers = getIntent().getBooleanExtra(EXTRA_GET_FOLLOWERS, false);
        setActionBarText(
            ACTIONBAR_T2_TITLE,
            getString(followers ? R.string.followers : R.string.following));
        setActionBarElementVisibility(
            ACTIONBAR_T2_INFO1,
            View.INVISIBLE);
        
        profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
        gridUsers = (RecyclerView) findViewById(R.id.gridElements);
        // Only picture taps act: they open that user's profile and set navigatingToOtherScreen,
        // which reloadScreen resets to false.
        userListener = new GeneralAdapter.UserListener() {
            
            @Override
            public void onClickPicture(View v, User user) {
                NavigationUtil.toUserProfile(FollowingFollowersActivity.this, user);
                navigatingToOtherScreen = true;
            }
            
            @Override
            public void onClickFollowBtn(boolean following) {}
            
            @Override
            public void onClickCategory(int category, int previousType) {}
            
            @Override
            public void onClickUIElement(int id) {}


        };
        GridLayoutManager layoutManager = new GridLayoutManager(this, TOTAL_CELLS_PER_ROW);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // Searched user cells are laid out three per row
                if (viewType != GeneralAdapter.ITEM_TYPE_SEARCH_USER) {
                    return TOTAL_CELLS_PER_ROW;
                } else {
                    // Example: 12 / 3 = 4 spans each, so three search cells fill one row; every
                    // other view type spans all 12.
                    return TOTAL_CELLS_PER_ROW / 3;
                }
                
            }
        });
        gridUsers.setLayoutManager(layoutManager);
        adapter = new GeneralAdapter(this);
        gridUsers.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        // The loader is started and handed to the adapter before super.onStart; onStop undoes
        // both, so the adapter holds no listener while the screen is stopped.
        profilePhotoAsyncLoader.onStart(this);
        adapter.setListener(this, null, userListener, null, profilePhotoAsyncLoader);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName(followers ? "Followers Screen" : "Following Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        profilePhotoAsyncLoader.onStop();
        adapter.unsetListener();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished fetch before the photo loader is destroyed.
        if (task != null) {
            task.cancelTask(true);
        }
        profilePhotoAsyncLoader.destroy();
        super.onDestroy();
    }

    @Override
    protected void reloadScreen() {
        // The restored list is shown only when the base class allows restoring and a fetch had
        // completed before the state was saved.
        if (canRestore() && lastUpdateMillis > 0) {
            adapter.setFriendUsers(listUsers, followers);
        }
        // Because initialized is not saved, a recreated activity shows the restored list and still
        // refetches.
        if (!initialized) {
            task = new InitializationTask();
            task.execute();
        }
        navigatingToOtherScreen = false;
    }

    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
        // Always reports success; the list is null if nothing had been fetched before saving.
        listUsers = savedInstanceState.getParcelableArrayList(EXTRA_LIST);
        lastUpdateMillis = savedInstanceState.getLong(EXTRA_LAST_UPDATE_MILLIS);
        navigatingToOtherScreen = savedInstanceState.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelableArrayList(EXTRA_LIST, (ArrayList<? extends Parcelable>) listUsers);
        bundle.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);
        bundle.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        // An open question dialog is closed first; back leaves the screen only when no dialog is
        // shown.
        if (questionDialog != null) {
            questionDialog.closeDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Registers with EventBus on construction and records any backend error event until it
     * unregisters, either in doPostExecute or in onCancelled.
     */
    private class InitializationTask extends DialogAsynTask<Void, Void, List<User>> {

        OnBackendErrorEvent errorResponse;

        public InitializationTask() {
            super(FollowingFollowersActivity.this);
            EventBus.getDefault().register(this);
        }

        @Override
        protected List<User> doInBackground(Void... params) {
            // The token is checked before the request. The followers flag picks the followers list
            // or the friends list.
            BackendManager.checkTokenValidationIfNecessary();
            return followers ? BackendManager.getFollowers() : BackendManager.getFriends();
        }

        @Override
        protected void doPostExecute(List<User> result) {
            EventBus.getDefault().unregister(this);
            // Setting initialized stops later reloadScreen calls from refetching. The timestamp
            // lets the list be restored after recreation.
            initialized = true;
            listUsers = result;
            lastUpdateMillis = System.currentTimeMillis();
            adapter.setFriendUsers(result, followers);
            task = null;
        }

        public void onEvent(OnBackendErrorEvent event) {
            errorResponse = event;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EventBus.getDefault().unregister(this);
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }
}
