/*
 * Signs the user in by username and password, Facebook, Google, or by revalidating a stored
 * session, and offers password recovery. Each path runs a DialogAsynTask subclass that calls a
 * BackendManager method in the background. While it runs, the task listens on EventBus for
 * OnBackendErrorEvent, and in doPostExecute it either opens the home screen or shows the error it
 * captured. onResume starts token validation when preferences report a stored login, and finishes
 * a Facebook login begun from the custom button. onActivityResult sends Google sign-in results to
 * GoogleHelper and all other results to the Facebook CallbackManager.
 */
package com.garvolin.gui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.backend.GoogleHelper;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.SoftKeyboardUtil;
import com.garvolin.utils.ValidationUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IRecoverPasswordDialog;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity {
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    /**
     * Intent extra; when true, onCreate opens an error dialog about the rejected privacy policy as
     * soon as the screen appears.
     */
    public static final String EXTRA_FORCED_LOGOUT_AFTER_PRIVACY_DIALOG = "EXTRA_FORCED_LOGOUT_AFTER_PRIVACY_DIALOG";
    /**
     * Intent extra; when true, a back press with no dialog open goes to the signup screen through
     * NavigationUtil.toSignup instead of finishing normally.
     */
    public static final String EXTRA_BACK_TO_CHOICE = "EXTRA_BACK_TO_CHOICE";

    // context stuff
    private boolean keyboardIsOpen;
    /**
     * Hosts the custom dialogs and is the view SoftKeyboardUtil watches for keyboard changes.
     */
    private ScrollView customDialogContainer;
    /**
     * Non-null only while the password-recovery dialog is open; onCloseDialog resets it, and
     * onBackPressed and the keyboard listener check it before use.
     */
    private IRecoverPasswordDialog customDialog;
    /**
     * Needs every activity result whose request code is not GoogleHelper.RC_SIGN_IN, so that the
     * Facebook SDK login can complete.
     */
    private CallbackManager callbackManager;
    private GoogleHelper googleHelper;

    // form
    private EditText editUsername;
    private EditText editPassword;
    /**
     * True when preferences report a stored login. It makes onResume validate the token and makes
     * onCreate skip FacebookHelper.checkLogin.
     */
    private boolean doLogin;

    // checks
    private boolean isDoingLogin;
    /**
     * Set by the custom Facebook button. The next onResume reads it to run doFacebookLogin, which
     * also stops stored-login validation in that onResume, and then clears it.
     */
    private boolean clickedOnFacebook;
    private boolean goBackToChoice;

    // soft keyboard
    private SoftKeyboardUtil sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_t2);
        // get data
        if (CorePrefsUtil.isLoggedIn()) {
            // Only marks that a stored session exists; validation is deferred to onResume.
            doLogin = true;
        }

        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.login));

        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.GONE);

        enableHtmlLinksInTextView(R.id.tvGoToSignup);

        // Read once here and used only by onBackPressed.
        goBackToChoice = getIntent().getBooleanExtra(EXTRA_BACK_TO_CHOICE, false);
        boolean forcedLogoutAfterPrivacyDialog = getIntent().getBooleanExtra(EXTRA_FORCED_LOGOUT_AFTER_PRIVACY_DIALOG, false);

        // elements
        customDialogContainer = (ScrollView) findViewById(R.id.dialogContainer);
        editUsername = (EditText) findViewById(R.id.editUsername);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // Only the IME "done" action submits the form. Returning false still lets
                        // the editor run its default handling of the action.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            LoginActivity.this.onLogin(null);
                        }
                        return false;
                    }
                });
        // facebook stuff
        callbackManager = CallbackManager.Factory.create();
        final LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        final View mockFacebookButton = findViewById(R.id.facebookButton);
        final Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                doFacebookLogin();
            }
        };

        // With no Facebook session, the click is forwarded to the SDK LoginButton, and the backend
        // login then happens in onResume. With a session already present, the backend login runs
        // at once.
        mockFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLogged = FacebookHelper.isLoggedIn();
                LoginActivity.this.clickedOnFacebook = true;
                if (!isLogged) {
                    // the Facebook login is completed inside onResume
                    loginButton.callOnClick();
                } else {
                    onSuccess.run();
                }
            }
        });

        // With a stored login pending validation, the Facebook session check is skipped so that a
        // second login does not compete with InitializationTask.
        if (!doLogin) {
            FacebookHelper.checkLogin(this, callbackManager, loginButton, onSuccess);
        }

        googleHelper = new GoogleHelper(this);

        // soft keyboard
        sku = new SoftKeyboardUtil(this, customDialogContainer, false);

        // listeners
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin(v);
            }
        });
        // After a forced logout, username autofill is turned off on Android O and later, and the
        // privacy error dialog is shown. The errorDialog field is cleared when that dialog closes,
        // so onBackPressed no longer targets it.
        if (forcedLogoutAfterPrivacyDialog) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                editUsername.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
            errorDialog = CustomDialogsFactory.showErrorDialog(this, customDialogContainer, R.string.privacy_policy_rejected, 0,
                    new ICustomDialog.Listener() {
                        @Override
                        public void onCloseDialog() {
                            errorDialog = null;
                        }

                        @Override
                        public boolean onClickPositiveButton() {
                            return false;
                        }
                    });
        } else {
            // A stored-login start also turns off username autofill on Android O and later, but
            // shows no dialog.
            if (doLogin) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    editUsername.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }
            }
        }
    }

    /**
     * Do facebook login to the server. Assumes that you are already logged to
     * facebook
     */
    private void doFacebookLogin() {
        // Starts nothing if the backend is already logging in or logged in. The button, onResume
        // and the checkLogin callback can all reach this method, so this check prevents duplicate
        // tasks; a null current token also means nothing happens.
        if (!BackendManager.isDoingLogin() && !BackendManager.hasLoggedIn()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                new FacebookLoginAsyncTask(accessToken.getToken())
                        .execute();
            }
        }
    }

    /**
     * With no Google session, GoogleHelper starts the sign-in flow and the result comes back
     * through onActivityResult; otherwise the backend login runs with the current Google id.
     */
    public void onGoogleSignup(View v) {
        if (!googleHelper.isLoggedIn()) {
            googleHelper.doLogin();
        } else {
            doGoogleLogin();
        }
    }

    private void doGoogleLogin() {
        new GoogleLoginAsyncTask(googleHelper.getId()).execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        googleHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check stored login
        if (doLogin && !isDoingLogin && !clickedOnFacebook && !BackendManager.hasLoggedIn()) {
            isDoingLogin = true;
            new InitializationTask().execute();
        }

        // Completes a Facebook login that the custom button handed to the SDK; clearing the flag
        // stops later resumes from repeating it.
        if (clickedOnFacebook) {
            doFacebookLogin();
            clickedOnFacebook = false;
        }

        // Paired with the unregister in onPause, so OnClickLinkEvent is handled only while the
        // activity is resumed.
        EventBus.getDefault().register(this);

        // start listening soft keyboard
        sku.setListener(new SoftKeyboardUtil.Listener() {
            @Override
            public void onVisibilityChange(boolean isVisible) {
                LoginActivity.this.keyboardIsOpen = isVisible;
                if (customDialog != null) {
                    customDialog.setSoftKeyboardVisible(keyboardIsOpen, sku.getKeyboardHeight());
                }
            }

            @Override
            public void onLayoutChange() {
                // nothing
            }
        });
        sku.onResume();
    }

    public void onLogin(View view) {
        if (!isValid()) {
            return;
        }

        // Both fields are known to be non-empty at this point; the raw text goes to the backend in
        // the background task.
        new LoginAsyncTask(editUsername.getText().toString(), editPassword.getText().toString()).execute();
    }

    /**
     * Username/password login. The constructor registers on EventBus so that any
     * OnBackendErrorEvent posted during the call is stored, the latest one winning; doPostExecute
     * unregisters before acting on the result.
     */
    private class LoginAsyncTask extends
            DialogAsynTask<Void, Void, Boolean> {
        OnBackendErrorEvent errorResponse;
        private String username;
        private String password;

        public LoginAsyncTask(String username, String password) {
            super(LoginActivity.this);
            this.username = username;
            this.password = password;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // If the login does not report success, waits 500 ms and reads hasLoggedIn again.
                // Exceptions fall through to the same check, so the result always comes from
                // BackendManager.hasLoggedIn().
                BackendManager.doFirstLogin(username, password);
                if (!BackendManager.hasLoggedIn()) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
            }
            return BackendManager.hasLoggedIn();
        }

        @Override
        protected void doPostExecute(Boolean result) {
            EventBus.getDefault().unregister(this);
            if (result) {
                NavigationUtil.toHome(LoginActivity.this);
            } else {
                // errorResponse may still be null if no error event arrived; manageErrorMessage
                // also receives the login_error string.
                manageErrorMessage(errorResponse, R.string.login_error);
            }
        }

        public void onEvent(OnBackendErrorEvent result) {
            errorResponse = result;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Same flow as LoginAsyncTask using a Facebook access token; on failure it also ends the
     * Facebook session through FacebookHelper.logout.
     */
    private class FacebookLoginAsyncTask extends
            DialogAsynTask<Void, Void, Boolean> {
        OnBackendErrorEvent errorResponse;
        private String facebookAccessToken;

        public FacebookLoginAsyncTask(String facebookToken) {
            super(LoginActivity.this);
            this.facebookAccessToken = facebookToken;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                BackendManager.doFirstFacebookLogin(facebookAccessToken);
                if (!BackendManager.hasLoggedIn()) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
            }
            return BackendManager.hasLoggedIn();
        }

        @Override
        protected void doPostExecute(Boolean result) {
            EventBus.getDefault().unregister(this);
            if (result) {
                NavigationUtil.toHome(LoginActivity.this);
            } else {
                manageErrorMessage(errorResponse, R.string.login_error);
                FacebookHelper.logout();
            }
        }

        public void onEvent(OnBackendErrorEvent result) {
            errorResponse = result;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Same flow as LoginAsyncTask using the Google id; on failure it also signs out through
     * googleHelper.doLogout.
     */
    private class GoogleLoginAsyncTask extends
            DialogAsynTask<Void, Void, Boolean> {
        OnBackendErrorEvent errorResponse;
        private String googleId;

        public GoogleLoginAsyncTask(String googleId) {
            super(LoginActivity.this);
            this.googleId = googleId;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                BackendManager.doFirstGoogleLogin(googleId);
                if (!BackendManager.hasLoggedIn()) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
            }
            return BackendManager.hasLoggedIn();
        }

        @Override
        protected void doPostExecute(Boolean result) {
            EventBus.getDefault().unregister(this);
            if (result) {
                NavigationUtil.toHome(LoginActivity.this);
            } else {
                manageErrorMessage(errorResponse, R.string.login_error);
                googleHelper.doLogout();
            }
        }

        public void onEvent(OnBackendErrorEvent result) {
            errorResponse = result;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * The password is checked only when the username is filled, so an empty username
     * short-circuits the check.
     */
    private boolean isValid() {
        boolean isValid = ValidationUtil.isFilled(editUsername);
        if (isValid) isValid = ValidationUtil.isFilled(editPassword);
        return isValid;
    }

    public void onRestorePasswordClick(View view) {
        // The positive handler starts RestorePasswordTask only when the email is valid and returns
        // false; a successful task closes the dialog itself.
        customDialog = CustomDialogsFactory.showPasswordRecoveryDialog(this, customDialogContainer, new ICustomDialog.Listener() {
            @Override
            public boolean onClickPositiveButton() {
                if (customDialog != null && customDialog.isValidEmail()) {
                    String email = customDialog.getEmail();
                    new RestorePasswordTask(email).execute();
                }
                return false;
            }

            @Override
            public void onCloseDialog() {
                customDialog = null;
            }
        });
    }

    /**
     * Sends a password-reset request for the given email. Errors are captured over EventBus the
     * same way as in the login tasks.
     */
    private class RestorePasswordTask extends
            DialogAsynTask<Void, Void, Boolean> {
        private String email;
        private OnBackendErrorEvent errorResponse;

        public RestorePasswordTask(String email) {
            super(LoginActivity.this);
            this.email = email;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return BackendManager.restorePassword(email);
        }

        @Override
        protected void doPostExecute(Boolean result) {
            EventBus.getDefault().unregister(this);
            // The null check guards unboxing of the Boolean result.
            if (result != null && result) {
                ToastUtil.makeToastAndShow(LoginActivity.this, R.string.password_reset_successful, Toast.LENGTH_LONG);
                customDialog.closeKeyboard();
                customDialog.closeDialog();
            } else {
                // The extra true argument tells this call apart from the login error calls, which
                // use the two-argument form.
                manageErrorMessage(errorResponse, R.string.reset_password_error, true);
            }
        }

        public void onEvent(OnBackendErrorEvent result) {
            errorResponse = result;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the layers in order: the error dialog, then the recovery dialog (keyboard
        // first, or the dialog), then the signup choice screen if requested, and only then the
        // default behavior.
        if (errorDialog != null) {
            errorDialog.closeDialog();
        } else if (customDialog != null) {
            customDialog.closeKeyboardOrDialog();
        } else if (goBackToChoice) {
            NavigationUtil.toSignup(this, false, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Inner class that handles user initialization
     */
    private class InitializationTask extends DialogAsynTask<Void, Void, Boolean> {
        private OnBackendErrorEvent errorResponse;

        public InitializationTask() {
            super(LoginActivity.this);
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                BackendManager.validateToken();
            } catch (Exception e) {
            }
            return BackendManager.hasLoggedIn();
        }

        @Override
        protected void doPostExecute(Boolean result) {
            EventBus.getDefault().unregister(this);
            if (result) {
                NavigationUtil.toHome(LoginActivity.this);
            } else {
                manageErrorMessage(errorResponse, R.string.login_error);
            }
            isDoingLogin = false;
        }

        public void onEvent(OnBackendErrorEvent res) {
            // Unlike the login tasks, keeps only the first error event, so later events cannot
            // overwrite it.
            if (errorResponse == null) errorResponse = res;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GoogleHelper.RC_SIGN_IN) {
            // Only the Google request code goes to the sign-in handler; every other code goes to
            // the Facebook SDK.
            handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            // Pass the activity result back to the Facebook SDK
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        // On success the result is stored in GoogleHelper before doGoogleLogin, which reads the id
        // from it; on failure only a toast is shown.
        if (result.isSuccess()) {
            googleHelper.setResult(result);
            doGoogleLogin();
        } else {
            ToastUtil.makeToastAndShow(this, R.string.error_google_authentication, Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the onResume registration; the keyboard listener is removed before sku pauses.
        EventBus.getDefault().unregister(this);

        // stop listening soft keyboard
        sku.setListener(null);
        sku.onPause();
    }

    /**
     * Receives OnClickLinkEvent only while registered, between onResume and onPause, and hands it
     * to NavigationUtil.checkClickEvent.
     */
    public void onEvent(OnClickLinkEvent event) {
        NavigationUtil.checkClickEvent(this, event, null, true);
    }
}
