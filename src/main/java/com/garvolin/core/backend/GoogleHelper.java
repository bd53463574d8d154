/*
 * Wraps Google Sign-In through a GoogleApiClient bound to one FragmentActivity. The constructor
 * asks for email and an ID token, doLogin opens the sign-in screen, and onStart tries a silent
 * sign-in whose outcome goes to setResult. The sign-in screen's result comes back to the activity
 * under RC_SIGN_IN, and nothing here reads it, so the activity has to pass it to setResult.
 * isLoggedIn, getId and getEmail read the stored result and give false or null until a successful
 * one is set.
 */
package com.garvolin.core.backend;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.garvolin.core.R;

public class GoogleHelper {

    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;

    /**
     * Request code passed to startActivityForResult, so the activity can recognise the sign-in
     * result among others.
     */
    public static final int RC_SIGN_IN = 9001;


    private FragmentActivity activity;

    private GoogleSignInResult result;
    private GoogleApiClient mGoogleApiClient;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private static GoogleHelper instance;

    /**
     * The ID token is requested for the client id in the server_client_id string resource.
     * enableAutoManage ties the client's connection to the activity's lifecycle, and connection
     * failures are ignored.
     */
    public GoogleHelper(FragmentActivity activity) {
        this.activity = activity;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(activity.getString(R.string.server_client_id))
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        //Intentionally left blank
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    public void doLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // Runs asynchronously; nothing is stored until the activity hands the returned result to
        // setResult.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Clears the result first so isLoggedIn turns false at once. Sign-out is sent only while the
     * client is connected; otherwise the Google session stays, and a later onStart silent sign-in
     * can restore it.
     */
    public void doLogout() {
        result = null;
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            //Intentionally left blank
                        }
                    });
        }
    }

    /**
     * Meant to run as the activity starts, so cached credentials restore the login without user
     * input.
     */
    public void onStart() {
        // Get an OptionalPendingResult from Google
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid the OptionalPendingResult will be "done" and the
            // GoogleSignInResult will be available instantly.
            setResult(opr.get());
        } else {
            // Otherwise wait for callback later.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    setResult(googleSignInResult);
                }
            });
        }
    }

    public boolean isLoggedIn() {
        return result != null && result.isSuccess();
    }

    /**
     * Stores any result, including a failure or null, so isLoggedIn always follows the latest one.
     */
    public void setResult(GoogleSignInResult result) {
        this.result = result;
        if (result != null && result.isSuccess()) {
            result.getSignInAccount();
        }
    }

    /**
     * Returns the ID token for the backend, not the account id; null when not logged in.
     */
    public String getId() {
        return isLoggedIn() ? result.getSignInAccount().getIdToken() : null;
    }

    /**
     * Null when not logged in.
     */
    public String getEmail() {
        return isLoggedIn() ? result.getSignInAccount().getEmail() : null;
    }
}
