/*
 * Wraps the Facebook SDK for login, email lookup, friend lists, link sharing and logout, all
 * through static methods and static state. checkLogin wires a LoginButton so that, once login
 * succeeds and a profile exists, the email may be fetched before the caller's runnable runs.
 * Friend lists are fetched page by page from the Graph API and collected in two static caches, one
 * for friends and one for invitable friends. Results go out on the default EventBus as
 * OnUpdatedFriendsListEvent or an error event, and later calls reuse a non-empty cache unless
 * needFriendsReset was called.
 */
package com.garvolin.core.backend;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.garvolin.core.Constants;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnFacebookEvent;
import com.garvolin.core.events.OnUpdatedFriendsListEvent;
import com.garvolin.core.model.User;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will provide all the necessary tools to communicate with Facebook
 */
public class FacebookHelper {

    //DEBUG PREFERENCES
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;

    private static boolean isRequestingEmail = false;
    /**
     * Set by findFacebookEmail when the Graph response holds an email; otherwise it keeps its
     * earlier value, which is null at first.
     */
    private static String email;
    /**
     * Friends from /me/friends, appended to across pages and reposted by getUserFriends while
     * non-empty.
     */
    private static List<User> userFriends;
    /**
     * Invitable friends from /me/invitable_friends; needFriendsReset does not clear this list.
     */
    private static List<User> allUserFriends;
    /**
     * Set on each successful login callback; 0 until the first one.
     */
    private static long lastLoginTime;
    private static boolean needFriendsReset;

    /**
     * Same as the five-argument overload, with no email lookup.
     */
    public static void checkLogin(Activity context, CallbackManager callbackManager, LoginButton loginButton, Runnable onFinished) {
        checkLogin(context, callbackManager, loginButton, onFinished, false);
    }

