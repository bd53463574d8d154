/*
 * Wraps the app's SharedPreferences from CorePrefsUtil with typed getters and setters for the
 * welcome flag, bookshelf layout, story font and a group of numbered settings. Numbered settings
 * are stored under PREF_SETTING followed by the integer id, so PREF_CURRENT_THEME (4) lands under
 * "PREF_SETTING4". setSettingValue sends some ids elsewhere: the story locale goes into the
 * logged-in user and the random-stories locale into CorePrefsUtil. A theme change also raises a
 * counter, and every write uses commit, so it finishes before the method returns.
 */
package com.garvolin.utils;

import android.content.SharedPreferences;

import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;

/**
 * Utility class for the app's preferences.
 */
public class PrefsUtil {

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    private static final String HAS_SHOWN_WELCOME = "HAS_SHOWN_WELCOME";
    private static final String BOOKSHELF_AS_LIST = "BOOKSHELF_AS_LIST";
    private static final String STORY_FONT = "STORY_FONT";
    /**
     * Ids for explanation screens; nothing in this class reads or stores them.
     */
    public static final int EXPLANATION_NEW_STORY = 1;
    public static final int EXPLANATION_SHOP = 2;
    public static final int EXPLANATION_BOOKSHELF = 3;
    public static final int EXPLANATION_DASHBOARD = 4;
    public static final int EXPLANATION_NEW_STORY_2 = 5;
    public static final int EXPLANATION_CHANGE_THEME = 6;
    /**
     * In-memory copy of the welcome flag: once setWelcomeShown has run in this process,
     * hasShownWelcome answers true without reading the store.
     */
    private static boolean hasShownWelcome = false;

    /************************************************
     * Native Android settings - Begin              *
     ************************************************/
    private static final String PREF_SETTING = "PREF_SETTING";
    /**
     * Ids of numbered settings; each id is part of its storage key, so renumbering one moves its
     * data to a different key.
     */
    public static final int PREF_POPULAR_STORY_LOCALE = 1;
    public static final int PREF_RANDOM_STORY_LOCALE = 2;
    public static final int PREF_STORY_LOCALE = 3;
    public static final int PREF_CURRENT_THEME = 4;
    public static final int PREF_THEME_CHANGE_COUNTER = 5;
    public static final int PREF_WRITE_STORY_LOCALE = 6;
    public static final int PREF_HAS_MY_MOVE_STORIES = 7;
    public static final int PREF_HAS_SHOWN_THEME_INFO = 8;
    /**
     * Values stored under PREF_CURRENT_THEME; getSettingValueString falls back to PREF_THEME_PAPER
     * when nothing is stored.
     */
    public static final String PREF_THEME_MODERN = "new";
    public static final String PREF_THEME_PAPER = "old";
    /************************************************
     * Native Android settings - End              *
     ************************************************/

    public static SharedPreferences getAppPrefs() {
        return CorePrefsUtil.getAppPrefs();
    }

    public static boolean hasShownWelcome() {
        return hasShownWelcome || getAppPrefs().getBoolean(HAS_SHOWN_WELCOME, false);
    }

    public static void setWelcomeShown() {
        hasShownWelcome = true;
        getAppPrefs().edit().putBoolean(HAS_SHOWN_WELCOME, true).commit();
    }

    public static boolean showBookshelfAsList() {
        SharedPreferences prefs = getAppPrefs();
        return prefs.getBoolean(BOOKSHELF_AS_LIST, false);
    }

    /**
     * Flips the stored list/grid flag and returns the new value; with nothing stored the flag
     * reads false, so the first call stores and returns true.
     */
    public static boolean toggleBookshelfModus() {
        SharedPreferences prefs = getAppPrefs();
        boolean bookshelfAsList = prefs.getBoolean(BOOKSHELF_AS_LIST, false);
        prefs.edit().putBoolean(BOOKSHELF_AS_LIST, !bookshelfAsList).commit();
        return !bookshelfAsList;
    }

    public static int getCurrentFont() {
        SharedPreferences prefs = getAppPrefs();
        return prefs.getInt(STORY_FONT, 0);
    }

    /**
     * Changes the selected font
     * @return The new font
     */
    public static int changeFont() {
        // Pre-increments before storing, so the stored and returned values match: a stored 2
        // becomes 3 and 3 is returned, and with nothing stored the first call gives 1.
        int font = getCurrentFont();
        getAppPrefs().edit().putInt(STORY_FONT, ++font).commit();
        return font;
    }

