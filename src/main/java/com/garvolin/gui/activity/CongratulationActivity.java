/*
 * Shows a congratulation message and lets the user go home, share the story link through a generic
 * share, or post it on Facebook. onCreate picks a layout by theme and builds the message from
 * intent extras: either a custom message, or a check of the logged-in user against a
 * comma-separated winner list. It then routes three buttons through one click listener. Both share
 * paths fetch the story URL through ShareStoryTask only while storyUrl is still null, then reuse
 * the cached value. A Facebook share first makes sure the user is logged in to Facebook, and
 * needToCheckFacebookShare carries the pending share across the login round trip into
 * onActivityResult.
 */
package com.garvolin.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.OneValueServerAnswer;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.DialogAsynTask;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ShareUtil;

import de.greenrobot.event.EventBus;

public class CongratulationActivity extends BaseActivity {

    private static final boolean DEBUG_VERBOSE_ERROR = true;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean VERBOSE = false;

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static final String EXTRA_STORY_TITLE = "EXTRA_STORY_TITLE";
    public static final String EXTRA_STORY_WINNER = "EXTRA_STORY_WINNER";
    public static final String EXTRA_STORY_BOOSTER = "EXTRA_STORY_BOOSTER";
    public static final String EXTRA_STORY_ID = "EXTRA_STORY_ID";

    /**
     * Set when the Facebook button is tapped and cleared once sharing proceeds. While it is set, a
     * successful onActivityResult resumes the share that was waiting on login.
     */
    private boolean needToCheckFacebookShare;
    private String storyId;
    /**
     * Link returned by the backend for storyId. It stays null until the first successful
     * ShareStoryTask, and after that both share buttons reuse it without another request.
     */
    private String storyUrl;
    /**
     * Replaced on every checkFacebookLogin call, and in checkFacebookShare when the dialog is
     * first built. onActivityResult forwards results to whichever instance is current.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    /**
     * Shares either through the Facebook dialog or through the generic share. The Facebook branch
     * does nothing while shareDialog is null, because only checkFacebookShare creates it.
     */
    private void share(String shareUrl, boolean isFacebook) {
        if (isFacebook) {
            if (shareDialog != null) {
                // The post text combines the story URL with the logged-in user's username.
                String content = getString(R.string.share_story, shareUrl, CorePrefsUtil.getLoggedInUser().getUsername());

                FacebookHelper.postOnFacebook(this, callbackManager, shareDialog, null, shareUrl, content);
            }
        } else {
            ShareUtil.shareUrl(this, shareUrl);
        }
    }

    /**
     * Asks the backend for the story's shareable URL behind a progress dialog that cannot be
     * cancelled, then either shares the URL or shows an error toast. The constructor registers the
     * task on the EventBus so it can catch backend error events raised during the request, and
     * doPostExecute unregisters it.
     */
    private class ShareStoryTask extends DialogAsynTask<Void, Void, OneValueServerAnswer> {

        private String storyId;
        private boolean facebookShare;
        private OnBackendErrorEvent errorResponse;

        public ShareStoryTask(String storyId, boolean facebookShare) {
            super(CongratulationActivity.this, R.style.CustomProgressDialog);
            this.storyId = storyId;
            this.facebookShare = facebookShare;

            // Register on Event Bus
            EventBus.getDefault().register(this);
        }

        @Override
        protected OneValueServerAnswer doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();

            // Returns null when the user is not logged in, and doPostExecute then reports the
            // default share error.
            return BackendManager.hasLoggedIn() ? BackendManager.shareStory(storyId) : null;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }

