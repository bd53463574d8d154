/*
 * Lets the user pick co-authors from Facebook friends whom the backend recognises by Facebook id,
 * then hands them to the story-title step. If the user is already logged in, onCreate starts
 * FindFriendsTask and prepares the share dialog; otherwise it launches the login button, whose
 * success runnable does the same two things. The task asks FacebookHelper for the friends list,
 * waits for an event-bus callback with the list or an error, matches the friends against backend
 * users and fills the adapter. Selection changes come back through the adapter listener to update
 * the action-bar counter, and starting is checked against the inventory author limit.
 * callbackManager and isSharing are shared by the login and share flows and onActivityResult,
 * which closes the screen when a non-share Facebook flow is cancelled.
 */
package com.garvolin.gui.activity.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnFacebookEvent;
import com.garvolin.core.events.OnFindUsersByUsernameEvent;
import com.garvolin.core.events.OnUpdatedFriendsListEvent;
import com.garvolin.core.model.User;
import com.garvolin.core.model.enums.Upgrades;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.adapter.UsersAdapter;
import com.garvolin.gui.widgets.ExtendedRecyclerView;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorOverlayDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateFacebookActivity extends EventBusActivity {

    private static final String EXTRA_IS_SHARING = "EXTRA_IS_SHARING";
    /**
     * Both checkFacebookLogin and checkFacebookShare recreate this, so the newest one replaces the
     * previous one; onActivityResult forwards every result to whichever one is current.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    private ExtendedRecyclerView listView;
    private UsersAdapter adapter;

    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;

    /**
     * True from onClickShare until the next onActivityResult, so a cancelled share does not finish
     * the activity the way a cancelled login does.
     */
    private boolean isSharing;

    /**
     * Non-null only while the error overlay is shown; the listener's onCloseDialog clears it. Back
     * press, resume, pause and activity results all check it first.
     */
    private IErrorOverlayDialog errorOverlayDialog;
    private ICustomDialog.Listener errorOverlayDialogListener;

    private FindFriendsTask task;

    /**
     * Action-bar height plus a fixed margin, passed to the adapter with every user list it
     * receives.
     */
    private int topPadding;


    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isNewTheme = PrefsUtil.isNewTheme();
        setContentView(R.layout.activity_create_facebook_t2);

        // The dimension sum is cast, which truncates it; the action-bar height resource depends on
        // the theme preference.
        topPadding = (int) (getResources().getDimension(
                isNewTheme ? R.dimen.actionbar_height_t2 : R.dimen.actionbar_height)
                + getResources().getDimension(R.dimen.dim30)
        );

        checkActionBarT2(R.layout.toolbar_t2_bottom_create, R.layout.toolbar_t2_top_simple);

        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.facebook));
        setActionBarElementVisibility(ACTIONBAR_T2_INFO1, View.VISIBLE);
        setActionBarElementVisibility(ACTIONBAR_T2_CREATE_BUTTON_LEFT, View.VISIBLE);

        profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();

        // Keeps the sharing flag across recreation; on a fresh start it defaults to false.
        isSharing = savedInstanceState != null && savedInstanceState.containsKey(EXTRA_IS_SHARING)
                ? savedInstanceState.getBoolean(EXTRA_IS_SHARING)
                : false;

        listView = (ExtendedRecyclerView) findViewById(R.id.listUsernames);

        int col = 1;
        GridLayoutManager layoutManager = new GridLayoutManager(this, col);
        // With a single column every view type spans 1, so each item fills a whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case UsersAdapter.TYPE_FRIEND_U:
                    case UsersAdapter.TYPE_HEADER_U:
                    case UsersAdapter.TYPE_ONBOARDING_U:
                        return 1;
                }
                return 1;
            }
        });

        listView.setLayoutManager(layoutManager);


        // A change in selection count refreshes the counter and start button, a picture tap opens
        // that user's profile, and invite does nothing on this screen.
        UsersAdapter.Listener adapterListener = new UsersAdapter.Listener() {
            @Override
            public void onCountUserSelectedChanged(int selected) {
                updateUsersInStory(selected);
            }

            @Override
            public void onClickedUserPicture(User user) {
                NavigationUtil.onClickedUserPicture(user, CreateFacebookActivity.this);
            }

            @Override
            public void onClickInvite() {
            }
        };
        adapter = new UsersAdapter(this, adapterListener, profilePhotoAsyncLoader, UsersAdapter.FLAG_CREATE_WITH_FACEBOOK);
        listView.setAdapter(adapter);


        // Clearing the field on close lets back presses reach the activity again.
        errorOverlayDialogListener = new ICustomDialog.Listener() {
            @Override
            public void onCloseDialog() {
                errorOverlayDialog = null;
            }

            @Override
            public boolean onClickPositiveButton() {
                return false;
            }
        };

        // Shows "0/max" and disables the start button before any list is loaded.
        updateUsersInStory(0);

        if (FacebookHelper.isLoggedIn()) {
            task = new FindFriendsTask();
            task.execute();
            checkFacebookShare();
        } else {
            checkFacebookLogin();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the sharing flag together with the list's own state, which restoreStateIfPossible
        // hands back to the list.
        outState.putBoolean(EXTRA_IS_SHARING, isSharing);
        if (listView != null) {
            listView.onSaveInternalState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
        if (listView != null) {
            listView.onRestoreInternalState(savedInstanceState);
        }

        return true;
    }

    private void onClickShare() {
        // Set before posting so that onActivityResult treats a cancel from the share flow as
        // harmless.
        isSharing = true;
        FacebookHelper.postOnFacebook(CreateFacebookActivity.this, callbackManager, shareDialog, getString(R.string.app_name), "garvolin.co/download", null);
    }


    /**
     * Creates a fresh callback manager, registers the login callbacks through FacebookHelper with
     * a runnable that starts the friend search and the share setup, then clicks the login button
     * from code so the login flow begins at once.
     */
    private void checkFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        Runnable onSuccessLogin = new Runnable() {
            @Override
            public void run() {
                task = new FindFriendsTask();
                task.execute();
                checkFacebookShare();
            }
        };
        FacebookHelper.checkLogin(this, callbackManager, loginButton, onSuccessLogin);
        loginButton.callOnClick();
    }

    /**
     * Replaces callbackManager with a new one tied to the share dialog; onClickShare later posts
     * through this pair. The share callbacks take no action.
     */
    private void checkFacebookShare() {
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }


    @Override
    protected boolean onClickActionbarComponent(int id) {
        boolean out = true;
        switch (id) {
            case ACTIONBAR_T2_CREATE_BUTTON_LEFT:
                onClickShare();
                break;
            case ACTIONBAR_T2_CREATE_START:
                checkStartStory();
                break;
            default:
                out = false;
        }
        // Ids not handled here fall through to the base class.
        return !out ? super.onClickActionbarComponent(id) : out;
    }

    private void checkStartStory() {
        // Zero selected shows a toast; more than the inventory limit shows the overlay (for
        // example limit 5 with 6 selected), its message chosen by whether the author-limit upgrade
        // is owned; otherwise the story starts.
        int count = adapter.getSelectedUsersCount();
        if (count == 0) {
            ToastUtil.makeToastAndShow(CreateFacebookActivity.this, R.string.no_coauthors, Toast.LENGTH_SHORT);
        } else if (count > InventoryManager.getMaxUsersInStory()) {
            boolean hasExtendMaxTales = InventoryManager.hasUpgrade(Upgrades.EXTEND_AUTHOR_LIMIT.name());

            int messageResourceId = hasExtendMaxTales ? R.string.no_more_authors_full_msg : R.string.no_more_authors_msg;
            errorOverlayDialog = CustomDialogsFactory.showErrorOverlayDialog(CreateFacebookActivity.this, (ScrollView) findViewById(R.id.dialogContainer), messageResourceId, errorOverlayDialogListener);
        } else {
            startStory();
        }
    }

    private void startStory() {
        // The story locale comes from the saved popular-story locale setting.
        final String storyLocale = PrefsUtil.getSettingValueString(PrefsUtil.PREF_POPULAR_STORY_LOCALE);
        NavigationUtil.toWriteTitle(this, adapter.getSelectedUsers(), storyLocale);
    }

    private void updateUsersInStory(int selected) {
        // Shows for example "2/5", and start is enabled only when at least one user is selected.
        setActionBarText(ACTIONBAR_T2_INFO1, selected + "/" + InventoryManager.getMaxUsersInStory());
        setActionBarElementEnabled(ACTIONBAR_T2_CREATE_START, selected > 0);
    }


    @Override
    public void onBackPressed() {
        // An open overlay takes the back press; it closes, and the activity stays.
        if (errorOverlayDialog != null) {
            errorOverlayDialog.closeDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces the list with the search results and scrolls to the top.
     */
    public void onEventMainThread(OnFindUsersByUsernameEvent event) {
        adapter.setUsers(event.result, topPadding);
        listView.smoothScrollToPosition(0);
    }

    /**
     * A missing-login signal restarts the login flow, which recreates callbackManager.
     */
    public void onEvent(OnFacebookEvent event) {
        if (event.events == OnFacebookEvent.Events.MissingLogin) {
            checkFacebookLogin();
        }
    }

    @Override
    protected void onStart() {
        profilePhotoAsyncLoader.onStart(this);
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (errorOverlayDialog != null) {
            errorOverlayDialog.onResume();
        }
        // Reports a screen view on every resume.
        mTracker.setScreenName("Facebook Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (errorOverlayDialog != null) {
            errorOverlayDialog.onPause();
        }
    }

    @Override
    protected void onStop() {
        profilePhotoAsyncLoader.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        profilePhotoAsyncLoader.destroy();
    }

    @Override
    public int getNavigationBarColorResource() {
        return PrefsUtil.isNewTheme() ? R.color.t2_blue : R.color.facebook;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook login and share callbacks fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request code 10 with RESULT_OK recomputes the overlay message from the current upgrade
        // state. Any other request code that comes back cancelled finishes the screen unless a
        // share was in progress.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            if (errorOverlayDialog != null) {
                errorOverlayDialog.updateMessage(InventoryManager.hasUpgrade(Upgrades.EXTEND_AUTHOR_LIMIT.name()) ? R.string.no_more_authors_full_msg : R.string.no_more_authors_msg);
            }
        } else if (requestCode != 10) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (!isSharing) {
                    finish();
                }
            }
        }
        // Reset after every result, so only the share result that follows a click counts as
        // sharing.
        isSharing = false;

    }

    /**
     * Registers itself on the event bus when constructed and unregisters in doPostExecute or
     * onCancelled; both event handlers feed the polling loop in doInBackground.
     */
    private class FindFriendsTask extends DialogAsynTask<Void, Void, List<User>> {

        /**
         * Volatile because the event handlers write these and the background loop reads them,
         * possibly on different threads.
         */
        private volatile boolean completed;
        private volatile OnBackendErrorEvent errorResponse;

        List<User> friends;

        public FindFriendsTask() {
            super(CreateFacebookActivity.this);
            EventBus.getDefault().register(this);
        }

        @Override
        protected List<User> doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();

            // This only starts the request; the list arrives later through onEvent, and the loop
            // below polls every 100 ms until it or an error arrives or the task is cancelled,
            // ignoring interruptions.
            FacebookHelper.getUserFriends();
            // wait until the friends list or an error arrives through the event bus
            while (!completed && errorResponse == null && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            // A null or empty list, or a cancelled task, skips matching and returns friends
            // unchanged.
            if (friends != null && friends.size() > 0 && !isCancelled()) {
                //create list of facebookIds to search
                List<String> usersFacebookIds = new ArrayList<>();
                // Maps each Facebook id to its index in friends. Example: friends A, B, C with ids
                // a, b, c give {a:0, b:1, c:2}; if the backend finds only b, the result is [B]
                // with its username set. For duplicate ids the later index wins.
                Map<String, Integer> location = new HashMap<>();
                for (User facebookFriend : friends) {
                    location.put(facebookFriend.getFacebookId(), usersFacebookIds.size());
                    usersFacebookIds.add(facebookFriend.getFacebookId());
                }

                //search facebookIds in garvolin
                List<User> foundFriends = BackendManager.getUsernamesByFacebookId(usersFacebookIds);

                //create list of facebook friends with username
                List<User> onlyRealUsers = new ArrayList<>();
                if (foundFriends != null) {
                    for (User usersFound : foundFriends) {
                        Integer index = location.get(usersFound.getFacebookId());
                        if (index != null) {
                            // Mutates the friend object in place rather than using the backend's
                            // user.
                            User user = friends.get(index);
                            user.setUsername(usersFound.getUsername());
                            onlyRealUsers.add(user);
                        }
                    }
                }
                // If the backend returns null, this becomes an empty list rather than null, so
                // doPostExecute shows no error toast.
                friends = onlyRealUsers;
            }

            //return facebook friends with username
            return friends;
        }

        @Override
        protected void doPostExecute(List<User> result) {
            EventBus.getDefault().unregister(this);
            // The error text prefers the backend's error response message, then its plain message,
            // then the default string.
            if (result == null) {
                String message = getString(R.string.find_facebook_friends);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(CreateFacebookActivity.this, message, Toast.LENGTH_LONG);
            }
            // Called even when result is null.
            adapter.setUsers(result, topPadding);
            listView.smoothScrollToPosition(0);
        }

        /**
         * A non-null error stops the wait loop.
         */
        public void onEvent(OnBackendErrorEvent errorResponse) {
            this.errorResponse = errorResponse;
        }

        /**
         * Storing the list before setting completed means the loop sees the list once it sees
         * completed.
         */
        public void onEvent(OnUpdatedFriendsListEvent result) {
            this.friends = result.userFriends;
            completed = true;
        }

        @Override
        protected void onCancelled() {
            EventBus.getDefault().unregister(this);
            finish();
        }

        @Override
        protected boolean isCancelable() {
            return true;
        }
    }
}
