/*
 * Collects a username and a terms acceptance to finish a first Google or Facebook sign-in. The
 * submit button or the keyboard Done action calls onSubmit, which validates the input on the UI
 * thread and then starts SignupTask. The task first tries to log in with the provider credentials.
 * If the backend does not then report a logged-in session, the task checks that the username is
 * free and creates the account through the matching Google or Facebook REST call. doPostExecute
 * either stores the user and goes home, or flags the username or shows an error, and the
 * submitting and toHome flags keep repeated taps from starting a second run.
 */
package com.garvolin.gui.activity;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.backend.GoogleHelper;
import com.garvolin.core.backend.Services;
import com.garvolin.core.gcm.PushNotificationsHelper;
import com.garvolin.core.model.ErrorResponse;
import com.garvolin.core.model.OneValueServerAnswer;
import com.garvolin.core.model.User;
import com.garvolin.core.model.UserToCreate;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.CoreUtils;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ValidationUtil;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class SignupUsernameActivity extends BaseActivity {

    private static final boolean VERBOSE_ERROR = false;
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    private static final boolean DEBUG_VERBOSE = true;

    private EditText editUsername;
    private View ivWrongUsername;
    private GoogleHelper googleHelper;
    private ImageView checkboxAcceptTerms;

    /**
     * Intent extra key. When it is true, SignupTask takes the Google path; when it is absent or
     * false, it takes the Facebook path.
     */
    public static final String EXTRA_IS_GOOGLE_SIGN_IN = "EXTRA_IS_GOOGLE_SIGN_IN";

    private boolean isGoogleSignIn;
    /**
     * Set at the start of onSubmit and cleared on a validation failure or in doPostExecute, so a
     * second tap or Done press while a task is running is ignored.
     */
    private boolean submitting;
    /**
     * Set once a signup succeeds and navigation home has started. After that, onSubmit returns at
     * once without validating again.
     */
    private boolean toHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_username_t2);
        checkActionBarT2(R.layout.toolbar_t2_top_simple);

        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.sign_up));
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.VISIBLE);

        editUsername = (EditText) findViewById(R.id.editUsername);

        isGoogleSignIn = getIntent().getBooleanExtra(EXTRA_IS_GOOGLE_SIGN_IN, false);
        editUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done goes through the same path as the submit button. Returning false leaves the
                // action unconsumed, so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit(null);
                }
                return false;
            }
        });

        ivWrongUsername = findViewById(R.id.ivWrongUsername);
        ivWrongUsername.setVisibility(View.INVISIBLE);

        View.OnClickListener wrongUsernameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds a string resource id, set by validateUsername or doPostExecute,
                // and only a positive id shows a toast.
                int errorMessageId = (Integer) v.getTag();
                if (errorMessageId > 0) {
                    ToastUtil.makeToastAndShow(SignupUsernameActivity.this, errorMessageId, Toast.LENGTH_SHORT);
                }
            }
        };

        ivWrongUsername.setOnClickListener(wrongUsernameListener);

        View btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(v);
            }
        });

        googleHelper = new GoogleHelper(this);

        checkboxAcceptTerms = (ImageView) findViewById(R.id.checkboxAcceptTerms);
        checkboxAcceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the selected state, which serves as the checkbox value. Clearing the
                // filter removes the error tint that validateTerms adds after a submit without
                // acceptance.
                boolean selected = !checkboxAcceptTerms.isSelected();
                checkboxAcceptTerms.setSelected(selected);
                checkboxAcceptTerms.clearColorFilter();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onSubmit(View view) {
        if (submitting) return;
        submitting = true;

        // toHome means a previous run already succeeded, so nothing is sent again.
        if (toHome || !isValid()) {
            submitting = false;
            return;
        }

        // The text is read here on the UI thread and handed to the task, which works only with
        // this copy.
        final String username = editUsername.getText().toString();
        new SignupTask(username).execute();
    }

    private boolean validateUsername() {
        boolean valid = true;
        // Under the new theme, a non-zero result is an error message resource id and zero means
        // valid. The id is stored on the warning icon so that tapping it explains the problem.
        // Under the old theme, only a boolean is checked and the icon stays hidden.
        if (PrefsUtil.isNewTheme()) {
            int errorMessageResId = ValidationUtil.hasUsernameValidationError(editUsername);
            if (errorMessageResId != 0) {
                valid = false;
                ivWrongUsername.setVisibility(View.VISIBLE);
                ivWrongUsername.setTag(errorMessageResId);

            } else {
                ivWrongUsername.setVisibility(View.INVISIBLE);
            }
        } else {
            valid = ValidationUtil.isUsernameValid(editUsername);
            ivWrongUsername.setVisibility(View.INVISIBLE);
        }

        return valid;
    }

    private boolean validateTerms() {
        boolean valid = checkboxAcceptTerms.isSelected();
        if (!valid) {
            // The error tint stays until the user taps the checkbox again.
            checkboxAcceptTerms.setColorFilter(getResources().getColor(R.color.error_overlay), PorterDuff.Mode.SRC_ATOP);
        }

        return valid;
    }

    private boolean isValid() {
        // Both validators run before the results are combined, so the username icon and the terms
        // tint update in one pass. A short-circuit && would skip validateTerms whenever the
        // username fails.
        boolean usernameValid = validateUsername();
        boolean termsValid = validateTerms();
        return (usernameValid && termsValid);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (googleHelper != null) {
            googleHelper.onStart();
        }
    }

    /**
     * Runs the login and account-creation sequence in doInBackground and hands a User, or null, to
     * doPostExecute. isUsernameNotAvailable and errorResponse carry the reason for a failure
     * across to the post-execute step.
     */
    private class SignupTask extends DialogAsynTask<Void, Void, User> {
        private String username;
        private boolean isUsernameNotAvailable;
        ErrorResponse errorResponse;

        public SignupTask(String username) {
            super(SignupUsernameActivity.this);
            this.username = username;
        }

        @Override
        protected User doInBackground(Void... voids) {
            try {
                User user = null;
                // First login with the provider credentials. If it succeeds, hasLoggedIn is true,
                // no account is created, user stays null, and doPostExecute still goes home
                // because of the hasLoggedIn check.
                if (isGoogleSignIn) {
                    BackendManager.doFirstGoogleLogin(googleHelper.getId());
                } else {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    String token = accessToken.getToken();
                    BackendManager.doFirstFacebookLogin(token);
                }

                if (!BackendManager.hasLoggedIn()) {

                    Call<OneValueServerAnswer> call = Services.getRestService().usernameAvailable(username);
                    Response<OneValueServerAnswer> response = call.execute();
                    // The flag stays false when the response is null or unsuccessful, so account
                    // creation still goes ahead in that case.
                    if (response != null && response.isSuccessful()) {
                        OneValueServerAnswer answer = response.body();
                        // The answer value is true when the name is free, and the flag stores its
                        // negation. For example, a value of false sets the flag to true, skips
                        // creation and makes doPostExecute show the already-existing message.
                        isUsernameNotAvailable = !(Boolean) answer.getValue();
                    }

                    if (!isUsernameNotAvailable) {
                        // The payload carries a fixed user agent, the current language as the
                        // story locale, a push token only when one exists, and the username.
                        UserToCreate userToCreate = new UserToCreate();
                        userToCreate.setUserAgent("ANDROID");
                        userToCreate.setStoryLocale(CoreUtils.getCurrentLanguage());
                        if (PushNotificationsHelper.getRegistrationToken() != null) {
                            userToCreate.setPushNotificationToken(PushNotificationsHelper.getRegistrationToken());
                        }
                        userToCreate.setUsername(username);

                        Call<User> createAccountCall = null;
                        if (isGoogleSignIn) {
                            String googleId = googleHelper.getId();
                            String email = googleHelper.getEmail();

                            // For Google, the helper's id is sent in the access-token field,
                            // together with the Google email.
                            userToCreate.setGoogleAccessToken(googleId);
                            userToCreate.setEmail(email);
                            createAccountCall = Services.getRestService().googleCreateAccount(userToCreate);

                        } else {
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            String facebookToken = accessToken.getToken();
                            String email = FacebookHelper.getEmail();
                            userToCreate.setFacebookAccessToken(facebookToken);
                            userToCreate.setEmail(email);
                            createAccountCall = Services.getRestService().fbCreateAccount(userToCreate);
                        }
                        Response<User> createAccountResponse = createAccountCall.execute();
                        if (createAccountResponse != null && createAccountResponse.isSuccessful()) {
                            user = createAccountResponse.body();

                        } else {
                            try {
                                // A failed creation's error body is parsed as JSON into
                                // ErrorResponse, which manageErrorMessage shows later. An
                                // IOException leaves it null.
                                String rawResponse = createAccountResponse.errorBody().string();
                                Gson gson = new Gson();
                                errorResponse = gson.fromJson(rawResponse, ErrorResponse.class);
                            } catch (IOException ex) {
                                // errorResponse stays null and the generic error message is shown
                            }
                        }
                    }
                }

                return user;
            } catch (Exception ex) {
                // Any exception during login, the availability check or creation yields null,
                // which doPostExecute treats as a failure unless the backend already reports a
                // login.
                return null;
            }
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }

        @Override
        protected void doPostExecute(User user) {
            submitting = false;
            // Success means either a created user or a session from the first login. Only the
            // created-user case stores the user and marks the login, because in the other case
            // hasLoggedIn is already true.
            if (user != null || BackendManager.hasLoggedIn()) {
                toHome = true;
                if (!BackendManager.hasLoggedIn()) {
                    CorePrefsUtil.setLoggedInUser(user);
                    BackendManager.setLoggedIn();
                }

                NavigationUtil.toHome(SignupUsernameActivity.this);
            } else {
                if (isUsernameNotAvailable) {
                    ivWrongUsername.setVisibility(View.VISIBLE);
                    // Reuses the icon's click listener: with the tag set, callOnClick shows the
                    // already-existing toast at once.
                    ivWrongUsername.setTag(R.string.error_username_already_existing);
                    ivWrongUsername.callOnClick();
                } else {
                    ivWrongUsername.setVisibility(View.INVISIBLE);
                    // Any other failure hides the icon and shows the server's error, or the
                    // generic unknown-error message when errorResponse is null.
                    manageErrorMessage(errorResponse, R.string.register_error_unknown);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While an error dialog reference is held, Back closes that dialog instead of leaving the
        // screen.
        if (errorDialog != null) {
            errorDialog.closeDialog();
        } else {
            super.onBackPressed();
        }
    }
}