    /************************************************
     * Shared Preferences Implementation - Begin    *
     ************************************************/
    public static boolean isNewTheme() {
        // Only an exact "new" counts; since the stored default is "old", a fresh install reads as
        // the paper theme until a value is set.
        String themeValue = getSettingValueString(PREF_CURRENT_THEME);
        return themeValue != null && themeValue.equals(PrefsUtil.PREF_THEME_MODERN);
    }

    public static void setSettingValue(int key, String value) {
        // Ids without a case here, such as PREF_HAS_MY_MOVE_STORIES, are left unchanged; write
        // those through the typed setters.
        switch (key) {
            case PREF_POPULAR_STORY_LOCALE:
            case PREF_WRITE_STORY_LOCALE:
                setSettingValueString(key, value);
                break;
            case PREF_STORY_LOCALE: {
                // the story locale is stored with the logged in user
                User user = CorePrefsUtil.getLoggedInUser();
                // Reads, changes and writes back the whole user object, so this locale is not
                // under a PREF_SETTING key and getSettingValueString(PREF_STORY_LOCALE) does not
                // see it.
                user.setStoryLocale(value);
                CorePrefsUtil.setLoggedInUser(user);
                break;
            }
            case PREF_RANDOM_STORY_LOCALE:
                CorePrefsUtil.setRandomStoriesLocale(value);
                break;
            case PREF_CURRENT_THEME:
                setSettingValueString(key, value);
                // Every theme write adds one to the counter, even when the same theme is stored
                // again; the counter's default is 0, so the first change stores 1.
                setSettingValueInt(PREF_THEME_CHANGE_COUNTER, getSettingValueInt(PREF_THEME_CHANGE_COUNTER) + 1);
                break;
        }
    }

    public static void setSettingValueString(int key, String value) {
        getAppPrefs().edit().putString(PREF_SETTING + key, value).commit();
    }

    public static void setSettingValueInt(int key, int value) {
        getAppPrefs().edit().putInt(PREF_SETTING + key, value).commit();
    }

    public static void setSettingValueBoolean(int key, boolean value) {
        getAppPrefs().edit().putBoolean(PREF_SETTING + key, value).commit();
    }

    public static String getSettingValueString(int key) {
        // Defaults apply only when nothing is stored: the three locale ids fall back to the
        // logged-in user's story locale, the theme to "old", any other id to an empty string.
        String defaultValue = "";
        if (key == PREF_POPULAR_STORY_LOCALE) {
            User user = CorePrefsUtil.getLoggedInUser();
            defaultValue = user.getStoryLocale();
        } else  if (key == PREF_RANDOM_STORY_LOCALE) {
            User user = CorePrefsUtil.getLoggedInUser();
            defaultValue = user.getStoryLocale();
        } else  if (key == PREF_WRITE_STORY_LOCALE) {
            User user = CorePrefsUtil.getLoggedInUser();
            defaultValue = user.getStoryLocale();
        } else if (key == PREF_CURRENT_THEME) {
            defaultValue = PREF_THEME_PAPER;
        }
        SharedPreferences settings = getAppPrefs();
        return settings.getString(PREF_SETTING + key, defaultValue);
    }

    public static void removePreference(int key) {
        getAppPrefs().edit().remove(PREF_SETTING + key).commit();
    }

    public static int getSettingValueInt(int key) {
        // Integer settings default to -1, except the theme change counter, which starts at 0 so
        // counting can begin from it.
        int defaultValue = -1;
        if (key == PREF_THEME_CHANGE_COUNTER) {
            defaultValue = 0;
        }
        SharedPreferences settings = getAppPrefs();
        return settings.getInt(PREF_SETTING + key, defaultValue);
    }

    public static boolean getSettingValueBoolean(int key) {
        boolean defaultValue = false;
        SharedPreferences settings = getAppPrefs();
        return settings.getBoolean(PREF_SETTING + key, defaultValue);
    }
    /************************************************
     * Shared Preferences Implementation - End      *
     ************************************************/

    /**
     * Checks if app runs for the first time.
     * If so, first time setup will be done
     */
    public static void doFirstTimeCheck() {
        // The welcome flag is not set here, so until setWelcomeShown runs, each call stores the
        // modern theme again and raises the theme change counter.
        if (!hasShownWelcome()) {
            setSettingValue(PrefsUtil.PREF_CURRENT_THEME, PrefsUtil.PREF_THEME_MODERN);
        }
    }
}