        @Override
        protected void doPostExecute(OneValueServerAnswer response) {

            // Un-register on Event Bus
            EventBus.getDefault().unregister(this);

            if (response != null) {
                // Cached on the activity, so later taps on either share button skip the request.
                storyUrl = (String) response.getValue();

                share(storyUrl, facebookShare);
            }
            else {
                // Picks the message in this order: the server error response's message, then the
                // event's plain error message, then the default share error string.
                String message = getString(R.string.story_share_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    }
                    else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(CongratulationActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        /**
         * EventBus calls this for each OnBackendErrorEvent posted while the task is registered.
         */
        public void onEvent(OnBackendErrorEvent response) {
            // Keep first error occurred
            if (errorResponse == null) {
                errorResponse = response;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme decides both the layout and which string resources the message uses below.
        boolean isNewTheme = PrefsUtil.isNewTheme();
        if (isNewTheme) {
            setContentView(R.layout.activity_congratulation_t2);
        }
        else {
            setContentView(R.layout.activity_congratulation);
        }

        checkActionBarT2();

        String customMsg = getIntent().getStringExtra(EXTRA_MESSAGE);
        TextView msgTv = (TextView) findViewById(R.id.tvCongratulationMsg);

        // Passed to ShareStoryTask whenever no URL has been cached yet.
        storyId = getIntent().getStringExtra(EXTRA_STORY_ID);

        // A custom message from the intent wins. The old theme wraps it in a format string, and
        // the new theme shows it as is.
        if (customMsg != null) {
            if (isNewTheme) {
                msgTv.setText(customMsg);
            }
            else {
                msgTv.setText(getString(R.string.congratulations_winner_msg_from_push, customMsg));
            }
        } else {
            String storyTitle = getIntent().getStringExtra(EXTRA_STORY_TITLE);
            String booster = getIntent().getStringExtra(EXTRA_STORY_BOOSTER);
            String winners = getIntent().getStringExtra(EXTRA_STORY_WINNER);

            String[] winnersArray;

            // Splits on exactly ", ", so "ann, bob" gives two names, while "ann,bob" stays the
            // single name "ann,bob" and matches neither user.
            if (winners != null) {
                if (winners.contains(", ")) {
                    winnersArray = winners.split(", ");
                }
                else {
                    winnersArray = new String[1];
                    winnersArray[0] = winners;
                }
            }
            else
                winnersArray = null;

            String username = CorePrefsUtil.getLoggedInUser().getUsername();
            boolean isWinner = false;

            // The logged-in username must equal one winner name exactly; the comparison is
            // case-sensitive.
            if (username != null && winnersArray != null) {
                for (String w : winnersArray) {
                    if (username.equals(w)) {
                        isWinner = true;
                        break;
                    }
                }
            }

            if (isWinner) {
                msgTv.setText(getString(isNewTheme ? R.string.congratulations_winner_msg_part1 : R.string.congratulations_winner_msg_complete, booster));
                // After a win, the message is formatted with the booster extra and the user's
                // inventory is reset.
                InventoryManager.resetUserInventory();
            }
            else {
                // Non-winners get a fixed message with no formatting arguments.
                msgTv.setText(isNewTheme ? R.string.congratulations_msg_part1 : R.string.congratulations_msg_complete);
            }
        }

        // Buttons
        View continueButton = findViewById(R.id.tvContinue);
        View shareButton = findViewById(R.id.ivShare);
        View facebookButton = findViewById(R.id.ivFacebook);

        View.OnClickListener perfomClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tvContinue:
                        NavigationUtil.toHome(CongratulationActivity.this);

                        break;

                    case R.id.ivShare:
                        if (storyUrl == null) {
                            new ShareStoryTask(storyId, false).execute();
                        } else {
                            share(storyUrl, false);
                        }

                        break;

                    case R.id.ivFacebook:
                        // Set before the attempt so that, if a login is needed first,
                        // onActivityResult knows to continue with the share.
                        needToCheckFacebookShare = true;
                        doFacebookShareIfPossible(true);
                }
            }
        };

        continueButton.setOnClickListener(perfomClick);
        shareButton.setOnClickListener(perfomClick);
        facebookButton.setOnClickListener(perfomClick);
    }

    /**
     * Creates a fresh CallbackManager and passes the login button to FacebookHelper, along with a
     * receiver that goes on to checkFacebookShare. When callOnClick is true, it clicks the button
     * to start the login at once.
     */
    private void checkFacebookLogin(boolean callOnClick) {
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        final Runnable receiver = new Runnable() {
            @Override
            public void run() {
                checkFacebookShare();
            }
        };
        FacebookHelper.checkLogin(this, callbackManager, loginButton, receiver);
        if (callOnClick)
            loginButton.callOnClick();
    }

    private void checkFacebookShare() {
        // The dialog and its callback manager are built once per activity, and the share callbacks
        // ignore every outcome.
        if (shareDialog == null) {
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

        doShare();
    }

    /**
     * Uses the same URL caching as the generic share button, but the target is Facebook.
     */
    private void doShare() {
        if (storyUrl == null) {
            new ShareStoryTask(storyId, true).execute();
        } else {
            share(storyUrl, true);
        }
    }

    /**
     * callOnClick is true after a button tap and false when called from onActivityResult, so a
     * returning login result does not click the login button again.
     */
    private void doFacebookShareIfPossible(boolean callOnClick) {
        if (FacebookHelper.isLoggedIn()) {
            needToCheckFacebookShare = false;

            checkFacebookShare();
        } else {
            checkFacebookLogin(callOnClick);
        }
    }

    @Override
    public void onBackPressed() {
        // Always go home instead of the default back behaviour
        NavigationUtil.toHome(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result so the Facebook SDK can deliver its login and share callbacks.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Continue the pending Facebook share after a successful login
        if (resultCode == RESULT_OK && needToCheckFacebookShare) {
            // Cleared before the retry so that a later result does not start a second share.
            needToCheckFacebookShare = false;

            doFacebookShareIfPossible(false);
        }
    }

}
