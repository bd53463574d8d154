package com.garvolin.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvolin.core.model.User;
import com.google.gson.Gson;

/**
 * The app's shared preferences: session (user, token) and per-story state.
 */
public class CorePrefsUtil {

    private static final String PREFERENCES_NAME = "PREFERENCES_APP";

    private static final String LOGGED_IN_USER = "LOGGED_IN_USER";
    private static final String X_AUTH_TOKEN = "X_AUTH_TOKEN";
    private static final String BOOKSHELF_GENRE = "BOOKSHELF_GENRE";
    // the key PrefsUtil reads as setting PREF_RANDOM_STORY_LOCALE (2)
    private static final String RANDOM_STORIES_LOCALE = "PREF_SETTING2";
    private static final String EXPLANATION_SHOWN = "EXPLANATION_SHOWN_";
    private static final String CHAT_PUSH_NOTIFICATIONS_MUTE = "CHAT_PUSH_NOTIFICATIONS_MUTE";
    private static final String LAST_VISIBLE_CHAT_MESSAGE = "LAST_VISIBLE_CHAT_MESSAGE_";
    private static final String LAST_CHAT_MESSAGE_PN = "LAST_CHAT_MESSAGE_PN_";
    private static final String LAST_VISIBLE_POST = "LAST_VISIBLE_POST_";
    private static final String POST_TEXT = "POST_TEXT_";
    private static final String POST_NR = "POST_NR_";
    private static final String RATE_ME_ANSWERED = "RATE_ME_ANSWERED";
    private static final String RATE_ME_COUNTER = "RATE_ME_COUNTER";
    private static final String VERSION_REMINDED = "VERSION_REMINDED";
    private static final String VERSION_REMINDED_TIME = "VERSION_REMINDED_TIME";
    private static final String VERSION_SKIPPED = "VERSION_SKIPPED";

    // good experiences (stories started, published, unlocked) before asking for a rating
    private static final int RATE_ME_MIN_COUNTER = 3;
    private static final long REMIND_VERSION_LATER_MILLIS = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs;
    private static User loggedInUser;

    public static void initialize(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        loggedInUser = null;
    }

    public static SharedPreferences getAppPrefs() {
        return prefs;
    }

    /************************************************
     * Session                                      *
     ************************************************/

    /**
     * @return The logged in user (kept without password), null if nobody is logged in
     */
    public static synchronized User getLoggedInUser() {
        if (loggedInUser == null) {
            String json = prefs.getString(LOGGED_IN_USER, null);
            if (json != null) {
                loggedInUser = new Gson().fromJson(json, User.class);
            }
        }
        return loggedInUser;
    }

    public static synchronized void setLoggedInUser(User user) {
        loggedInUser = user.cloneWithoutPassword();
        prefs.edit().putString(LOGGED_IN_USER, new Gson().toJson(loggedInUser)).commit();
    }

    public static synchronized void removeLoggedInUser() {
        loggedInUser = null;
        prefs.edit().remove(LOGGED_IN_USER).remove(X_AUTH_TOKEN).commit();
    }

    public static boolean isLoggedIn() {
        return getLoggedInUser() != null;
    }

    public static String getXAuthToken() {
        return prefs.getString(X_AUTH_TOKEN, "");
    }

    public static void setXAuthToken(String token) {
        prefs.edit().putString(X_AUTH_TOKEN, token).commit();
    }

    /************************************************
     * Settings                                     *
     ************************************************/

    public static String getBookshelfGenre() {
        return prefs.getString(BOOKSHELF_GENRE, null);
    }

    public static void setBookshelfGenre(String genre) {
        prefs.edit().putString(BOOKSHELF_GENRE, genre).commit();
    }

    public static void setRandomStoriesLocale(String locale) {
        prefs.edit().putString(RANDOM_STORIES_LOCALE, locale).commit();
    }

    public static boolean hasShownExplanation(int explanationId) {
        return prefs.getBoolean(EXPLANATION_SHOWN + explanationId, false);
    }

    public static void setExplanationShown(int explanationId) {
        prefs.edit().putBoolean(EXPLANATION_SHOWN + explanationId, true).commit();
    }

    /************************************************
     * Chat                                         *
     ************************************************/

    public static boolean areChatPushNotificationsMute() {
        return prefs.getBoolean(CHAT_PUSH_NOTIFICATIONS_MUTE, false);
    }

    public static void switchChatPushNotificationsState(boolean mute) {
        prefs.edit().putBoolean(CHAT_PUSH_NOTIFICATIONS_MUTE, mute).commit();
    }

    /**
     * @return UUID time of the newest chat message the user has seen in the story, 0 if none
     */
    public static long getLastVisibleChatMessageTimestamp(String storyId) {
        return prefs.getLong(LAST_VISIBLE_CHAT_MESSAGE + storyId, 0);
    }

