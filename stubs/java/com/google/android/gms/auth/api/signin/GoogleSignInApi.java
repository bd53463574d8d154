// Stand-in for Google Play services' GoogleSignInApi: the sign-in intent carries the one stand-in account, which stays signed in until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String EXTRA_ID_TOKEN = "standin.google.ID_TOKEN";
    public static final String EXTRA_EMAIL = "standin.google.EMAIL";

    private static String accountIdToken = "google-standin-id-token";
    private static String accountEmail = "google.standin@example.com";
    private static GoogleSignInAccount signedInAccount;

    /**
     * Sets the stand-in account the next sign-in intent carries.
     */
    public static void setAccount(String idToken, String email) {
        accountIdToken = idToken;
        accountEmail = email;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(EXTRA_ID_TOKEN, accountIdToken)
                .putExtra(EXTRA_EMAIL, accountEmail);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID_TOKEN) == null) {
            return new GoogleSignInResult(null);
        }
        signedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL));
        return new GoogleSignInResult(signedInAccount);
    }

    /**
     * Always completes at once, with the last account read from an intent, or none before sign-in
     * or after signOut; in Play services the result may still be pending.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(signedInAccount));
    }

    public OptionalPendingResult<Status> signOut(GoogleApiClient client) {
        signedInAccount = null;
        return new OptionalPendingResult<>(new Status());
    }
}
