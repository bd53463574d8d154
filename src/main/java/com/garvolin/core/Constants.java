/*
 * Holds flags, preference keys, server endpoints, limits and time spans shared across the core
 * module. Each is static final with a constant value, so javac inlines it into every class that
 * reads it, and changing one means rebuilding those classes.
 */
package com.garvolin.core;

public class Constants {

	public static final boolean PRODUCTION_MODE = true;

	public static final boolean PRODUCTION_MODE_INTERNAL = false;

	public static final boolean RESET_PURCHASES = false;

	public static final boolean TEST_PURCHASE = false;

	private static final boolean RESET_PURCHASES_INTERNAL = false;

	public static final boolean ALLOW_PAGING_FOR_INVITABLE_FRIENDS = false;

	public static final long CONNECTION_TIMEOUT_SECONDS = 20;

	public static final String PREFERENCES_GOOGLE_CLOUD_MESSAGING = "PREFERENCES_GOOGLE_CLOUD_MESSAGING";

	public static final String PREFS_GOOGLE_CLOUD_MESSAGING_REGISTRATION_ID = "PREFS_GOOGLE_CLOUD_MESSAGING_REGISTRATION_ID";

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final int MAX_OTHER_USERS_IN_STORY_PREMIUM = 9;
	public static final int MAX_OTHER_USERS_IN_STORY_SIMPLE = 2;

	public static final int NUMBER_VISIBLE_POSTS_IN_LOCKED_STORY = 3;

	public static final int NUMBER_VISIBLE_POSTS_IN_TUTORIAL_STORY = 7;

	public static final int UNLOCK_UNPUBLISHED_STORY_COINS = 5;

	public static final int UNLOCK_PUBLISHED_STORY_COINS = 5;

	public static final String REST_BASE_DEV = "http://203.0.113.10:8081";

	public static final String REST_BASE_PROD = "https://api.storyapp.example";

	public static final String TAG = "TAS-core";

	public static final String PREFS_VERSION_CODE = "PREFS_VERSION_CODE";

	public static final int REMIND_RATE_ME_LATER_MIN_COUNTER = 20;
	public static final int REMIND_VERSION_LATER_MIN_COUNTER = 20;

	public static final String X_AUTH_TOKEN = "X-AUTH-TOKEN";

	public static final String FACEBOOK_PREVIEW_IMAGE_URL = "http://storyapp.example/img/icon.png";

	public static final String FACEBOOK_URL = "https://fb.me/YOUR_APP_LINK_ID";

	public static final String USER_AGENT = "ANDROID";

	public static final String RALVONO = "RALVONO";

	public static final String RALVONO_URL = "http://www.studio.example/";

	public static final String RICARDO = "AUTHOR";

	public static final String RICARDO_URL = "https://profile.example/author";

	public static final int UNLOCKED_STORIES_FOR_RATING = 3;

	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. The operands are int, but the
	 * product stays below int's maximum before it is widened to long.
	 */
	public static final long ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * FacebookHelper.getUserFriends compares this against elapsed currentTimeMillis, so it bounds
	 * the wait for an access token to 10,000 ms.
	 */
	public static final long MAX_ACCESS_TOKEN_WAITING_TIME = 10000;

	/**
	 * Sent as the Graph API "limit" parameter on each friends page request.
	 */
	public static final int FACEBOOK_PAGE_LIMIT = 1000;

	/**
	 * 6 × 3600 × 1000 = 21,600,000 ms, six hours, again computed in int without overflow.
	 */
	public static final long TIME_BEFORE_INVALIDATING_PROFILE_PICTURE = 6 * 3600 * 1000;
}