    /**
     * Registers the callback on the button, so it must run before the button is used. The SDK
     * delivers the result only when the activity forwards onActivityResult to callbackManager. On
     * cancel or error, onSuccess never runs.
     */
    public static void checkLogin(Activity context, CallbackManager callbackManager, LoginButton loginButton, final Runnable onSuccess, final boolean findEmail) {
        //Facebook login button required for handling events
        loginButton.setReadPermissions("email", "user_friends");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker mProfileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                lastLoginTime = System.currentTimeMillis();
                // If the SDK has not yet published the profile or token, waits for the first
                // profile change before going on. The tracker stops itself there, so it acts only
                // once.
                if (Profile.getCurrentProfile() == null || AccessToken.getCurrentAccessToken() == null) {
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            mProfileTracker.stopTracking();
                            if (findEmail) {
                                findFacebookEmail(onSuccess);
                            } else if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }
                    };
                    mProfileTracker.startTracking();
                } else {
                    if (findEmail) {
                        findFacebookEmail(onSuccess);
                    } else if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                //Intentionally left blank
            }
        });
    }

    /**
     * Requests id, name and email from the Graph "me" endpoint asynchronously. A missing email or
     * a null object throws inside the try and is ignored, so onFinished runs either way and login
     * still completes without an email.
     */
    private static void findFacebookEmail(final Runnable onFinished) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            email = object.getString("email");
                        } catch (Exception e) {
                        }

                        if (onFinished != null) {
                            onFinished.run();
                        }

                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();

    }

    /**
     * Reposts the cached friend list at once when it is non-empty and no reset is pending;
     * otherwise fetches again from the first page.
     */
    public static void getUserFriends() {
        if (userFriends != null && userFriends.size() != 0 && !needFriendsReset) {
            EventBus.getDefault().post(new OnUpdatedFriendsListEvent(userFriends));
        } else {
            // Empties the cache first so the new pages do not append to old entries. The flag is
            // cleared before the request starts.
            if (needFriendsReset) {
                userFriends = new ArrayList<>();
            }
            needFriendsReset = false;
            if (isLoggedIn()) {
                getUserFriends(0, false, null);
            } else {
                EventBus.getDefault().post(new OnFacebookEvent(OnFacebookEvent.Events.MissingLogin));
            }
        }
    }

    /**
     * Like getUserFriends for invitable friends, but with no reset path: a non-empty list is
     * always reused.
     */
    public static void getAllUserFriends() {
        if (allUserFriends != null && allUserFriends.size() != 0) {
            EventBus.getDefault().post(new OnUpdatedFriendsListEvent(allUserFriends));
        } else {
            if (isLoggedIn()) {
                getUserFriends(0, true, null);
            } else {
                EventBus.getDefault().post(new OnFacebookEvent(OnFacebookEvent.Events.MissingLogin));
            }
        }
    }


    /**
     * Requests one page; its callback calls this method again for the next page until no paging
     * data is left, then posts the whole collected list.
     */
    public static void getUserFriends(final int offset, final boolean getAllFriends, final String after) {
        final long startTime = System.currentTimeMillis();
        // Polls in 200 ms steps for an access token, so a caller on the main thread is blocked for
        // up to about 10 seconds. A timeout or an interrupt posts a FacebookFriends error and
        // stops loading.
        while (AccessToken.getCurrentAccessToken() == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.FacebookFriends));
                return;
            }
            if (System.currentTimeMillis() - startTime > Constants.MAX_ACCESS_TOKEN_WAITING_TIME) {
                EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.FacebookFriends));
                return;
            }
        }

        Bundle bundle = new Bundle();
        // Offset 0 means the first page, so the parameter is left out.
        if (offset > 0)
            bundle.putInt("offset", offset);
        if (after != null) {
            bundle.putString("after", after);
        }
        bundle.putInt("limit", Constants.FACEBOOK_PAGE_LIMIT);
        bundle.putString("fields", "id,name,picture.type(square).width(360)");

        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                int pagingOffset = 0;
                String pagingAfter = null;
                try {
                    // A null raw response ends paging and posts whatever has been collected so
                    // far.
                    if (response != null && response.getRawResponse() != null) {
                        JSONObject jsonResponse = response.getJSONObject();
                        JSONArray data = jsonResponse.getJSONArray("data");

                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jsonFriend = data.getJSONObject(i);
                                User user = new User();
                                // The picture URL is decoded as UTF-8 and used for both the photo
                                // and the thumbnail.
                                String url = URLDecoder.decode(jsonFriend.getJSONObject("picture").getJSONObject("data").getString("url"), "UTF-8");
                                user.setPhoto(url);
                                user.setPhotoTmb(url);
                                user.setFacebookName(jsonFriend.getString("name"));
                                user.setFacebookId(jsonFriend.getString("id"));
                                if (getAllFriends) {
                                    if (allUserFriends == null)
                                        allUserFriends = new ArrayList<>();
                                    allUserFriends.add(user);
                                } else {
                                    if (userFriends == null)
                                        userFriends = new ArrayList<>();
                                    userFriends.add(user);
                                }
                            }
                        }

                        JSONObject paging = jsonResponse.optJSONObject("paging");

                        if (paging != null) {
                            try {
                                // getString throws when "next" is absent; the catch then leaves
                                // both paging values unset, which ends the loop. Only /me/friends
                                // follows later pages, so invitable friends load a single page.
                                String nextPage = paging.getString("next");
                                if (nextPage != null && !getAllFriends) {
                                    //noinspection StringSplitterDelimiter
                                    String[] offsetPart = nextPage.split("offset=");
                                    if (offsetPart != null && offsetPart.length == 2) {
                                        int indexOffsetSeparator = offsetPart[1].indexOf("&");
                                        pagingOffset = Integer.parseInt(indexOffsetSeparator < 0 ? offsetPart[1] : offsetPart[1].substring(0, indexOffsetSeparator));
                                    } else {
                                        pagingAfter = paging.getJSONObject("cursors").getString("after");
                                    }
                                }
                            } catch (Exception e) {
                                //Intentionally left blank
                            }
                        }

                        // Each further page repeats the token wait and request in a fresh call.
                        if (pagingOffset > 0 || pagingAfter != null) {
                            getUserFriends(pagingOffset, getAllFriends, pagingAfter);
                        } else {
                            // The list is null if it was never created, for example when the first
                            // page had no data.
                            EventBus.getDefault().post(new OnUpdatedFriendsListEvent(getAllFriends ? allUserFriends : userFriends));

                        }

                    } else
                        EventBus.getDefault().post(new OnUpdatedFriendsListEvent(getAllFriends ? allUserFriends : userFriends));

                } catch (Exception e) {
                    // Any parse failure, such as a missing "data" array, lands here; users added
                    // from earlier entries stay in the cache.
                    EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.FacebookFriends));
                }
            }
        };


        StringBuilder graphPath = new StringBuilder();

        if (getAllFriends)
            graphPath.append("/me/invitable_friends");
        else
            graphPath.append("/me/friends");

        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath.toString(),
                bundle,
                HttpMethod.GET,
                callback
        );
        graphRequest.executeAsync();

    }

    /**
     * False when no profile is loaded.
     */
    public static boolean isCurrentUser(String fbId) {
        Profile profile = Profile.getCurrentProfile();
        return profile != null && profile.getId().equals(fbId);
    }

    /**
     * Judged by the profile alone; the access token is not checked.
     */
    public static boolean isLoggedIn() {
        return Profile.getCurrentProfile() != null;
    }

    public static String getEmail() {
        return email;
    }

    /**
     * Returns true whether or not the dialog was shown.
     */
    public static boolean postOnFacebook(Activity activity, CallbackManager callbackManager, ShareDialog shareDialog, String title, String pageUrl, String message) {
        showPostDialogIfPossible(shareDialog, title, pageUrl, message);
        return true;
    }

    /**
     * Does nothing when the share dialog cannot show link content; null fields are simply not set.
     */
    private static void showPostDialogIfPossible(ShareDialog shareDialog, String title, String pageUrl, String message) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder linkContent = new ShareLinkContent.Builder();
            if (pageUrl != null)
                linkContent.setContentUrl(Uri.parse(pageUrl));
            if (message != null)
                linkContent.setQuote(message);
            if (title != null)
                linkContent.setContentTitle(title);
            shareDialog.show(linkContent.build());
        }
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    public static long getLastLoginTimeMillis() {
        return lastLoginTime;
    }

    /**
     * Makes the next getUserFriends call discard the cached friends and fetch again.
     */
    public static void needFriendsReset() {
        needFriendsReset = true;
    }
}
