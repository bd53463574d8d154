/*
 * Collects the sign-up fields through setters. There are no getters, so nothing in this class
 * reads the values back, and any field left unset stays null.
 */
package com.garvolin.core.model;

/**
 * Account data sent to the backend on sign up.
 */
public class UserToCreate {

    private String username;
    private String password;
    private String email;
    private String storyLocale;
    private String userAgent;
    private String pushNotificationToken;
    /**
     * The Facebook and Google tokens sit beside username and password, and the class itself
     * enforces no combination of them.
     */
    private String facebookAccessToken;
    private String googleAccessToken;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStoryLocale(String storyLocale) {
        this.storyLocale = storyLocale;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setPushNotificationToken(String pushNotificationToken) {
        this.pushNotificationToken = pushNotificationToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    public void setGoogleAccessToken(String googleAccessToken) {
        this.googleAccessToken = googleAccessToken;
    }
}
