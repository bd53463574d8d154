/*
 * Shows a user's profile (user card, counts and stories) in a grid where every item takes a full
 * row. The user is identified by a User extra or, failing that, by a username extra. reloadScreen
 * either redraws from the saved ProfileContainer or starts FindProfileTask. Follow and unfollow
 * taps run AddFriendTask or RemoveFriendTask, which adjust the container's follower count and
 * redraw through updateProfileContainer. Each task sets doingBackgroundTask in its constructor and
 * clears it in doPostExecute, so reloadScreen starts no second task in between. The current task
 * is kept in task so that onDestroy can cancel it, and each task listens on EventBus for
 * OnBackendErrorEvent to build its error toast.
 */
package com.garvolin.gui.activity.profile;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.model.ProfileContainer;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.ImageZoomHelper;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;

import de.greenrobot.event.EventBus;

public class ProfileActivity extends EventBusActivity {

    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    /**
     * A parcelable User or a plain username may open the screen; when both are given, the User's
     * username is used.
     */
    public static final String EXTRA_USER = "EXTRA_USER";
    public static final String EXTRA_USERNAME = "EXTRA_USERNAME";
    private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";
    private static final String EXTRA_USER_PROFILE = "EXTRA_USER_PROFILE";
    private static final String EXTRA_LAST_UPDATE_MILLIS = "EXTRA_LAST_UPDATE_MILLIS";
    /**
     * Span count; the lookup below gives every item all three spans, so each item fills a row.
     */
    private static final int TOTAL_CELLS_PER_ROW = 3;

    private CoverPhotoAsyncLoader coverPhotoAsyncLoader;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;

    private ProfileContainer profileContainer;
    private String currentUsername;
    /**
     * Set by onDestroy before cancelling, so FindProfileTask.onCancelled does not call finish on a
     * screen that is already going away.
     */
    private boolean destroyingActivity;
    /**
     * True from a task's constructor until its doPostExecute; while it is set, reloadScreen only
     * resets navigatingToOtherScreen.
     */
    private boolean doingBackgroundTask;
    private GeneralAdapter.UserListener userListener;
    private GeneralAdapter.StoryListener storyListener;
    private ImageZoomHelper imageZoomHelper;
    private GeneralAdapter adapter;
    /**
     * Time the last task completed. A value of 0 means none has, and reloadScreen then fetches
     * instead of restoring.
     */
    private long lastUpdateMillis;

    /**
     * The most recently started find, follow or unfollow task; each task sets it to null when
     * done.
     */
    DialogAsynTask<Void, Void, ?> task;
    private User currentUser;
    