    public static void setLastVisibleChatMessageTimestamp(String storyId, long timestamp) {
        if (timestamp > getLastVisibleChatMessageTimestamp(storyId)) {
            prefs.edit().putLong(LAST_VISIBLE_CHAT_MESSAGE + storyId, timestamp).commit();
        }
    }

    /**
     * @return UUID time of the newest chat message notified by push in the story, 0 if none
     */
    public static long getLastChatMessagePNTimestamp(String storyId) {
        return prefs.getLong(LAST_CHAT_MESSAGE_PN + storyId, 0);
    }

    /**
     * Stores the time of a chat message notified by push.
     *
     * @return false if a message as new or newer was already notified (nothing stored)
     */
    public static boolean setLastChatMessagePNTimestamp(String storyId, long timestamp) {
        if (timestamp <= getLastChatMessagePNTimestamp(storyId)) {
            return false;
        }
        prefs.edit().putLong(LAST_CHAT_MESSAGE_PN + storyId, timestamp).commit();
        return true;
    }

    /************************************************
     * Stories                                      *
     ************************************************/

    public static int getLastVisiblePost(String storyId) {
        return prefs.getInt(LAST_VISIBLE_POST + storyId, 0);
    }

    public static void setLastVisiblePost(String storyId, int lastVisiblePost) {
        prefs.edit().putInt(LAST_VISIBLE_POST + storyId, lastVisiblePost).commit();
    }

    public static void deleteLastVisiblePost(String storyId) {
        prefs.edit().remove(LAST_VISIBLE_POST + storyId).commit();
    }

    /**
     * Keeps the text of a post being written (or edited) so it survives leaving the story.
     */
    public static void persistPost(String storyId, int postNr, String text, boolean editing) {
        String key = postKey(storyId, editing);
        prefs.edit().putString(POST_TEXT + key, text).putInt(POST_NR + key, postNr).commit();
    }

    /**
     * @return The kept text of the post number postNr, null if none was kept for that post
     */
    public static String loadPersistedPost(String storyId, int postNr, boolean editing) {
        String key = postKey(storyId, editing);
        if (prefs.getInt(POST_NR + key, -1) != postNr) {
            return null;
        }
        return prefs.getString(POST_TEXT + key, null);
    }

    public static void clearPost(String storyId, boolean editing) {
        String key = postKey(storyId, editing);
        prefs.edit().remove(POST_TEXT + key).remove(POST_NR + key).commit();
    }

    private static String postKey(String storyId, boolean editing) {
        return storyId + (editing ? "_EDIT" : "");
    }

    /************************************************
     * Rate me / new version dialogs                *
     ************************************************/

    public static void storyStarted() {
        increaseRateMeCounter();
    }

    public static void storyPublished() {
        increaseRateMeCounter();
    }

    public static void onStoryUnlocked() {
        increaseRateMeCounter();
    }

    /**
     * A bad experience: counting good ones starts again.
     */
    public static void storyRejectedLeftOrKicked() {
        remindRateMeLater();
    }

    private static void increaseRateMeCounter() {
        prefs.edit().putInt(RATE_ME_COUNTER, prefs.getInt(RATE_ME_COUNTER, 0) + 1).commit();
    }

    public static boolean canShowRateMeDialog() {
        return !prefs.getBoolean(RATE_ME_ANSWERED, false)
                && prefs.getInt(RATE_ME_COUNTER, 0) >= RATE_ME_MIN_COUNTER;
    }

    public static void answeredRateMe() {
        prefs.edit().putBoolean(RATE_ME_ANSWERED, true).commit();
    }

    /**
     * Asks again after RATE_ME_MIN_COUNTER more good experiences.
     */
    public static void remindRateMeLater() {
        prefs.edit().putInt(RATE_ME_COUNTER, 0).commit();
    }

    /**
     * @return false for a skipped version, and for a day after the user asked to be reminded later of it
     */
    public static boolean canShowVersionUpdateDialog(String version) {
        if (version.equals(prefs.getString(VERSION_SKIPPED, null))) {
            return false;
        }
        return !version.equals(prefs.getString(VERSION_REMINDED, null))
                || System.currentTimeMillis() - prefs.getLong(VERSION_REMINDED_TIME, 0) >= REMIND_VERSION_LATER_MILLIS;
    }

    public static void remindVersionLater(String version) {
        prefs.edit().putString(VERSION_REMINDED, version).putLong(VERSION_REMINDED_TIME, System.currentTimeMillis()).commit();
    }

    public static void skipVersion(String version) {
        prefs.edit().putString(VERSION_SKIPPED, version).commit();
    }
}
