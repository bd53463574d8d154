/*
 * Runs the sign-up screen and decides on entry whether to show it at all. onCreate checks the
 * login and welcome preferences and may hand off to the home, login or welcome screen before any
 * layout is inflated. Otherwise it wires the email, username and password fields, whose focus
 * listeners validate locally and ask the server whether the email and username are free. A chosen
 * profile photo is decoded off the UI thread into preparedProfileImage and the cache file
 * profilePhoto.jpg, which RegisterAsyncTask later uploads with the user data. Facebook and Google
 * buttons lead to the username step instead of the form.
 */
package com.garvolin.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.utils.CommonUtils;
import com.ralvono.common.utils.ImageUtils;
import com.ralvono.common.widget.ToastUtil;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.gson.Gson;
import com.garvolin.App;
import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.backend.GoogleHelper;
import com.garvolin.core.backend.Services;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.core.gcm.PushNotificationsHelper;
import com.garvolin.core.model.ErrorResponse;
import com.garvolin.core.model.OneValueServerAnswer;
import com.garvolin.core.model.User;
import com.garvolin.core.model.UserToCreate;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.CoreUtils;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ShareUtil;
import com.garvolin.utils.ValidationUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.IImageSelectionDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * mTracker, errorDialog, manageErrorMessage and the action bar helpers used here are not declared
 * in this class, so they are inherited from BaseActivity or its ancestors.
 */
public class SignupActivity extends BaseActivity {

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;

    //activity extras
    public static final String EXTRA_SHOW_BACK_BUTTON = "EXTRA_SHOW_BACK_BUTTON";
    /**
     * When true, onCreate skips both the logged-in redirect and the welcome redirect, so the form
     * is always built; it is read with a default of false.
     */
    public static final String EXTRA_COME_FROM_LOGIN = "EXTRA_COME_FROM_LOGIN";


    /**
     * Created in onCreate, forwarded onStart, and used by onGoogleSignup and
     * handleGoogleSignInResult; it stays null when onCreate returns early.
     */
    private GoogleHelper googleHelper;
    private ImageView ivPhoto;
    private LoginButton loginButton;

    /**
     * Opens the username step with false; it is run by FacebookHelper after a Facebook login, and
     * directly by onFacebookSignup when Facebook reports an existing login.
     */
    private Runnable onSuccess;

    private EditText editUsername, editEmail, editPassword;

    /**
     * Set to true in doPostExecute once registration or login succeeds; from then on onSubmit
     * refuses to start another registration.
     */
    private boolean toHome;
    /**
     * Visibility shows whether a field has an error; the tag holds the string resource id of that
     * error, which wrongIconClickListener shows as a toast.
     */
    private View ivWrongEmail, ivWrongUsername, ivWrongPassword;

    /**
     * Stop a second availability request for the same field while one is pending; both onResponse
     * and onFailure clear them, so a failed request never blocks later checks.
     */
    private boolean isCheckingEmail, isCheckingUsername;

    /**
     * Container for displaying custom dialogs.
     */
    private ScrollView customDialogContainer;

    /**
     * Non-null while the image selection dialog is open; onCloseDialog clears it, uploadPhoto uses
     * it to avoid opening a second dialog, and onBackPressed closes it.
     */
    private IImageSelectionDialog imageSelectionDialog;

    /**
     * Written by the loader thread in loadBitmap and read on the UI thread, hence volatile; null
     * means no photo is ready, and isValid then rejects submission.
     */
    private volatile Bitmap preparedProfileImage;

    /**
     * Guards onSubmit against starting two registrations; it is cleared at once when validation
     * fails, or in doPostExecute when a task ran.
     */
    private boolean submitting;


    /**
     * Its selected state is the terms acceptance; validateTerms tints it when unchecked and a
     * click clears the tint.
     */
    private ImageView checkboxAcceptTerms;