    /**
     * Time of the last accepted story click, used for the 500 ms debounce.
     */
    private long lastClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_t2);
        coverPhotoAsyncLoader = new CoverPhotoAsyncLoader();
        profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
        currentUser = getIntent().getParcelableExtra(EXTRA_USER);
        if (currentUser != null) {
            currentUsername = currentUser.getUsername();
        } else {
            currentUsername = getIntent().getStringExtra(EXTRA_USERNAME);
        }
        
        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        
        setActionBarElementVisibility(
            ACTIONBAR_T2_BACK,
            View.VISIBLE);
        setActionBarText(
            ACTIONBAR_T2_TITLE, 
            currentUsername);

        imageZoomHelper = new ImageZoomHelper(this, R.id.ivExpandedImage, R.id.containerActivity);
        RecyclerView gridProfile = (RecyclerView) findViewById(R.id.gridProfile);
        userListener = new GeneralAdapter.UserListener() {

            @Override
            public void onClickPicture(View v, User user) {
                // Only users with a photo can be zoomed; taps on a user without a photo do
                // nothing.
                if (user.getPhoto() != null)
                    imageZoomHelper.onClickPicture(ProfileActivity.this, v, user.getPhoto());
            }

            @Override
            public void onClickFollowBtn(boolean following) {
                // following is the current state: true starts an unfollow, false starts a follow.
                followUnfollow(following);
            }

            @Override
            public void onClickUIElement(int id) {
                // The followers count opens the followers list, anything else the following list
                NavigationUtil.toFollowingFollowers(ProfileActivity.this, id == GeneralAdapter.UserListener.UI_FOLLOWERS_COUNT);
                navigatingToOtherScreen = true;
            }
            
            @Override
            public void onClickCategory(int category, int previousType) {
            }
        };
        
        storyListener = new GeneralAdapter.StoryListener() {

            @Override
            public void onStoryClicked(Story story) {
                long time = System.currentTimeMillis();
                // Ignore repeated clicks within half a second
                if (time - lastClick <= 500) return;
                // Example: clicks at 1000 ms and 1400 ms; the second is dropped since 400 <= 500.
                // lastClick stays 1000, so a click at 1600 goes through.
                lastClick = time;
                // Published stories open for reading; unpublished ones reopen in the composer.
                if (story.isPublished()) { 
                    NavigationUtil.toPublishedStory(ProfileActivity.this, story);
                } else {
                    NavigationUtil.toComposeStoryForExistingStory(ProfileActivity.this, story);
                }
                navigatingToOtherScreen = true;
            }

            @Override
            public void onStoryLongClicked(Story story) {
            }

            @Override
            public boolean canCheckCurrentAuthor() {
                return false;
            }

            @Override
            public void onClickCreateNewStory() {
            }

            @Override
            public void onReportStory(Story story) {
                showReportAbuseDialog(story, null);
            }

            @Override
            public void onShowingStory(int position) {
            }

            @Override
            public boolean canShowTrophy() {
                return false;
            }

            @Override
            public boolean canShowDots() {
                return true;
            }
            
        };
        GridLayoutManager layoutManager = new GridLayoutManager(this, TOTAL_CELLS_PER_ROW);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // Every view type falls to default, so the grid behaves as a single column.
                switch (viewType) {
                    default:
                        return TOTAL_CELLS_PER_ROW;
                }
            }
        });
        gridProfile.setLayoutManager(layoutManager);
        adapter = new GeneralAdapter(this);
        gridProfile.setAdapter(adapter);
    }
    
    /**
     * Starting either task replaces the task field, and its constructor sets doingBackgroundTask.
     */
    private void followUnfollow(boolean following) {
        if (following) {
            task = new RemoveFriendTask();
            task.execute();
        } else {
            task = new AddFriendTask();
            task.execute();
        }
    }
    
    @Override
    public int getNavigationBarColorResource() {
        // The navigation bar colour follows the theme preference.
        return (PrefsUtil.isNewTheme() ? 
            R.color.t2_navigationBar : 
                R.color.blue_light);
    }

    /**
     * A push notification reruns reloadScreen on the main thread. This refetches only when
     * restoring is not allowed or nothing has loaded yet, and does nothing while a task runs.
     */
    public void onEventMainThread(OnPushNotificationReceivedEvent event) {
        reloadScreen();
    }

    @Override
    protected void reloadScreen() {
        // Skipping here while a task runs avoids a second request at the same time.
        if (!doingBackgroundTask) {
            // Example: after one completed task lastUpdateMillis is nonzero, so if restoring is
            // allowed the cached container is redrawn with no network call.
            if (canRestore() && lastUpdateMillis > 0) {
                updateProfileContainer();
            } else {
                task = new FindProfileTask();
                task.execute();
            }
        }
        navigatingToOtherScreen = false;
    }

    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
        profileContainer = savedInstanceState.getParcelable(EXTRA_USER_PROFILE);
        currentUser = savedInstanceState.getParcelable(EXTRA_USER);
        currentUsername = savedInstanceState.getString(EXTRA_USERNAME);
        lastUpdateMillis = savedInstanceState.getLong(EXTRA_LAST_UPDATE_MILLIS);
        navigatingToOtherScreen = savedInstanceState.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);
        // Returns false when the saved state shows the user had left for another screen; the
        // fields are filled in either way.
        return !navigatingToOtherScreen;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Null fields are left out of the bundle, so restoring them yields null.
        if (profileContainer != null) {
            bundle.putParcelable(EXTRA_USER_PROFILE, profileContainer);
        }
        if (currentUser != null) {
            bundle.putParcelable(EXTRA_USER, currentUser);
        }
        if (currentUsername != null) {
            bundle.putString(EXTRA_USERNAME, currentUsername);
        }
        bundle.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);
        bundle.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);
        int versionSdk = Build.VERSION.SDK_INT;
        super.onSaveInstanceState(bundle);
    }

    private void updateProfileContainer() {
        if (profileContainer != null) {
            // Copies the container's counts, which the follow tasks change, onto its User before
            // the adapter gets that User.
            profileContainer.getUser().setFollowersCount(profileContainer.getFollowersCount());
            profileContainer.getUser().setFollowingCount(profileContainer.getFollowingCount());
            adapter.setOtherUserStories(profileContainer.getUser(), profileContainer.getCurrentStories(), profileContainer.getPublishedStories());
        }
    }

    @Override
    protected void onDestroy() {
        // destroyingActivity must be set before cancelTask, so that a cancelled FindProfileTask
        // does not call finish.
        if (task != null) {
            destroyingActivity = true;
            task.cancelTask(true);
        }
        userListener = null;
        storyListener = null;
        imageZoomHelper = null;
        // The loaders are destroyed and then nulled, so nothing may touch them after this method.
        coverPhotoAsyncLoader.destroy();
        coverPhotoAsyncLoader = null;
        profilePhotoAsyncLoader.destroy();
        profilePhotoAsyncLoader = null;
        task = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        coverPhotoAsyncLoader.onStart(this);
        profilePhotoAsyncLoader.onStart(this);
        // Listeners and loaders go to the adapter only while the screen is started; onStop
        // detaches them.
        adapter.setListener(this, storyListener, userListener, coverPhotoAsyncLoader, profilePhotoAsyncLoader);
        super.onStart();
    }

    @Override
    protected void onStop() {
        coverPhotoAsyncLoader.onStop();
        profilePhotoAsyncLoader.onStop();
        adapter.unsetListener();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open dialog, then the zoom helper, then NavigationUtil. The
        // activity closes only when both helpers return false.
        if (questionDialog != null) {
            questionDialog.closeDialog();
        } else if (!imageZoomHelper.onBackPressed() && !NavigationUtil.onNavigateBack(this)) {
            super.onBackPressed();
        }
    }

    /**
     * Loads the profile for currentUsername. A cancel finishes the activity unless the cancel came
     * from onDestroy.
     */
    private class FindProfileTask extends DialogAsynTask<Void, Void, ProfileContainer> {

        private OnBackendErrorEvent onBackendErrorEvent;

        public FindProfileTask() {
            super(ProfileActivity.this);
            EventBus.getDefault().register(this);
            doingBackgroundTask = true;
        }

        @Override
        protected ProfileContainer doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            // isCancelled is checked after token validation, so a task cancelled in the meantime
            // skips the profile request.
            return !isCancelled() ? BackendManager.findUserProfile(currentUsername) : null;
        }
        
        @Override
        protected boolean isCancelable() {
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EventBus.getDefault().unregister(this);
            if (!destroyingActivity) {
                finish();
            }
        }

        @Override
        protected void doPostExecute(ProfileContainer profile) {
            // The container is replaced even by null, so a failed lookup clears any earlier
            // profile, and updateProfileContainer then does nothing.
            profileContainer = profile;
            doingBackgroundTask = false;
            EventBus.getDefault().unregister(this);
            if (profile != null) {
                updateProfileContainer();
            } else {

                // Error text priority: the server error response's message, then the event's plain
                // message, then the default string.
                String errorMessage = getString(R.string.find_my_story_error);
                if (onBackendErrorEvent != null) {
                    if (onBackendErrorEvent.errorResponse != null) {
                        errorMessage = onBackendErrorEvent.errorResponse.getMessage();
                    } else if (onBackendErrorEvent.errorMessage != null) {
                        errorMessage = onBackendErrorEvent.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(ProfileActivity.this, errorMessage, Toast.LENGTH_LONG);

            }
            // The time is stamped on failure too, so a later restorable reloadScreen redraws from
            // the container rather than fetching.
            lastUpdateMillis = System.currentTimeMillis();
            task = null;
        }

        /**
         * Records a backend error raised during the request; the latest event wins.
         */
        public void onEvent(OnBackendErrorEvent event) {
            onBackendErrorEvent = event;
        }

    }

    /**
     * Unfollows currentUsername. On success it marks the user as not a friend and lowers the
     * follower count by one, e.g. 10 followers become 9.
     */
    private class RemoveFriendTask extends DialogAsynTask<Void, Void, Boolean> {

        private OnBackendErrorEvent onBackendErrorEvent;

        public RemoveFriendTask() {
            super(ProfileActivity.this);
            EventBus.getDefault().register(this);
            doingBackgroundTask = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            return !isCancelled() ? 
                BackendManager.removeFriend(currentUsername) : false;
        }
        
        @Override
        protected boolean isCancelable() {
            return false;
        }

        @Override
        protected void doPostExecute(Boolean isUserUnfollowed) {
            // Reads profileContainer, so this task expects a profile to have been loaded.
            User user = profileContainer.getUser();
            if (isUserUnfollowed) {
                user.setFriend(false);

                profileContainer.setFollowersCount(profileContainer.getFollowersCount() - 1);
                profileContainer.setUser(user);
                updateProfileContainer();
            }
            doingBackgroundTask = false;
            EventBus.getDefault().unregister(this);
            if (isUserUnfollowed != null && isUserUnfollowed) {
                ToastUtil.makeToastAndShow(ProfileActivity.this, R.string.friend_removed, Toast.LENGTH_LONG);
            } else {
                // The default error names the user through the string's format argument.
                String errorMessage = getString(R.string.remove_friend_error, user.getUsername());
                if (onBackendErrorEvent != null) {
                    if (onBackendErrorEvent.errorResponse != null) {
                        errorMessage = onBackendErrorEvent.errorResponse.getMessage();
                    } else if (onBackendErrorEvent.errorMessage != null) {
                        errorMessage = onBackendErrorEvent.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(ProfileActivity.this, errorMessage, Toast.LENGTH_LONG);

            }
            // Timestamped on success or failure, like FindProfileTask.
            lastUpdateMillis = System.currentTimeMillis();
            task = null;
        }

        public void onEvent(OnBackendErrorEvent event) {
            onBackendErrorEvent = event;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EventBus.getDefault().unregister(this);
        }

    }

    /**
     * Follows currentUsername. A non-null returned User means success, which marks the user as a
     * friend and raises the follower count, e.g. 10 becomes 11.
     */
    private class AddFriendTask extends DialogAsynTask<Void, Void, User> {

        private OnBackendErrorEvent onBackendErrorEvent;

        public AddFriendTask() {
            super(ProfileActivity.this);
            EventBus.getDefault().register(this);
            doingBackgroundTask = true;
        }

        @Override
        protected User doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            return !isCancelled() ? 
                BackendManager.addFriend(currentUsername) : null;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }

        @Override
        protected void doPostExecute(User followedUser) {
            // Reads profileContainer, so a profile must already be loaded before a follow tap.
            User user = profileContainer.getUser();
            if (followedUser != null) {
                user.setFriend(true);
                profileContainer.setFollowersCount(profileContainer.getFollowersCount() + 1);
                profileContainer.setUser(user);
                updateProfileContainer();
            }
            doingBackgroundTask = false;
            EventBus.getDefault().unregister(this);
            if (followedUser != null) {
                ToastUtil.makeToastAndShow(ProfileActivity.this, R.string.friend_added, Toast.LENGTH_LONG);
            } else {
                // Same error text priority as the other tasks, starting from a default that names
                // the user.
                String errorMessage = getString(R.string.add_friend_error, user.getUsername());
                if (onBackendErrorEvent != null) {
                    if (onBackendErrorEvent.errorResponse != null) {
                        errorMessage = onBackendErrorEvent.errorResponse.getMessage();
                    } else if (onBackendErrorEvent.errorMessage != null) {
                        errorMessage = onBackendErrorEvent.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(ProfileActivity.this, errorMessage, Toast.LENGTH_LONG);
            }
            lastUpdateMillis = System.currentTimeMillis();
            task = null;
        }

        public void onEvent(OnBackendErrorEvent event) {
            onBackendErrorEvent = event;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EventBus.getDefault().unregister(this);
        }

    }
}
