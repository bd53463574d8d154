// Stand-in for the Facebook SDK's LoginManager: signs the one stand-in account in and out.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.Profile;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private static String accountToken = "fb-standin-access-token";
    private static String accountUserId = "100000000000001";
    private static String accountEmail = "fb.standin@example.com";

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Sets the stand-in account the next sign-in uses.
     */
    public static void setAccount(String token, String userId, String email) {
        accountToken = token;
        accountUserId = userId;
        accountEmail = email;
    }

    public static String getAccountEmail() {
        return accountEmail;
    }

    /**
     * Signs in at once and returns the result, whereas the SDK opens a login screen and reports
     * through a callback.
     */
    public LoginResult logIn() {
        AccessToken accessToken = new AccessToken(accountToken, accountUserId);
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(accountUserId));
        return new LoginResult();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