    /**
     * Receives every activity result that is not a camera, file or Google sign-in result, so the
     * Facebook login callback can complete.
     */
    private CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check if came from login
        boolean isFromLogin = getIntent().getBooleanExtra(EXTRA_COME_FROM_LOGIN, false);
        // Three routes follow: logged-in preference (home, or login if the backend disagrees),
        // welcome never shown (welcome screen), or the form itself, with the back button only when
        // the intent carries EXTRA_SHOW_BACK_BUTTON.
        boolean showBackButton = false;
        /*if we are logged in*/
        if(CorePrefsUtil.isLoggedIn() && !isFromLogin){
            /*check if really logged in*/
            if(BackendManager.hasLoggedIn()){
                // Preferences and backend both report a login, so the user goes home; returning
                // here skips inflating the layout and every listener below.
                NavigationUtil.toHome(this);
                finish();
                return;
            } else if(!isFromLogin){
                /*go to login screen*/
                NavigationUtil.toLogin(this, false);
            }
        } else if(!PrefsUtil.hasShownWelcome()
                && !isFromLogin){
            //not logged in and we didn't show the welcome yet, show welcome
            NavigationUtil.toWelcome(this);;
            // finish and return mirror the logged-in case, so this screen never stays under the
            // welcome screen.
            finish();
            return;
        } else{
            //we are here because we come from the login or because we logged out and the
            //welcome screen is already shown then, we show it only if this event is launched with the
            //showBackButton extra
            showBackButton = getIntent().hasExtra(EXTRA_SHOW_BACK_BUTTON);

        }


        // Reached from the login screen, after a logout once the welcome was shown, or after the
        // login screen was started above without finishing this one.
        setContentView(R.layout.activity_signup_t2);


