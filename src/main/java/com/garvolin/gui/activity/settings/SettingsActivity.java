/*
 * Builds a settings screen as a one-column list: a profile entry for the logged-in user followed
 * by action rows whose icons depend on the saved theme. Taps on rows are routed through one
 * listener keyed by string resource ids, which open screens or links, share through Facebook,
 * confirm logout or switch the theme. Switching the theme restarts the activity with its own
 * intent, and the scroll listener stores the last resting position in that intent so the new
 * instance opens at the same row. A new profile photo picked through the image helper is uploaded
 * by a background task, and upload failures are reported as toasts.
 */
package com.garvolin.gui.activity.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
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
import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.backend.GoogleHelper;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnThemeChangeEvent;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.adapter.SettingsAdapter;
import com.garvolin.utils.ImageZoomHelper;
import com.garvolin.utils.LoadSelectedImageAdapter;
import com.garvolin.utils.LoadSelectedImageHelper;
import com.garvolin.utils.LoadSelectedImageHelperT2;
import com.garvolin.utils.LogoutTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ShareUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IQuestionDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends EventBusActivity {
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    /**
     * Created after the list listener and layout manager in onCreate, but both only reach it once
     * the list is laid out or scrolled, by which time it is assigned.
     */
    private SettingsAdapter adapter;
    /**
     * Holds either the new-theme or the old-theme image picker, chosen by the theme read at the
     * start of onCreate. Lifecycle, permission, result and back callbacks are all forwarded to it.
     */
    private LoadSelectedImageAdapter loadSelectedImageHelper;
    /**
     * Replaced each time a Facebook login or share is set up; onActivityResult forwards results to
     * whichever instance is current.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private Bitmap preparedProfileImage;
    private GoogleHelper googleHelper;
    private ImageZoomHelper imageZoomHelper;
    /**
     * Adapter position restored from the intent extra, not a pixel offset, despite the Y in the
     * name.
     */
    private int initialScrollY;
    private static final String EXTRA_SCROLLING_POSITION = "EXTRA_SCROLLING_POSITION";
    /**
     * Only looked up for the old theme; under the new theme it stays null.
     */
    private ScrollView customDialogContainer;
    /**
     * Non-null while the logout confirmation is showing; it blocks a second dialog and lets back
     * close it.
     */
    private IQuestionDialog customDialog;

    private static final int TOTAL_CELLS_PER_ROW = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here and used to pick icons and the image picker for the whole life of this
        // instance.
        boolean newTheme = PrefsUtil.isNewTheme();

        setContentView(R.layout.activity_settings_t2);

        checkActionBarT2(R.layout.toolbar_t2_top_simple);

        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.settings));
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.VISIBLE);

        RecyclerView listSettings = (RecyclerView) findViewById(R.id.listSettings);

        // Each settings row reports its title string id, so the switch below uses those ids as its
        // keys.
        SettingsAdapter.Listener listener = new SettingsAdapter.Listener() {
            @Override
            public void onElementClicked(Integer element) {
                switch (element) {
                    case R.string.settings_password:
                        NavigationUtil.toChangePassword(SettingsActivity.this);
                        break;
                    case R.string.settings_instructions:
                        NavigationUtil.toInstructions(SettingsActivity.this, false);
                        break;
                    case R.string.settings_invite:
                        ShareUtil.sendUserInvitation(SettingsActivity.this);
                        break;
                    case R.string.settings_privacy:
                        ShareUtil.openUrl(SettingsActivity.this, "https://medium.com/@ExampleApp/privacy-policy");
                        break;
                    case R.string.settings_tell_friends:
                        // Without a login, the post is deferred to the runnable built in
                        // checkFacebookLogin.
                        if (!FacebookHelper.isLoggedIn()) {
                            checkFacebookLogin();
                        } else {
                            // The share dialog may already exist from onCreate; it is only built
                            // here if the login happened after the screen opened.
                            if (shareDialog == null) {
                                checkFacebookShare();
                            }

                            FacebookHelper.postOnFacebook(SettingsActivity.this, callbackManager, shareDialog, getString(R.string.app_name), "app.example/download", null);
                        }
                        break;
                    case R.string.settings_blog:
                        ShareUtil.openUrl(SettingsActivity.this, "http://blog.app.example");
                        break;
                    case R.string.settings_follow_instagram:
                        ShareUtil.openUrl(SettingsActivity.this, "https://www.instagram.com/exampleapp");
                        break;
                    case R.string.settings_follow_twitter:
                        ShareUtil.openUrl(SettingsActivity.this, "https://twitter.com/ExampleApp");
                        break;
                    case R.string.settings_terms:
                        ShareUtil.openUrl(SettingsActivity.this, "https://medium.com/@ExampleApp/terms-and-services");
                        break;
                    case R.string.settings_suggestion:
                        ShareUtil.sendEmail(SettingsActivity.this,
                                SettingsActivity.this.getResources().getString(R.string.suggestion_feedback_subject),
                                "", "hello@app.example");
                        break;
                    case R.string.settings_logout:
                        // The null check stops repeated taps from stacking confirmation dialogs.
                        if (customDialog == null) {
                            customDialog = CustomDialogsFactory.showQuestionDialog(SettingsActivity.this, customDialogContainer, R.string.confirm_log_out, new ICustomDialog.Listener() {
                                @Override
                                public boolean onClickPositiveButton() {
                                    new LogoutTask(SettingsActivity.this, googleHelper, false).execute();
                                    return true;
                                }

                                @Override
                                public void onCloseDialog() {
                                    // Clearing the field lets the next logout tap open a fresh
                                    // dialog and hands back-press handling back to the other
                                    // helpers.
                                    customDialog = null;
                                }
                            });
                        }
                        break;
                    case R.string.settings_rate:
                        ShareUtil.openUrl(SettingsActivity.this, "https://play.google.com/store/apps/details?id=com.example.app");
                        break;
                    case R.string.licenses:
                        NavigationUtil.toLicenses(SettingsActivity.this);
                        break;
                    case R.string.view_modus_header:
                        // Reads the preference again rather than the value captured at the top of
                        // onCreate, so it toggles the stored theme: a new-theme user is moved to
                        // the paper theme, any other user to the modern theme.
                        String newTheme = PrefsUtil.isNewTheme() ? PrefsUtil.PREF_THEME_PAPER : PrefsUtil.PREF_THEME_MODERN;
                        PrefsUtil.setSettingValue(PrefsUtil.PREF_CURRENT_THEME, newTheme);

                        OnThemeChangeEvent onThemeChangeEvent = new OnThemeChangeEvent();
                        // Posted sticky so screens that subscribe later can still receive the
                        // change.
                        EventBus.getDefault().postSticky(onThemeChangeEvent);

                        // Restarting with the same intent carries over the saved scroll position;
                        // finish removes the old-theme instance from the back stack.
                        NavigationUtil.restartActivity(SettingsActivity.this, getIntent());
                        finish();

                        break;
                }
            }

            @Override
            public void onProfilePictureClicked(View imgProfile) {
                User user = CorePrefsUtil.getLoggedInUser();
                String facebookId = user.getFacebookId();

                // Users with a Facebook id get no photo picker from this tap; others, Google users
                // included, can change the picture.
                if(facebookId == null || facebookId.isEmpty()){
                    loadSelectedImageHelper.showDialog();
                }
            }

            @Override
            public void onShowProfilePicture(ImageView imgProfile) {
                // The picker keeps this view so it can show the chosen image in the profile row.
                loadSelectedImageHelper.setImageView(imgProfile);
            }
        };

        GridLayoutManager layoutManager = new GridLayoutManager(this, TOTAL_CELLS_PER_ROW);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every position, the profile row included, takes the full single column.
                adapter.getItemViewType(position);
                return TOTAL_CELLS_PER_ROW;
            }
        });
        listSettings.setLayoutManager(layoutManager);

        listSettings.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Read on every state change, but stored only when scrolling comes to rest.
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();           //first completely visible position
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {                                       //keep the scroll position for a restart
                    Intent intent = getIntent();
                    // Writes into the current intent, which the theme switch passes to
                    // restartActivity, so the new instance reads it back below.
                    intent.putExtra(EXTRA_SCROLLING_POSITION, firstVisibleItem);                     //save current visible position of the view into intent
                }
            }
        });

        adapter = new SettingsAdapter(this, listener);

        //add the user profile picture and correspondent to the adapter
        User user = CorePrefsUtil.getLoggedInUser();
        // The profile entry is added before the other rows, ahead of the items added below.
        adapter.addProfileItem(user);

        List<Pair<Integer, Integer>> items = new ArrayList<>();
        // The password row appears only for accounts with neither a Facebook nor a Google id; for
        // example, a Google user sees 13 action rows instead of 14.
        if ((user.getFacebookId() == null || user.getFacebookId().length() == 0)
                && (user.getGoogleId() == null || user.getGoogleId().length() == 0)) {
            items.add(new Pair<>(R.string.settings_password, newTheme ? R.drawable.change_password_t2 : R.drawable.lock_locked));
        }
        items.add(new Pair<>(R.string.settings_instructions, newTheme ? R.drawable.instructions_t2 : R.drawable.purple_ruler));
        items.add(new Pair<>(R.string.settings_suggestion, newTheme ? R.drawable.suggestion_t2 : R.drawable.pink_bubble));
        items.add(new Pair<>(R.string.settings_rate, newTheme ? R.drawable.rate_t2 : R.drawable.hand));
        items.add(new Pair<>(R.string.settings_blog, newTheme ? R.drawable.settings_blog_t2 : R.drawable.settings_blog));
        items.add(new Pair<>(R.string.settings_follow_instagram, newTheme ? R.drawable.instagram_t2 : R.drawable.settings_instagram));
        items.add(new Pair<>(R.string.settings_follow_twitter, newTheme ? R.drawable.twitter_t2 : R.drawable.settings_twitter));
        items.add(new Pair<>(R.string.settings_invite, newTheme ? R.drawable.invite_friends_t2 : R.drawable.love_letter));
        items.add(new Pair<>(R.string.settings_tell_friends, newTheme ? R.drawable.tell_facebook_t2 : R.drawable.settings_tell_facebook));
        items.add(new Pair<>(R.string.licenses, newTheme ? R.drawable.info_t2 : R.drawable.settings_information));
        items.add(new Pair<>(R.string.settings_terms, newTheme ? R.drawable.terms_t2 : R.drawable.settings_terms));
        items.add(new Pair<>(R.string.settings_privacy, newTheme ? R.drawable.privacy_t2 : R.drawable.settings_privacy));
        items.add(new Pair<>(R.string.view_modus_header, newTheme ? R.drawable.change_theme_t2 : R.drawable.change_theme));
        items.add(new Pair<>(R.string.settings_logout, newTheme ? R.drawable.logout_t2 : R.drawable.settings_logout));

        adapter.addItems(items);
        listSettings.setAdapter(adapter);

        // Defaults to position 0 when the screen is opened normally rather than through a restart.
        initialScrollY = getIntent().getIntExtra(EXTRA_SCROLLING_POSITION, 0);
        int actionbarHeight = (int) getResources().getDimension(PrefsUtil.isNewTheme() ? R.dimen.actionbar_height_t2 : R.dimen.actionbar_height);
        // The offset equals the action bar height, so a restored row lands below the bar; for
        // example, a stored position of 5 puts item 5 one action-bar height from the top.
        layoutManager.scrollToPositionWithOffset(initialScrollY, actionbarHeight);

        if(newTheme) {
            LoadSelectedImageAdapter.Listener loadSelectedImageAdapterListener = new LoadSelectedImageAdapter.Listener() {
                @Override
                public void onStartLoadingImage() {
                }

                @Override
                public void onImageLoaded() {
                    // The helper's image path is read only after it reports the image as loaded,
                    // so the upload starts with the chosen file.
                    ChangeProfileImageTask changeProfileImageTask = new ChangeProfileImageTask(loadSelectedImageHelper.getImagePath());          //begin background loading task
                    changeProfileImageTask.execute();
                }
            };

            // The new-theme picker takes no dialog container; only the old-theme one receives
            // customDialogContainer.
            loadSelectedImageHelper = new LoadSelectedImageHelperT2(this, savedInstanceState, loadSelectedImageAdapterListener, R.string.change_your_profile_photo, Constants.WIDTH_PROFILE_IMAGE, Constants.HEIGHT_PROFILE_IMAGE);
        }
        else {
            customDialogContainer = (ScrollView) findViewById(R.id.dialogContainer);

            LoadSelectedImageAdapter.Listener loadSelectedImageAdapterListener = new LoadSelectedImageAdapter.Listener() {
                @Override
                public void onStartLoadingImage() {
                }

                @Override
                public void onImageLoaded() {
                    ChangeProfileImageTask changeProfileImageTask = new ChangeProfileImageTask(loadSelectedImageHelper.getImagePath());          //begin background loading task
                    changeProfileImageTask.execute();
                }
            };

            loadSelectedImageHelper = new LoadSelectedImageHelper(this, customDialogContainer, savedInstanceState, loadSelectedImageAdapterListener, R.string.change_your_profile_photo, Constants.WIDTH_PROFILE_IMAGE, Constants.HEIGHT_PROFILE_IMAGE);
        }

        // Preparing the share dialog up front lets a logged-in user share on the first tap.
        if(FacebookHelper.isLoggedIn() && shareDialog == null){
            checkFacebookShare();
        }

        String googleId = CorePrefsUtil.getLoggedInUser().getGoogleId();
        // The Google helper exists only for Google accounts; onStart and LogoutTask receive null
        // otherwise.
        if(googleId != null && googleId.length() > 0){
            googleHelper = new GoogleHelper(this);
        }

        imageZoomHelper = new ImageZoomHelper(this, R.id.ivExpandedImage, R.id.containerActivity);
    }

    /**
     * Hands the login button and a post-login runnable to FacebookHelper.checkLogin, then clicks
     * the button in code so the login flow starts from the menu tap.
     */
    private void checkFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Builds a new share dialog and callback manager, so the post right after uses the
                // manager that onActivityResult will now receive results for.
                checkFacebookShare();
                FacebookHelper.postOnFacebook(SettingsActivity.this, callbackManager, shareDialog, getString(R.string.app_name), "app.example/download", null);
            }
        };
        FacebookHelper.checkLogin(this, callbackManager, loginButton, runnable);
        loginButton.callOnClick();
    }

    /**
     * Overwrites any earlier callback manager; the registered share callbacks take no action on
     * success, cancel or error.
     */
    private void checkFacebookShare() {
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {}

            @Override
            public void onCancel() {}

            @Override
            public void onError(FacebookException error) {}
        });
    }

    @Override
    public int getNavigationBarColorResource() {
        return PrefsUtil.isNewTheme() ? R.color.t2_blue : R.color.red;
    }

    //----------------------------------------------------------
    // SAVE STATE
    //----------------------------------------------------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The picker writes its state before super saves the rest, and it reads it back from the
        // bundle passed to its constructor in onCreate.
        loadSelectedImageHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    //----------------------------------------------------------
    // Start/Stop
    //----------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        // Null for accounts without a Google id, so nothing is started for them.
        if(googleHelper != null) {
            googleHelper.onStart();
        }
    }

    //----------------------------------------------------------
    // onActivityResult
    //----------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful camera or gallery results reach the picker; a cancelled pick is dropped
        // here.
        if(resultCode == RESULT_OK){        //result is ok for Camera, Gallery
            if (requestCode == Constants.REQUEST_CAMERA || requestCode == Constants.REQUEST_SELECT_FILE)
                loadSelectedImageHelper.onActivityResult(requestCode, resultCode, data);
        }

        // Facebook share
        if(callbackManager != null){
            // Every result, cancelled ones included, goes to the Facebook callback manager once a
            // login or share has been set up.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    //permission results for Camera and Gallery
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The picker asks for camera and storage permissions itself, so it handles their answers.
        loadSelectedImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Releases the picker before the activity's own teardown.
        loadSelectedImageHelper.destroy();

        super.onDestroy();
    }

    //----------------------------------------------------------
    // Analytics
    //----------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Records a screen view on every resume, so coming back to this screen counts again.
        mTracker.setScreenName("Settings Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    //----------------------------------------------------------
    // Events from backend
    //----------------------------------------------------------
    public void onEvent(OnBackendErrorEvent event) {
        // Only profile-picture upload errors are shown; errors from other services are ignored
        // here.
        if (event.service == OnBackendErrorEvent.Service.ChangeProfilePicture) {
            String errorMsg = getString(R.string.error_uploading_photo);
            // The message comes from the server response first, then from the plain error text,
            // and falls back to the generic upload string when both are null.
            if (event.errorResponse != null)
                errorMsg = event.errorResponse.getMessage();
            else if (event.errorMessage != null)
                errorMsg = event.errorMessage;

            ToastUtil.makeToastAndShow(this, errorMsg, Toast.LENGTH_LONG);
        }
    }

    //----------------------------------------------------------
    // common events
    //----------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back closes an open logout dialog first; otherwise the picker and then the zoom view may
        // use it, and the screen closes only if neither does.
        if (customDialog != null) {
            customDialog.closeDialog();
        } else if (!loadSelectedImageHelper.onBackPressed() && !imageZoomHelper.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Theme changes are applied here by restarting in the click handler, so the event needs no
     * extra work on this screen.
     */
    @Override
    public void onEvent(OnThemeChangeEvent event) {
        // ignore
    }

    //----------------------------------------------------------
    // ChangeProfileImageTask
    //----------------------------------------------------------
    private class ChangeProfileImageTask extends AsyncTask<Void, Void, Boolean> {
        private String imagePath;
        /**
         * Filled by the event handler below while the task is registered on the bus.
         */
        private OnBackendErrorEvent errorResponse;

        public ChangeProfileImageTask(String path) {
            this.imagePath = path;
            // Registered at construction so backend error events raised during the upload reach
            // this task.
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on the background thread; a null result is treated as failure in onPostExecute.
            Boolean success = BackendManager.changeProfilePicture(this.imagePath);

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Unregistering before the result is checked means every finished task leaves the bus,
            // whether the upload succeeded or not.
            EventBus.getDefault().unregister(this);

            // On success the adapter keeps the image the picker already put in the profile row.
            if (success != null && success) {
                // do nothing
                return;
            }

            // Passing null resets the profile row picture after a failed upload.
            adapter.setNewProfilePicture(null);
            ToastUtil.makeToastAndShow(SettingsActivity.this, R.string.error_loading_photo, Toast.LENGTH_LONG);
        }

        /**
         * Called by the event bus for each backend error posted while this task is registered; a
         * later event overwrites an earlier one.
         */
        public void onEvent(OnBackendErrorEvent event) {
            this.errorResponse = event;
        }
    }
}
