/*
 * Shows the logged-in user's stories in a single-column list and lets the user switch to unlocked
 * or upvoted stories, fetching each set from the backend on a background task. reloadScreen
 * chooses between a fresh fetch and reusing the lists held in fields, by comparing the last fetch
 * time with the time of recent story-related push notifications. Fetched or restored lists reach
 * the adapter through updateUserStories, which picks the adapter setter from currentCategory. The
 * lists, category, fetch time and navigation flag are kept in the instance state bundle across
 * recreation. Each fetch or delete task registers on EventBus to capture a backend error for its
 * toast, and unregisters when it finishes or is cancelled.
 */
package com.garvolin.gui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.App;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.gui.widgets.ExtendedRecyclerView;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.ImageZoomHelper;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SelectableElementHelper;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IQuestionDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyStoriesActivity extends EventBusActivity {

    /**
     * Span count of the grid; getSpanSize gives every item all 12 spans, so the grid shows exactly
     * one item per row.
     */
    private static final int TOTAL_CELLS_PER_ROW = 12;

    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate and
     * restoreStateIfPossible.
     */
    private static final String EXTRA_USER_STORIES_CURRENT = "EXTRA_USER_STORIES_CURRENT";
    private static final String EXTRA_USER_STORIES_PUBLISHED = "EXTRA_USER_STORIES_PUBLISHED";
    private static final String EXTRA_OTHER_STORIES = "EXTRA_OTHER_STORIES";
    private static final String EXTRA_LAST_UPDATE_MILLIS = "EXTRA_LAST_UPDATE_MILLIS";
    private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";
    private static final String EXTRA_CURRENT_CATEGORY = "EXTRA_CURRENT_CATEGORY";

    private ExtendedRecyclerView gridStories;

    /**
     * The running fetch or delete task; each task clears it in doPostExecute, and onDestroy
     * cancels whatever is still referenced here.
     */
    DialogAsynTask<Void, Void, ?> task;

    /**
     * Open delete confirmation dialog, or null; while non-null a long click opens no second dialog
     * and back closes this one.
     */
    private IQuestionDialog customDialog;
    private ScrollView customDialogContainer;

    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private CoverPhotoAsyncLoader coverPhotoAsyncLoader;

    /**
     * Wall-clock time of the last completed fetch, successful or not; 0 means no fetch yet, which
     * makes reloadScreen fetch.
     */
    private long lastUpdateMillis;

    /**
     * Selected list: GeneralAdapter.TYPE_MY_STORIES (0 is treated the same), TYPE_UNLOCKED or
     * TYPE_UPVOTED; it chooses both the fetch task and the adapter setter.
     */
    private int currentCategory;

    /**
     * first holds in-progress stories, with those on the logged-in user's turn placed first;
     * second holds the published stories from the backend.
     */
    private Pair<List<Story>, List<Story>> userStories;
    private List<Story> otherStories;

    /**
     * True from a fetch task's constructor until its doPostExecute; reloadScreen starts nothing
     * while it is set.
     */
    private boolean findingStories;

    private ImageZoomHelper imageZoomHelper;

    private GeneralAdapter.UserListener userListener;
    private GeneralAdapter.StoryListener storyListener;

    private GeneralAdapter adapter;

    /**
     * Time of the last accepted story click, used for the 500 ms click debounce.
     */
    private long lastClick;

    /**
     * Set in onDestroy before cancelling the task so that the fetch tasks' onCancelled does not
     * call finish on an activity already being destroyed.
     */
    private boolean destroyingActivity;

    @Override
    public int getNavigationBarColorResource() {
        return PrefsUtil.isNewTheme() ? R.color.t2_navigationBar : R.color.blue_light;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_stories_t2);

        checkActionBarT2(R.layout.toolbar_t2_top_simple, R.layout.toolbar_t2_bottom);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.GONE);
        setCurrentActionbarComponent(ACTIONBAR_T2_USER_PROFILE);
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.VISIBLE);
        // Requires a logged-in user, since the title is read from it without a null check.
        setActionBarText(ACTIONBAR_T2_TITLE, CorePrefsUtil.getLoggedInUser().getUsername());

        // The refresh is posted with runOnUiThread so the adapter is touched on the main thread
        // once the genre list has loaded.
        SelectableElementHelper.loadLists(new SelectableElementHelper.Listener() {
            @Override
            public void onLoadCompleted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, SelectableElementHelper.LIST_GENRES);

        // Keeps the chosen category across recreation; on a first launch, or when the key is
        // absent, My Stories is shown.
        currentCategory = savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CURRENT_CATEGORY)
                ? savedInstanceState.getInt(EXTRA_CURRENT_CATEGORY, GeneralAdapter.TYPE_MY_STORIES) : GeneralAdapter.TYPE_MY_STORIES;

        coverPhotoAsyncLoader = new CoverPhotoAsyncLoader();
        profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
        // The helper enlarges a tapped profile photo into ivExpandedImage; onBackPressed gives it
        // the chance to close that view before leaving.
        imageZoomHelper = new ImageZoomHelper(this, R.id.ivExpandedImage, R.id.containerActivity);

        gridStories = (ExtendedRecyclerView) findViewById(R.id.gridStories);
        userListener = new GeneralAdapter.UserListener() {
            @Override
            public void onClickPicture(View view, User user) {
                if (user.getPhoto() != null) {
                    imageZoomHelper.onClickPicture(MyStoriesActivity.this, view, user.getPhoto());
                }
            }

            @Override
            public void onClickFollowBtn(boolean following) {
                // Does nothing
            }

            @Override
            public void onClickCategory(int category, int previousType) {
                // A category change always fetches anew instead of reusing otherStories, because
                // unlocked and upvoted results share that one field.
                currentCategory = category;
                findStories();
            }

            @Override
            public void onClickUIElement(int type) {
                // The boolean is true when the followers count was tapped and false for any other
                // element.
                NavigationUtil.toFollowingFollowers(MyStoriesActivity.this, type == GeneralAdapter.UserListener.UI_FOLLOWERS_COUNT);
                // Marks that the user left for another screen: onSaveInstanceState stores it,
                // restoreStateIfPossible returns false when it is set, and reloadScreen clears it.
                navigatingToOtherScreen = true;
            }
        };

        storyListener = new GeneralAdapter.StoryListener() {
            @Override
            public boolean canCheckCurrentAuthor() {
                return true;
            }

            @Override
            public boolean canShowDots() {
                return false;
            }

            @Override
            public boolean canShowTrophy() {
                return true;
            }

            @Override
            public void onShowingStory(int position) {
                // Does nothing
            }

            @Override
            public void onStoryClicked(Story story) {
                // Debounce: with an accepted click at 1000 ms, a click at 1300 ms is ignored (300
                // is not over 500), and one at 1600 ms opens the story (600 > 500) because
                // lastClick moves only on accepted clicks.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClick > 500) {
                    lastClick = currentTime;
                    NavigationUtil.toComposeStoryForExistingStory(MyStoriesActivity.this, story);
                    navigatingToOtherScreen = true;
                }
            }

            @Override
            public void onStoryLongClicked(final Story story) {
                // Deletion is offered only for published stories, only in the My Stories category,
                // and only when no dialog is already open.
                if (story.isPublished() && currentCategory == GeneralAdapter.TYPE_MY_STORIES
                        && customDialog == null) {
                    customDialog = CustomDialogsFactory.showQuestionDialog(MyStoriesActivity.this, customDialogContainer,
                            R.string.delete_story, new ICustomDialog.Listener() {

                                @Override
                                public boolean onClickPositiveButton() {
                                    // Deletion runs on DeleteStoryTask, which blocks the UI behind
                                    // its dialog and cannot be cancelled.
                                    task = new DeleteStoryTask(MyStoriesActivity.this, story);
                                    task.execute();
                                    return true;
                                }

                                @Override
                                public void onCloseDialog() {
                                    // Clearing the field on close lets the next long click open a
                                    // new dialog and stops back from trying to close this one.
                                    customDialog = null;
                                }
                            });
                }
            }

            @Override
            public void onClickCreateNewStory() {
                // Does nothing
            }

            @Override
            public void onReportStory(Story story) {
                // Does nothing
            }
        };

        customDialogContainer = (ScrollView) findViewById(R.id.dialogContainer);
        // The grid manager is used as a list: with every span size equal to the span count, each
        // row holds a single item.
        GridLayoutManager layoutManager = new GridLayoutManager(this, TOTAL_CELLS_PER_ROW);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                adapter.getItemViewType(position);
                // One cell per row
                return TOTAL_CELLS_PER_ROW;
            }
        });
        gridStories.setLayoutManager(layoutManager);
        // The adapter gets its listeners and photo loaders in onStart, not here, and loses them
        // again in onStop.
        adapter = new GeneralAdapter(this);
        gridStories.setAdapter(adapter);
    }

    @Override
    protected boolean onClickActionbarComponent(int elementCode) {
        // Only ICON1, which opens settings, is handled here; any other element code is passed to
        // the superclass, whose answer is returned.
        boolean isHandled = true;
        if (elementCode == ACTIONBAR_T2_ICON1) {
            navigatingToOtherScreen = true;
            NavigationUtil.toSettings(this);
        } else {
            isHandled = false;
        }

        if (!isHandled) {
            isHandled = super.onClickActionbarComponent(elementCode);
        }
        return isHandled;
    }

    public void onEventMainThread(final OnPushNotificationReceivedEvent event) {
        // Every push notification triggers reloadScreen; the turn-related types below also call
        // checkMyStories.
        reloadScreen();

        if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED_INFO
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_MISSED_TURN
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE) {
            checkMyStories();
        }
    }

    @Override
    protected void reloadScreen() {
        if (!findingStories) {
            // Fetch now if nothing was fetched yet or one of these notification types arrived
            // after the last fetch; for example, a last fetch at 10000 ms and a notification time
            // of 12000 ms force a fetch, while a notification time of 9000 ms does not.
            boolean updateStoriesNow = lastUpdateMillis == 0 || lastUpdateMillis <
                    NotificationChannelsHelper.getLastNotificationTime(
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_AUTHOR_LEFT,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_AUTHORS_LEFT,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_INVITATION_REJECTED,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_STORY_LEFT_AND_PUBLISHED,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED_INFO,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_JOINED,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_MISSED_TURN,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_POST,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_POST_REMINDER,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_PUBLISH,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_SKIPPER,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_STORY_DELETED,
                            NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE);
            // Without restorable state the lists must be fetched; otherwise the held lists are
            // shown again with no backend call.
            if (!canRestore() || updateStoriesNow) {
                findStories();
            } else {
                updateUserStories();
            }
        }
        // Cleared whether or not a fetch started, since the screen is visible again.
        navigatingToOtherScreen = false;
    }

    private void findStories() {
        // Category 0 is what getInt returns when the key is missing, so it falls back to My
        // Stories.
        if (currentCategory == GeneralAdapter.TYPE_MY_STORIES || currentCategory == 0) {
            task = new FindUserStoriesTask();
            task.execute();
        } else {
            task = new FindStoriesTask();
            task.execute();
        }
    }

    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
        // Lists not saved come back as null, and missing long and int keys come back as 0, so
        // lastUpdateMillis 0 forces a fetch and category 0 means My Stories.
        ArrayList<Story> userCurrent = savedInstanceState.getParcelableArrayList(EXTRA_USER_STORIES_CURRENT);
        ArrayList<Story> userPublished = savedInstanceState.getParcelableArrayList(EXTRA_USER_STORIES_PUBLISHED);
        otherStories = savedInstanceState.getParcelableArrayList(EXTRA_OTHER_STORIES);
        lastUpdateMillis = savedInstanceState.getLong(EXTRA_LAST_UPDATE_MILLIS);
        currentCategory = savedInstanceState.getInt(EXTRA_CURRENT_CATEGORY);

        // The pair is rebuilt when either list was saved, so one of its sides may be null when it
        // reaches updateUserStories.
        if (userCurrent != null || userPublished != null) {
            userStories = new Pair<List<Story>, List<Story>>(userCurrent, userPublished);
        }

        if (gridStories != null) {
            gridStories.onRestoreInternalState(savedInstanceState);
        }

        navigatingToOtherScreen = savedInstanceState.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);
        // Reports the state as not restorable when it was saved while the user had moved on to
        // another screen.
        return !navigatingToOtherScreen;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (userStories != null) {
            // The casts need ArrayList instances; the first list is built as an ArrayList by
            // FindUserStoriesTask, the second is whatever BackendManager.findMyStories returned.
            ArrayList<Story> current = (ArrayList<Story>) userStories.first;
            ArrayList<Story> published = (ArrayList<Story>) userStories.second;
            outState.putParcelableArrayList(EXTRA_USER_STORIES_CURRENT, current);
            outState.putParcelableArrayList(EXTRA_USER_STORIES_PUBLISHED, published);
        }
        if (otherStories != null) {
            ArrayList<Story> others = (ArrayList<Story>) otherStories;
            outState.putParcelableArrayList(EXTRA_OTHER_STORIES, others);
        }
        outState.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);
        outState.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);
        outState.putInt(EXTRA_CURRENT_CATEGORY, currentCategory);

        // The grid saves its own internal state in the same bundle, read back in
        // restoreStateIfPossible.
        if (gridStories != null) {
            gridStories.onSaveInternalState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    private void updateUserStories() {
        // Pushes the held lists into the adapter for the current category; a null userStories, or
        // any other category value, leaves the adapter unchanged.
        if (currentCategory == GeneralAdapter.TYPE_MY_STORIES || currentCategory == 0) {
            if (userStories != null) {
                adapter.setUserStories(userStories.first, userStories.second);
            }
        } else if (currentCategory == GeneralAdapter.TYPE_UNLOCKED) {
            adapter.setUnlockedStories(otherStories);
        } else if (currentCategory == GeneralAdapter.TYPE_UPVOTED) {
            adapter.setUpvotedStories(otherStories);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order: an open dialog, then an enlarged image, then anything
        // NavigationUtil handles, and only then the activity itself.
        if (customDialog != null) {
            customDialog.closeDialog();
        } else if (!imageZoomHelper.onBackPressed()) {
            if (!NavigationUtil.onNavigateBack(this)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // destroyingActivity must be set before cancelTask so that the fetch tasks' onCancelled
        // sees it and skips finish.
        if (task != null) {
            destroyingActivity = true;
            task.cancelTask(true);
        }
        // The loaders are released and nulled here, so they exist only between onCreate and
        // onDestroy.
        coverPhotoAsyncLoader.destroy();
        coverPhotoAsyncLoader = null;
        profilePhotoAsyncLoader.destroy();
        profilePhotoAsyncLoader = null;
        imageZoomHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Loaders start and the adapter gets its listeners while the screen is visible; onStop
        // undoes both in the same order.
        coverPhotoAsyncLoader.onStart(this);
        profilePhotoAsyncLoader.onStart(this);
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
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after super.onResume.
        checkMyStories();
    }

    /**
     * Fetches the user's stories on a background thread, puts stories on the user's turn first,
     * and stores them in userStories.
     */
    private class FindUserStoriesTask extends DialogAsynTask<Void, Void, Pair<List<Story>, List<Story>>> {

        private OnBackendErrorEvent errorResponse;

        public FindUserStoriesTask() {
            super(MyStoriesActivity.this);
            // Registering here captures any backend error event posted while the task lives; if
            // several arrive, the last one is kept for the toast.
            EventBus.getDefault().register(this);
            findingStories = true;
        }

        @Override
        protected Pair<List<Story>, List<Story>> doInBackground(Void... params) {
            // Cancellation is checked after the token check and again after the backend call, so a
            // cancelled task returns null without using partial results.
            BackendManager.checkTokenValidationIfNecessary();
            Pair<List<Story>, List<Story>> toReturn = null;
            if (!isCancelled()) {
                List<Story> currentStories = new ArrayList<Story>();
                List<Story> otherStories = new ArrayList<Story>();

                Pair<List<Story>, List<Story>> stories = BackendManager.findMyStories();
                if (!isCancelled() && stories != null) {
                    // Stories waiting for the current user come first
                    for (Story story : stories.first) {
                        boolean waitingForUserToClose = story.getUsernameOnTurn() != null
                                && story.getUsernameOnTurn().equals(CorePrefsUtil.getLoggedInUser().getUsername());
                        if (waitingForUserToClose) {
                            currentStories.add(story);
                        } else {
                            otherStories.add(story);
                        }
                    }
                    currentStories.addAll(otherStories);
                }
                // A null backend result gives a null pair, which doPostExecute reports as an
                // error.
                toReturn = stories != null ? new Pair<List<Story>, List<Story>>(currentStories, stories.second) : null;
            }
            return toReturn;
        }

        @Override
        protected void doPostExecute(Pair<List<Story>, List<Story>> stories) {
            // The field is overwritten even with null, and lastUpdateMillis is set on failure too,
            // so reloadScreen will not fetch again until a newer notification arrives or restore
            // is not possible.
            userStories = stories;
            findingStories = false;
            EventBus.getDefault().unregister(this);
            if (stories != null) {
                updateUserStories();
            } else {
                // The toast prefers the backend error's message, then its plain errorMessage, and
                // falls back to the generic string.
                String errorMessage = getString(R.string.find_my_story_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        errorMessage = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        errorMessage = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(MyStoriesActivity.this, errorMessage, Toast.LENGTH_LONG);
            }
            lastUpdateMillis = System.currentTimeMillis();
            task = null;
        }

        @SuppressWarnings("unused")
        public void onEvent(OnBackendErrorEvent response) {
            errorResponse = response;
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
        protected boolean isCancelable() {
            return true;
        }
    }

    /**
     * Fetches the unlocked or upvoted stories for currentCategory into otherStories, with the same
     * error handling as FindUserStoriesTask.
     */
    private class FindStoriesTask extends DialogAsynTask<Void, Void, List<Story>> {

        private OnBackendErrorEvent errorResponse;

        public FindStoriesTask() {
            super(MyStoriesActivity.this);
            EventBus.getDefault().register(this);
            findingStories = true;
        }

        @Override
        protected List<Story> doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            List<Story> toReturn = null;
            if (!isCancelled()) {
                // currentCategory is read on the background thread when the task runs; any
                // category other than the two cases leaves the result null, which ends in the
                // error toast.
                switch (currentCategory) {
                    case GeneralAdapter.TYPE_UNLOCKED:
                        toReturn = BackendManager.findUnlockedStories();
                        break;
                    case GeneralAdapter.TYPE_UPVOTED:
                        toReturn = BackendManager.findUpvotedStories();
                        break;
                }
            }
            return toReturn;
        }

        @Override
        protected void doPostExecute(List<Story> stories) {
            // Both categories share this field, so only the list of the most recently fetched
            // category is held.
            otherStories = stories;
            findingStories = false;
            EventBus.getDefault().unregister(this);
            if (stories != null) {
                updateUserStories();
            } else {
                String errorMessage = getString(R.string.find_my_story_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        errorMessage = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        errorMessage = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(MyStoriesActivity.this, errorMessage, Toast.LENGTH_LONG);
            }
            lastUpdateMillis = System.currentTimeMillis();
            task = null;
        }

        @SuppressWarnings("unused")
        public void onEvent(OnBackendErrorEvent response) {
            errorResponse = response;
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
        protected boolean isCancelable() {
            return true;
        }
    }

    /**
     * Deletes one story on the backend behind a dialog; unlike the fetch tasks it neither sets
     * findingStories nor updates lastUpdateMillis.
     */
    private class DeleteStoryTask extends DialogAsynTask<Void, Void, Boolean> {

        private OnBackendErrorEvent errorResponse;

        private Story story;

        public DeleteStoryTask(Activity activity, Story story) {
            super(activity);
            this.story = story;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null result is treated as a failure in doPostExecute, as is false.
            return BackendManager.cancelStory(story.getId());
        }

        @Override
        protected void doPostExecute(Boolean success) {
            EventBus.getDefault().unregister(this);
            if (success != null && success) {
                // On success the adapter is told the deleted id, so the list changes without a new
                // fetch; the toast uses the application context.
                ToastUtil.makeToastAndShow(App.getAppContext(), R.string.story_deleted, Toast.LENGTH_LONG);
                adapter.setStoryDeleted(story.getId());
            } else {
                // The failure message follows the same order as the fetch tasks: backend error
                // message, then plain errorMessage, then the default cancel-error string.
                String errorMessage = activity.getString(R.string.cancel_story_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        errorMessage = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        errorMessage = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(activity, errorMessage, Toast.LENGTH_LONG);
            }
            task = null;
        }

        @SuppressWarnings("unused")
        public void onEvent(OnBackendErrorEvent response) {
            errorResponse = response;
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