        //check action bar
        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        //set action bar title
        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.sign_up));
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        //hide back button if the option was not requested
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, (showBackButton ? View.VISIBLE : View.GONE));

        enableHtmlLinksInTextView(R.id.tvGoToLogin);


        ivWrongPassword = findViewById(R.id.ivWrongPassword);

        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton)findViewById(R.id.login_button);
        callbackManager = CallbackManager.Factory.create();

        // Shared by FacebookHelper.checkLogin and onFacebookSignup so both Facebook paths end in
        // the same username step.
        onSuccess = new Runnable() {
            @Override
            public void run() {
                NavigationUtil.toSignupUsername(SignupActivity.this, false);
            }
        };

        // Connects the Facebook LoginButton to callbackManager with onSuccess as the completion
        // action; onActivityResult forwards unmatched results to callbackManager, which lets that
        // action fire.
        FacebookHelper.checkLogin(this, callbackManager, loginButton, onSuccess, true);


        googleHelper = new GoogleHelper(this);


        // Host view into which CustomDialogsFactory places the image selection dialog.
        customDialogContainer = (ScrollView)findViewById(R.id.dialogContainer);
        ivPhoto = (ImageView)findViewById(R.id.signup_photoUpload);


        // Acts only when a field loses focus and is not empty: email and username get a local
        // check and then a server availability request, password only a local check.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(v.getId() == R.id.signup_email && editEmail.length() > 0){
                        // The local check runs first so its error icon shows even when a request
                        // is already pending; the server is asked only about well-formed
                        // addresses.
                        if(validateEmail() && !isCheckingEmail) {
                            isCheckingEmail = true;
                            Services.getRestService().emailAvailable(editEmail.getText().toString()).enqueue(new Callback<OneValueServerAnswer>() {
                                @Override
                                public void onResponse(Call<OneValueServerAnswer> call, Response<OneValueServerAnswer> response) {
                                    isCheckingEmail = false;
                                    if (response != null && response.isSuccessful()) {
                                        // The body value is cast to boolean, true meaning the
                                        // address is free; an unsuccessful response leaves the
                                        // icon as validateEmail set it.
                                        boolean emailAvailable = (boolean)response.body().getValue();
                                        ivWrongEmail.setVisibility(emailAvailable ? View.INVISIBLE : View.VISIBLE);
                                        ivWrongEmail.setTag(R.string.error_email_already_existing);
                                    }
                                }

                                @Override
                                public void onFailure(Call<OneValueServerAnswer> call, Throwable t) {
                                    // A network failure only releases the guard; no message is
                                    // shown and the field stays as validated locally.
                                    isCheckingEmail = false;
                                }
                            });
                        }
                    } else if(v.getId() == R.id.signup_username && editUsername.length() > 0){
                        if(validateUsername() && !isCheckingUsername) {
                            isCheckingUsername = true;
                            // Same pattern as the email check, using usernameAvailable and the
                            // username guard flag.
                            Services.getRestService().usernameAvailable(editUsername.getText().toString()).enqueue(new Callback<OneValueServerAnswer>() {
                                @Override
                                public void onResponse(Call<OneValueServerAnswer> call, Response<OneValueServerAnswer> response) {
                                    isCheckingUsername = false;
                                    if (response != null && response.isSuccessful()) {
                                        // True means the username is free, which hides the icon;
                                        // otherwise the icon shows the already-existing message.
                                        boolean usernameAvailable = (boolean)response.body().getValue();
                                        ivWrongUsername.setVisibility(usernameAvailable ? View.INVISIBLE : View.VISIBLE);
                                        ivWrongUsername.setTag(R.string.error_username_already_existing);
                                    }
                                }

                                @Override
                                public void onFailure(Call<OneValueServerAnswer> call, Throwable t) {
                                    isCheckingUsername = false;
                                }
                            });
                        }
                    } else if(v.getId() == R.id.signup_password && editPassword.length() > 0){
                        // Password has no server check; validatePassword only updates the icon
                        // under the new theme.
                        validatePassword();
                    }

                }else{
                    // Gaining focus has no effect besides logging the field height.
                    Log.i("GarvoLin", "SignupActivity - onFocusChange - viewHeight= " + v.getHeight());



                }
            }
        };

        editUsername = (EditText) findViewById(R.id.signup_username);
        editUsername.setOnFocusChangeListener(focusChangeListener);

        editPassword = (EditText) findViewById(R.id.signup_password);

        editEmail = (EditText) findViewById(R.id.signup_email);
        editEmail.setOnFocusChangeListener(focusChangeListener);
        // Pressing done on the email keyboard submits exactly like the button; returning false
        // leaves the action unconsumed so default handling still runs.
        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmit(null);
                }
                return false;
            }
        });

        ivWrongEmail = findViewById(R.id.ivWrongEmail);
        ivWrongUsername = findViewById(R.id.ivWrongUsername);
        // Icons start hidden; they only appear after a validation or availability check.
        ivWrongEmail.setVisibility(View.INVISIBLE);
        ivWrongUsername.setVisibility(View.INVISIBLE);


        // Shared by all three error icons; the tag is the string resource id stored by the last
        // check, and only positive ids produce a toast.
        View.OnClickListener wrongIconClickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int errorMessage = (int)v.getTag();
                if(errorMessage > 0){
                    ToastUtil.makeToastAndShow(SignupActivity.this, errorMessage, Toast.LENGTH_SHORT);
                }
            }
        };

        ivWrongEmail.setOnClickListener(wrongIconClickListener);
        ivWrongUsername.setOnClickListener(wrongIconClickListener);

        ivWrongPassword.setVisibility(View.INVISIBLE);
        ivWrongPassword.setOnClickListener(wrongIconClickListener);


        // Hides any soft keyboard on entry so the form opens without it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editUsername.getWindowToken(), 0);

        enableHtmlLinksInTextView(R.id.privacyText);

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(v);
            }
        });

        checkboxAcceptTerms = (ImageView)findViewById(R.id.checkboxAcceptTerms);
        // Toggles acceptance and drops any error tint that validateTerms applied.
        checkboxAcceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !checkboxAcceptTerms.isSelected();
                checkboxAcceptTerms.setSelected(selected);
                checkboxAcceptTerms.clearColorFilter();
            }
        });


    }


    /**
     * Closes the keyboard for the first focused field in the order username, password, email; null
     * checks cover calls before onCreate assigned the fields or after it returned early.
     */
    @Override
    protected void closeKeyboardIfOpen() {
        if (editUsername != null && editUsername.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            GUIUtils.checkAndCloseSoftKeyboardForView(imm, editUsername);
        } else if (editPassword != null && editPassword.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            GUIUtils.checkAndCloseSoftKeyboardForView(imm, editPassword);
        } else if (editEmail != null && editEmail.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            GUIUtils.checkAndCloseSoftKeyboardForView(imm, editEmail);
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Null when onCreate returned early for a redirect.
        if (googleHelper != null) googleHelper.onStart();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // EventBus registration lasts only from onResume to onPause, so link click events are
        // handled only while this screen is in front.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        mTracker.setScreenName("Sign Up Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * v is unused and may be null when called from the email keyboard; submission is blocked while
     * a task runs and after a successful registration.
     */
    public void onSubmit(View v) {

        if(!submitting){
            submitting = true;

            if (!toHome
                    && isValid()) {

                // The task clears submitting in doPostExecute, so the flag stays set for the whole
                // network round trip.
                new RegisterAsyncTask(editUsername.getText().toString(),
                        editPassword.getText().toString(), editEmail.getText().toString()).execute();

            }
            else{
                submitting = false;
            }
        }
    }

    /**
     * Under the new theme a nonzero error code shows the icon with that code as its message; under
     * the old theme only validity is returned and the icon is always hidden.
     */
    private boolean validateUsername(){
        boolean usernameValid = false;
        if(PrefsUtil.isNewTheme()){
            int usernameError = ValidationUtil.hasUsernameValidationError(editUsername);
            if(usernameError != 0){
                ivWrongUsername.setVisibility(View.VISIBLE);
                ivWrongUsername.setTag(usernameError);
            } else{
                usernameValid = true;
                ivWrongUsername.setVisibility(View.INVISIBLE);
            }
        } else{
            usernameValid = ValidationUtil.isUsernameValid(editUsername);
            ivWrongUsername.setVisibility(View.INVISIBLE);
        }
        return usernameValid;
    }

    /**
     * Unlike the other checks, the old theme path leaves the password icon as it was.
     */
    private boolean validatePassword(){
        boolean passwordValid = false;
        if(PrefsUtil.isNewTheme()){
            int passwordError = ValidationUtil.hasPasswordValidationError(editPassword);
            if(passwordError != 0){
                ivWrongPassword.setVisibility(View.VISIBLE);
                ivWrongPassword.setTag(passwordError);
            } else{
                passwordValid = true;
                ivWrongPassword.setVisibility(View.INVISIBLE);
            }
        } else{
            passwordValid = ValidationUtil.isPasswordValid(editPassword);
        }
        return passwordValid;
    }

    /**
     * Starts as valid and turns false only on an error; the second argument is passed as stands to
     * ValidationUtil in both themes.
     */
    private boolean validateEmail(){
        boolean emailValid = true;
        if(PrefsUtil.isNewTheme()){
            int emailError = ValidationUtil.hasEmailAddressValidationError(editEmail, true);
            if(emailError != 0){
                ivWrongEmail.setTag(emailError);
                ivWrongEmail.setVisibility(View.VISIBLE);
                emailValid = false;
            } else{
                ivWrongEmail.setVisibility(View.INVISIBLE);
            }
        } else{
            emailValid = ValidationUtil.isEmailAddress(editEmail, true);
            ivWrongEmail.setVisibility(View.INVISIBLE);
        }
        return emailValid;
    }

    /**
     * The tint it applies stays until the checkbox is clicked again.
     */
    private boolean validateTerms(){
        boolean termsAccepted = checkboxAcceptTerms.isSelected();
        if(!termsAccepted){
            checkboxAcceptTerms.setColorFilter(getResources().getColor(R.color.error_overlay), PorterDuff.Mode.SRC_ATOP);
        }
        return termsAccepted;
    }

    /**
     * The photo is checked first, so a missing photo gives only its toast and marks no field.
     */
    private boolean isValid(){

        if(preparedProfileImage == null){
            ToastUtil.makeToastAndShow(this, R.string.profile_image_is_mandatory, Toast.LENGTH_LONG);
            return false;
        }

        boolean valid = false;
        // All four checks run so every faulty field shows its icon; for example a bad username and
        // unchecked terms both get marked.
        if(PrefsUtil.isNewTheme()){
            boolean usernameValid = validateUsername();
            boolean passwordValid = validatePassword();
            boolean emailValid = validateEmail();
            boolean termsAccepted = validateTerms();
            valid = usernameValid && passwordValid && emailValid && termsAccepted;
        } else{
            valid = ValidationUtil.isUsernameValid(editUsername);
            if(valid){
                valid = ValidationUtil.isPasswordValid(editPassword);
            }
            if(valid){
                valid = ValidationUtil.isEmailAddress(editEmail, true);
            }
            if(valid){
                valid = validateTerms();
            }
        }
        return valid;
    }

    /**
     * Clearing focus fires the focus listener, so pending field edits get validated and checked
     * before the dialog opens.
     */
    public void uploadPhoto(View view) {
        if(editUsername.hasFocus()){
            editUsername.clearFocus();
        }
        if(editEmail.hasFocus()){
            editEmail.clearFocus();
        }
        if(editPassword.hasFocus()){
            editPassword.clearFocus();
        }
        // Opens the dialog only when none is showing; onCloseDialog resets the reference so a
        // later tap can open it again.
        if(imageSelectionDialog == null) {
            closeKeyboardIfOpen();
            imageSelectionDialog = CustomDialogsFactory.showImageSelectionDialog(this, customDialogContainer,
                    R.string.set_your_profile_photo, new IImageSelectionDialog.Listener() {
                        @Override
                        public void onCloseDialog() {
                            imageSelectionDialog = null;
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        // the camera and file request codes come from the image selection dialog
        if ((requestCode == Constants.REQUEST_CAMERA || requestCode == Constants.REQUEST_SELECT_FILE)
                ) {
            if (resultCode == RESULT_OK) {
                // The temp path is passed to CommonUtils along with the intent; a null pair means
                // no image could be taken over.
                Pair<Uri, String> uriPath = CommonUtils.getUriOrPathForImage(this, intent,
                        App.getTempDir() + File.separator + "tempImage.jpg");

                if(uriPath != null){
                    loadBitmap(uriPath.first, uriPath.second, ivPhoto);
                } else{
                    ToastUtil.makeToastAndShow(this, R.string.image_takeover_failed_dialog_title,
                            Toast.LENGTH_LONG);
                }
            }
        } else if(requestCode == RC_SIGN_IN){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleGoogleSignInResult(result);
        } else{
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }



    }

    /**
     * Disables the photo view and clears preparedProfileImage before loading, so isValid rejects a
     * submission until the new photo is ready.
     */
    private void loadBitmap(final Uri uri,
                            final String path, final ImageView iv) {
        iv.setClickable(false); // don't allow the user to change the image until it's loaded
        preparedProfileImage = null; // nor to send it until it's saved
        // Each call submits to a newly created cached thread pool; decoding and saving happen off
        // the UI thread.
        Executors.newCachedThreadPool().submit(new Runnable() {
            public void run() {
                Bitmap loadedImage = null;
                try {
                    // The same cache path is read by RegisterAsyncTask for upload, so this file
                    // must hold the final image.
                    String file = App.getAppContext().getCacheDir().getAbsolutePath() + "/profilePhoto.jpg";

                    // The image is decoded at the profile width and height constants and written
                    // to the cache file.
                    loadedImage = CommonUtils.getSelectedImage(SignupActivity.this, uri, path,
                            Constants.WIDTH_PROFILE_IMAGE, Constants.HEIGHT_PROFILE_IMAGE, file);

                    if(loadedImage == null){
                        preparedProfileImage = null;
                    } else{
                        // Only non-square images are cropped, and the cropped bitmap is saved
                        // again so the uploaded file matches what is shown.
                        if(loadedImage.getWidth() != loadedImage.getHeight()){
                            //prepare the profile image making it square along min size

                            loadedImage = CommonUtils.makeBitmapSquareAlongMinSize(loadedImage);
                            ImageUtils.saveBitmap(loadedImage, file, Bitmap.CompressFormat.JPEG);
                        }
                        preparedProfileImage = loadedImage;
                    }
                } catch(Exception e) {
                    // a failed load leaves loadedImage null and is reported below
                }

                // Captured as a final boolean so the UI runnable can read it; a null image means
                // loading failed.
                final boolean finalErrorOnLoading = loadedImage == null;
                // View changes must run on the UI thread; the photo view becomes clickable again
                // on success and on failure.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(finalErrorOnLoading){
                            ToastUtil.makeToastAndShow(SignupActivity.this, R.string.error_loading_photo,
                                    Toast.LENGTH_LONG);
                        } else{
                            ivPhoto.setImageBitmap(preparedProfileImage);
                        }
                        iv.setClickable(true);
                    }
                });

            }
        });
    }


    /**
     * Registers on EventBus in its constructor so any OnBackendErrorEvent posted during the work
     * is captured; doPostExecute unregisters it, and isCancelable returns false so the dialog
     * stays until the task ends.
     */
    private class RegisterAsyncTask extends DialogAsynTask<Void, Void, User> {

        private static final int ERROR_USERNAME_CHECK = 1;
        private static final int ERROR_EMAIL_CHECK = 2;
        private static final int ERROR_INVALID_USERNAME = 3;
        private static final int ERROR_INVALID_EMAIL = 4;
        private static final int ERROR_USER_CREATION = 5;

        /**
         * Stays -1 unless account creation fails, in which case it is set to ERROR_USER_CREATION;
         * -1 maps to the unknown error message in stringForError.
         */
        int errorCode = -1;

        private String username, password, email;
        OnBackendErrorEvent backendErrorEvent;
        ErrorResponse errorResponse;
        /**
         * Both stay false when a check request fails or is unsuccessful, so the task then goes on
         * to create the account.
         */
        private boolean isUsernameNotAvailable, isEmailNotAvailable;

        public RegisterAsyncTask(String username, String password, String email) {
            super(SignupActivity.this);
            this.username = username;
            this.password = password;
            this.email = email;

            EventBus.getDefault().register(this);
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }

        @Override
        protected User doInBackground(Void... voids) {
            User user = null;
            try {

                // Synchronous calls are fine here because doInBackground runs off the UI thread;
                // username is checked first, then email.
                retrofit2.Response<OneValueServerAnswer> response = Services.getRestService().usernameAvailable(username).execute();
                if (response != null && response.isSuccessful()) {
                    isUsernameNotAvailable = !(boolean)response.body().getValue();
                }
                response = Services.getRestService().emailAvailable(email).execute();
                if (response != null && response.isSuccessful()) {
                    isEmailNotAvailable = !(boolean)response.body().getValue();
                }

                // An account is created only when neither value is taken.
                if(!isUsernameNotAvailable
                        && !isEmailNotAvailable){

                    UserToCreate newUser = new UserToCreate();

                    newUser.setUserAgent("ANDROID");
                    newUser.setStoryLocale(CoreUtils.getCurrentLanguage());
                    // The push token is included only when one exists.
                    if (PushNotificationsHelper.getRegistrationToken() != null) {
                        newUser.setPushNotificationToken(PushNotificationsHelper.getRegistrationToken());
                    }

                    newUser.setUsername(username);
                    newUser.setPassword(password);
                    newUser.setEmail(email);

                    // Sends the cache file written by loadBitmap as the image part and the user as
                    // JSON in a text part.
                    RequestBody file = RequestBody.create(MediaType.parse("image/*"), new File(App.getAppContext().getCacheDir().getAbsolutePath() + "/profilePhoto.jpg"));
                    RequestBody userData = RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(newUser).toString());

                    Response<User> createResponse = Services.getRestService().createAccount(file, userData).execute();

                    if (createResponse != null
                            && createResponse.isSuccessful()) {
                        user = createResponse.body();
                    } else{
                        try {
                            // The server error body is parsed into ErrorResponse, which
                            // doPostExecute prefers over any backend event.
                            String errorString = createResponse.errorBody().string();
                            errorResponse = new Gson().fromJson(errorString, ErrorResponse.class);
                        } catch (IOException e) {
                            //error body could not be read, can be ignored
                        }
                        errorCode = ERROR_USER_CREATION;
                    }

                } else{
                    // When both are taken the credentials are treated as an existing account and
                    // BackendManager.doFirstLogin is tried; doPostExecute sees its outcome through
                    // BackendManager.hasLoggedIn. When only one is taken nothing is sent and user
                    // stays null.
                    if(isUsernameNotAvailable && isEmailNotAvailable){
                        BackendManager.doFirstLogin(username, password);
                    }
                }
            } catch (Exception ex) {
                // Any exception, from the network or parsing, ends in a null user and the error
                // path of doPostExecute.
                user = null;
            }
            return user;
        }

        @Override
        protected void doPostExecute(User user) {
            // Unregistering first stops further backend events reaching a finished task.
            EventBus.getDefault().unregister(this);
            submitting = false;
            // Succeeds either with a created user or with a login made in doInBackground; for
            // example both values taken and doFirstLogin succeeding gives a null user but a
            // logged-in backend, so it goes home without storing a user.
            if (user != null || BackendManager.hasLoggedIn()) {
                toHome = true;
                if (!BackendManager.hasLoggedIn()) {
                    CorePrefsUtil.setLoggedInUser(user);
                    BackendManager.setLoggedIn();
                }

                NavigationUtil.toHome(SignupActivity.this);
            } else{
                // Icons are updated from the server availability answers, overriding whatever the
                // focus checks showed.
                if(isUsernameNotAvailable){
                    ivWrongUsername.setVisibility(View.VISIBLE);
                    ivWrongUsername.setTag(R.string.error_username_already_existing);
                } else{
                    ivWrongUsername.setVisibility(View.INVISIBLE);
                }
                if(isEmailNotAvailable){
                    ivWrongEmail.setVisibility(View.VISIBLE);
                    ivWrongEmail.setTag(R.string.error_email_already_existing);
                } else{
                    ivWrongEmail.setVisibility(View.INVISIBLE);
                }
                // The generic error appears only when neither value was taken; a creation error
                // body gives register_error_user_creation, while an exception before creation
                // gives the unknown message with the captured backend event, which may be null.
                if (!isEmailNotAvailable && !isUsernameNotAvailable) {
                    if (errorResponse != null) {
                        manageErrorMessage(errorResponse,
                                stringForError());
                    } else {
                        manageErrorMessage(backendErrorEvent, stringForError());
                    }
                }
            }
        }

        /**
         * Keeps only the latest backend error event seen while the task was registered.
         */
        public void onEvent(OnBackendErrorEvent theEvent) {
            backendErrorEvent = theEvent;
        }

        /**
         * Maps errorCode to a message resource; any value not listed, including the initial -1,
         * gives register_error_unknown.
         */
        private int stringForError(){
            int errorMessage = 0;
            switch (errorCode) {
                case ERROR_USERNAME_CHECK:
                    errorMessage = R.string.register_error_username_check;
                    break;
                case ERROR_EMAIL_CHECK:
                    errorMessage = R.string.register_error_email_check;
                    break;
                case ERROR_INVALID_USERNAME:
                    errorMessage = R.string.register_error_invalid_username;
                    break;
                case ERROR_INVALID_EMAIL:
                    errorMessage = R.string.register_error_invalid_email;
                    break;
                case ERROR_USER_CREATION:
                    errorMessage = R.string.register_error_user_creation;
                    break;
                default:
                    errorMessage = R.string.register_error_unknown;
                    break;
            }
            return errorMessage;
        }
    }

    /**
     * NavigationUtil.checkClickEvent gets the event first; when it returns false the link URL is
     * opened by ShareUtil.openUrl.
     */
    public void onEvent(OnClickLinkEvent theEvent) {
        if(!NavigationUtil.checkClickEvent(this, theEvent, null, true)){
            ShareUtil.openUrl(this, theEvent.url);
        }
    }


    /**
     * Each back press closes one layer: the error dialog first, then the image dialog, and only
     * then the normal back action.
     */
    @Override
    public void onBackPressed() {
        if(errorDialog != null){
            errorDialog.closeDialog();
        } else if (imageSelectionDialog != null) {
            imageSelectionDialog.closeDialog();
        }else{
            super.onBackPressed();
        }

    }


    /**
     * Without a Facebook login, a programmatic click starts the LoginButton flow, whose result
     * comes back through onActivityResult and callbackManager to onSuccess.
     */
    public void onFacebookSignup(View v) {

        if(!FacebookHelper.isLoggedIn()){
            loginButton.callOnClick();
        } else{
            onSuccess.run();
        }
    }

    /**
     * onActivityResult passes results carrying RC_SIGN_IN to handleGoogleSignInResult; an existing
     * Google login goes straight to the username step.
     */
    public void onGoogleSignup(View v) {
        if(!googleHelper.isLoggedIn()){
            // trigger login
            googleHelper.doLogin();
        } else{
            NavigationUtil.toSignupUsername(SignupActivity.this, true);
        }
    }

    // ===========================================================
    // Google SignUp
    // ===========================================================

    private static final int RC_SIGN_IN = 9001;

    /**
     * On success the result is kept in googleHelper before opening the username step with true,
     * where Facebook passes false; a failure only shows a toast.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            googleHelper.setResult(result);
            NavigationUtil.toSignupUsername(SignupActivity.this, true);
        } else {
            ToastUtil.makeToastAndShow(this,R.string.error_google_authentication, Toast.LENGTH_LONG);
        }
    }



}
