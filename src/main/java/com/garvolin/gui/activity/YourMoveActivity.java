/*
 * Shows the stories in which it is the user's move and keeps that list fresh across lifecycle
 * changes and push notifications. reloadScreen either starts FindStoriesTask or reuses the saved
 * list. It fetches when nothing has loaded yet, or when a story-related notification is newer than
 * the last fetch, and findingStories keeps two fetches from overlapping. The fetched list, its
 * timestamp and navigatingToOtherScreen are written to and read back from the instance-state
 * bundle. The list callbacks and the create button set navigatingToOtherScreen before leaving, and
 * reloadScreen clears it. Backend errors posted on EventBus during a fetch reach the task and
 * choose the toast text.
 */
package com.garvolin.gui.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.adapter.YourMoveAdapter;
import com.garvolin.gui.widgets.ExtendedRecyclerView;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SelectableElementHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class YourMoveActivity extends EventBusActivity {

    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;

    private static final String EXTRA_USER_STORIES_CURRENT = "EXTRA_USER_STORIES_CURRENT";
    private static final String EXTRA_LAST_UPDATE_MILLIS = "EXTRA_LAST_UPDATE_MILLIS";
    private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";

    /**
     * The last fetched list. It is null after a failed fetch, and it is saved to and restored from
     * the bundle.
     */
    private List<Story> currentStories;
    /**
     * Wall-clock time at which the last fetch finished, whether it succeeded or failed. Zero means
     * nothing has loaded yet, which forces a fetch.
     */
    private long lastUpdateMillis;
    /**
     * True from FindStoriesTask construction until its doPostExecute runs, so reloadScreen does
     * not start a second fetch.
     */
    private boolean findingStories;

    private DialogAsynTask<Void, Void, List<Story>> currentTask;
    private YourMoveAdapter adapter;
    private ExtendedRecyclerView listStories;
    private View containerNoStories;
    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_your_move_t2);
        setCurrentActionbarComponent(ACTIONBAR_T2_YOUR_MOVE);
        checkActionBarT2(R.layout.toolbar_t2_top_simple, R.layout.toolbar_t2_bottom);

        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.INVISIBLE);
        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.your_move));
        SelectableElementHelper.loadLists(new SelectableElementHelper.Listener() {
            @Override
            public void onLoadCompleted() {
                // Once genres are loaded, the adapter is redrawn. The refresh is posted through
                // runOnUiThread because the listener may be called off the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, SelectableElementHelper.LIST_GENRES);

        profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();

        containerNoStories = findViewById(R.id.containerNoStories);
        View btnCreateStory = findViewById(R.id.btnCreateStory);
        btnCreateStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked before leaving, so the flag is saved if the activity's state is stored
                // while another screen is shown.
                navigatingToOtherScreen = true;
                NavigationUtil.toCreateNewStory(YourMoveActivity.this, true);
            }
        });

        listStories = (ExtendedRecyclerView) findViewById(R.id.listStories);
        YourMoveAdapter.Listener listener = new YourMoveAdapter.Listener() {
            @Override
            public void onClickedUserPicture(User user) {
                NavigationUtil.onClickedUserPicture(user, YourMoveActivity.this);
                navigatingToOtherScreen = true;
            }

            @Override
            public void onClickElement(Story story) {
                NavigationUtil.toComposeStoryForExistingStory(YourMoveActivity.this, story);
                navigatingToOtherScreen = true;
            }
        };

        // A single-column grid in which every position spans one column.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                adapter.getItemViewType(position);
                return 1;
            }
        });
        listStories.setLayoutManager(layoutManager);

        this.adapter = new YourMoveAdapter(this, listener, profilePhotoAsyncLoader);
        listStories.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        // The photo loader is started here and stopped in onStop, matching the visible lifetime of
        // the screen.
        profilePhotoAsyncLoader.onStart(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkMyStories();

        // Google Analytics screen hit
        mTracker.setScreenName("Your Move Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        profilePhotoAsyncLoader.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            // Cancels a fetch that is still running when the screen is destroyed.
            currentTask.cancelTask(true);
        }

        profilePhotoAsyncLoader.destroy();

        super.onDestroy();
    }

    @Override
    protected void reloadScreen() {
        // While a fetch is running, neither a new fetch nor a restore happens, but the navigation
        // flag is still reset below.
        if (!findingStories) {
            // Refresh when never loaded or when a relevant notification arrived after the last load
            boolean refresh = (lastUpdateMillis == 0) || lastUpdateMillis < NotificationChannelsHelper.getLastNotificationTime(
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
            // canRestore always returns true here, so the choice rests on refresh. For example,
            // with lastUpdateMillis at 1000 and the notification lookup returning 2000, a new
            // fetch starts; if the lookup returns 500, currentStories is shown again.
            if (!canRestore() || refresh) {
                currentTask = new FindStoriesTask();
                currentTask.execute();
            } else {
                adapter.setStories(currentStories);
                // A null or empty list shows the no-stories container and hides it otherwise.
                containerNoStories.setVisibility(currentStories != null && currentStories.size() != 0 ? View.GONE : View.VISIBLE);
            }
        }

        // Cleared after every reload, so a later save records that the screen is in front again.
        navigatingToOtherScreen = false;
    }

    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
        // All values are assigned even when false is returned. The result is false when the state
        // was saved while the user had navigated to another screen.
        this.currentStories = savedInstanceState.getParcelableArrayList(EXTRA_USER_STORIES_CURRENT);
        this.lastUpdateMillis = savedInstanceState.getLong(EXTRA_LAST_UPDATE_MILLIS);
        this.navigatingToOtherScreen = savedInstanceState.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);
        if (listStories != null) {
            listStories.onRestoreInternalState(savedInstanceState);
        }
        return !navigatingToOtherScreen;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(EXTRA_USER_STORIES_CURRENT, (ArrayList) currentStories);
        outState.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);
        outState.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);
        if (listStories != null) {
            listStories.onSaveInternalState(outState);
        }
        // The list's internal state is written before the superclass's state, alongside the
        // stories, timestamp and navigation flag.
        super.onSaveInstanceState(outState);
    }

    private class FindStoriesTask extends DialogAsynTask<Void, Void, List<Story>> {

        private OnBackendErrorEvent errorResponse;

        public FindStoriesTask() {
            // Subscribes the task to backend error events for the length of the fetch and marks
            // the fetch as running. doPostExecute undoes both.
            super(YourMoveActivity.this);
            EventBus.getDefault().register(this);
            findingStories = true;
        }

        @Override
        protected List<Story> doInBackground(Void... params) {

            // Token validation runs before the stories request.
            BackendManager.checkTokenValidationIfNecessary();
            List<Story> userStories = BackendManager.findCurrentStories();

            return userStories;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }

        @Override
        protected void doPostExecute(List<Story> stories) {

            // Stored even when null, and the timestamp below is updated in that case too. A failed
            // fetch is therefore not repeated by reloadScreen until a newer notification arrives.
            currentStories = stories;
            findingStories = false;
            EventBus.getDefault().unregister(this);
            if (stories != null) {
                adapter.setStories(stories);
                listStories.smoothScrollToPosition(0);
                containerNoStories.setVisibility(stories != null && stories.size() != 0 ? View.GONE : View.VISIBLE);
            } else {
                // Message priority is the server error response message, then the plain error
                // message, then the generic find-story error.
                String errorMessage = getString(R.string.find_story_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        errorMessage = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        errorMessage = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(YourMoveActivity.this, errorMessage, Toast.LENGTH_LONG);
            }

            lastUpdateMillis = System.currentTimeMillis();
            currentTask = null;
        }

        public void onEvent(OnBackendErrorEvent error) {
            // Each backend error event posted during the fetch replaces the previous one, so the
            // last one decides the toast.
            errorResponse = error;
        }

    }

    @Override
    public int getNavigationBarColorResource() {
        // Pink is the default, and the new theme uses its own navigation bar color.
        int color = R.color.pink;
        if (PrefsUtil.isNewTheme()) {
            color = R.color.t2_navigationBar;
        }
        return color;
    }

    @Override
    protected boolean canRestore() {
        // Always restorable, which leaves the fetch decision in reloadScreen to the timestamp
        // check.
        return true;
    }

    public void onEventMainThread(OnPushNotificationReceivedEvent event) {
        // For these five notification types, checkMyStories runs before reloadScreen. Every other
        // type only triggers reloadScreen, which fetches if the notification's time is newer than
        // the last update.
        if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED_INFO
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_MISSED_TURN
                || event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE) {
            checkMyStories();
        }
        reloadScreen();
    }

}
