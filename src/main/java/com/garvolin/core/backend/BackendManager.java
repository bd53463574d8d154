/*
 * Wraps every call to the story app's REST service behind static methods that build a Retrofit
 * call, run it and hand back the parsed body, or a success flag for calls with no body. Most calls
 * run synchronously on the caller's thread through BackendExecutor, tagged with an
 * OnBackendErrorEvent.Service value, while failures and some results also reach listeners as
 * EventBus events. Login state is held in the static flags hasLoggedIn and isDoingLogin, shared by
 * the login, token-validation and logout paths; a user is stored through CorePrefsUtil only once
 * the device's push token matches the server's. A singleton made by initialize holds search
 * caches, the genre map and a looper thread that consumes in-app purchases, so the methods that
 * delegate to it need initialize to have run first.
 */
package com.garvolin.core.backend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Pair;

import com.ralvono.common.iab.IabResult;
import com.ralvono.common.iab.Purchase;
import com.ralvono.common.iab.PurchasesManager;
import com.google.gson.Gson;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnCoinsUpdatedEvent;
import com.garvolin.core.events.OnFindStoriesBySearchEvent;
import com.garvolin.core.events.OnFindUsersByUsernameEvent;
import com.garvolin.core.events.OnPurchaseConsumedEvent;
import com.garvolin.core.gcm.PushNotificationsHelper;
import com.garvolin.core.model.Bookshelf;
import com.garvolin.core.model.Booster;
import com.garvolin.core.model.ChatMessage;
import com.garvolin.core.model.ErrorResponse;
import com.garvolin.core.model.Language;
import com.garvolin.core.model.OneValueServerAnswer;
import com.garvolin.core.model.Post;
import com.garvolin.core.model.PostToAdd;
import com.garvolin.core.model.PostToCreate;
import com.garvolin.core.model.PostToEdit;
import com.garvolin.core.model.ProfileContainer;
import com.garvolin.core.model.Sale;
import com.garvolin.core.model.Shop;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.StoryToCreate;
import com.garvolin.core.model.Upgrade;
import com.garvolin.core.model.User;
import com.garvolin.core.model.UserInventory;
import com.garvolin.core.model.ValidateTokenAnswer;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.model.enums.ReadingState;
import com.garvolin.core.model.enums.StoryType;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.CoreUtils;
import com.garvolin.core.utils.InventoryManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manager for all backend operations.
 */
public class BackendManager {

    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    /**
     * Setting code understood by updateRemoteSetting, where it routes the value to updateLocale.
     */
    public static final int SETTING_STORY_LOCALE = 1;

    /**
     * Singleton set by initialize; findUsersByName, searchStories, confirmPurchase,
     * consumePurchase, findGenres and getGenreName dereference it, so calling them before
     * initialize throws a NullPointerException.
     */
    private static BackendManager instance;

    /**
     * Becomes true once a user is stored by a login or token validation, or through setLoggedIn;
     * cleared by a successful logout and by clearForTest. While true, validateToken and
     * checkTokenValidationIfNecessary skip the server.
     */
    private static boolean hasLoggedIn = false;
    /**
     * Set while a login or token validation runs so that a second one returns at once; each path
     * resets it in a finally block.
     */
    private static boolean isDoingLogin = false;

    /**
     * Filled from the validateToken answer together with newVersionMessage; both stay null until a
     * validation succeeds.
     */
    private static String androidVersion = null;
    private static String newVersionMessage = null;

    private Context context;

    /**
     * Set on the looper thread only after handler has been assigned, so it marks the point from
     * which purchase messages can be posted.
     */
    private boolean initialized;

    /**
     * Search caches keyed by the exact text typed: a repeated query is answered from the map
     * without a network call. Entries are added here but not removed.
     */
    private Map<String, List<User>> mapUserSuggestion;
    private Map<String, List<Story>> mapSearchStories;
    private Map<String, String> mapGenres;

    /**
     * Each search takes the next number from this counter; the push methods compare it with
     * lastSuggestion so that a slow answer never overwrites the result of a later search.
     */
    private AtomicInteger counterSearch;
    /**
     * Highest search index already delivered. User and story searches share it, so a newer story
     * search also hides an older user search that answers late.
     */
    private int lastSuggestion;

    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Bound to the purchase looper thread started in the constructor; null until that thread has
     * run.
     */
    private Handler handler;

    /**
     * Message code and bundle keys that carry a purchase's JSON and signature from
     * _consumePurchase to the looper thread's callback.
     */
    private static final int MSG_CONSUME_PURCHASE = 1;
    private static final String ITEM_PURCHASE_DATA = "ITEM_PURCHASE_DATA";
    private static final String ITEM_SIGNATURE = "ITEM_SIGNATURE";

    /**
     * Sets up the caches, then starts a single-thread task that creates a Looper, builds the
     * Handler on it and loops, so purchase consumption always runs on that one dedicated thread,
     * apart from the callers.
     */
    private BackendManager(Context context) {

        this.context = context;
        this.mapUserSuggestion = new HashMap<>();
        this.mapSearchStories = new HashMap<>();
        this.mapGenres = new HashMap<>();
        this.counterSearch = new AtomicInteger();

        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {

                // A Handler built without an explicit Looper binds to the current thread's Looper,
                // so one must be prepared on this thread before the Handler is created below.
                Looper.prepare();
                Handler.Callback callback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        try {
                            if (msg.what == MSG_CONSUME_PURCHASE) {
                                try {
                                    Bundle messageBundle = msg.getData();
                                    // Rebuilds the purchase as an "inapp" item from the JSON and
                                    // signature packed by _consumePurchase.
                                    Purchase purchase = new Purchase("inapp",
                                            messageBundle.getString(ITEM_PURCHASE_DATA),
                                            messageBundle.getString(ITEM_SIGNATURE));
                                    // waitToCounsume runs before consumeAsync on this looper
                                    // thread, so any waiting it does stays off the thread that
                                    // asked for consumption.
                                    PurchasesManager.getInstance().waitToCounsume();
                                    PurchasesManager.getInstance()
                                            .consumeAsync(purchase, true, new PurchasesManager.PurchaseConsumptionListener() {
                                                @Override
                                                public void onIabPurchaseConsumed(List<Purchase> purchases, List<IabResult> results) {
                                                    // Listeners learn the outcome only through
                                                    // OnPurchaseConsumedEvent, which carries the
                                                    // consumed purchases and their results.
                                                    EventBus.getDefault().post(
                                                            new OnPurchaseConsumedEvent(purchases, results));
                                                }
                                            });
                                } catch (PurchasesManager.IabAsyncInProgressException e) {
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Returning false lets the Handler fall back to its own handleMessage,
                        // which does nothing for a plain Handler.
                        return false;
                    }
                };
                handler = new Handler(callback);
                initialized = true;
                // Looper.loop blocks for as long as the looper runs, which keeps this executor
                // thread dedicated to the message queue.
                Looper.loop();
            }
        });
    }

    /**
     * Only the first call creates the instance; a later call with another Context is ignored.
     */
    public static void initialize(Context context) {
        if (instance == null)
            instance = new BackendManager(context);
    }

    /**
     * Clear the backend manager for test.
     */
    public static void clearForTest() {
        // Dropping the instance lets the next initialize build a fresh one with new caches and a
        // new looper thread.
        instance = null;
        isDoingLogin = false;
        hasLoggedIn = false;
        androidVersion = null;
        newVersionMessage = null;
    }

    /**
     * Sends the device's push token to the server. With async false the call runs on the caller's
     * thread, a failed response posts a PushNotification error event, and the return value is the
     * response's success. With async true the call is only enqueued with empty callbacks and the
     * method returns false, so callers that need the outcome pass false.
     */
    public static boolean callUpdateToken(boolean async, String token) {
        try {

            if (!async) {
                Call<Void> callUpdate = Services.getRestService().pushNotificationToken(token, "android");
                Response<Void> responseUpdate = callUpdate.execute();
                boolean resultSuccess = responseUpdate.isSuccessful();
                if (!resultSuccess) {
                    ErrorResponse errorResponse = null;
                    Gson gson = new Gson();
                    try {
                        // An unreadable error body leaves errorResponse null, but the error event
                        // is still posted.
                        errorResponse = gson.fromJson(responseUpdate.errorBody().string(), ErrorResponse.class);
                    } catch (IOException e) {
                    }
                    EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.PushNotification, errorResponse));
                }
                return resultSuccess;
            } else {
                Call<Void> callUpdate = Services.getRestService().pushNotificationToken(token, "android");
                callUpdate.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {

                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {

                    }
                });

            }
        } catch (IOException e) {
        }

        // Reached by the async path and when execute throws an IOException, in which case no error
        // event is posted.
        return false;

    }

    /**
     * Picks the credentials in a fixed order: username and password when both are non-null, else
     * the Facebook token, else the Google token; with none of them no call is made and nothing
     * changes. When the device has a non-empty push token that differs from the user's, the token
     * is updated first and the user is stored only if that update succeeds. Example: device token
     * "a", server token null, update rejected, so the user is not stored and hasLoggedIn stays
     * false.
     */
    private static void _doFirstLogin(String username, String password, String facebookToken, String googleToken) {

        if (isDoingLogin)
            return;

        isDoingLogin = true;

        Call<User> callFirstLogin = null;
        try {
            if (username != null && password != null) {
                callFirstLogin = Services.getRestService().login(username, password);
            } else if (facebookToken != null) {
                callFirstLogin = Services.getRestService().fbLogin(facebookToken);
            } else if (googleToken != null) {
                callFirstLogin = Services.getRestService().googleLogin(googleToken);
            }

            if (callFirstLogin != null) {
                // A null user, whatever the reason for it, stores nothing; error reporting is left
                // to BackendExecutor under the Login tag.
                User responseUser = BackendExecutor.init().execute(callFirstLogin, OnBackendErrorEvent.Service.Login);
                if (responseUser != null) {
                    // success
                    String tokenNotification = PushNotificationsHelper.getRegistrationToken();
                    String tokenNotificationUser = responseUser.getPushNotificationToken();
                    if (tokenNotification != null && !tokenNotification.equals("") &&
                            (tokenNotificationUser == null || !tokenNotificationUser.equals(tokenNotification))) {
                        boolean successUpdate = callUpdateToken(false, tokenNotification);
                        if (successUpdate) {
                            CorePrefsUtil.setLoggedInUser(responseUser);
                            hasLoggedIn = true;
                        }
                    } else {
                        CorePrefsUtil.setLoggedInUser(responseUser);
                        hasLoggedIn = true;
                    }
                }
            }
        } finally {
            // Runs even when the call throws, so a failed login never leaves later logins blocked.
            isDoingLogin = false;
        }
    }

    /**
     * Do first login into the current application.
     *
     * @param username Username for the login
     * @param password Password for the login
     */
    public static void doFirstLogin(String username, String password) {
        _doFirstLogin(username, password, null, null);
    }

    public static void doFirstFacebookLogin(String facebookToken) {
        // Passing null for the username and password selects the Facebook branch of _doFirstLogin.
        _doFirstLogin(null, null, facebookToken, null);
    }

    public static void doFirstGoogleLogin(String googleToken) {
        // Nulls for every other credential select the Google branch.
        _doFirstLogin(null, null, null, googleToken);
    }

    /**
     * Validate the session token if needed and update the push notification token if is necessary
     */
    public static void validateToken() {

        if (isDoingLogin)
            return;

        if (hasLoggedIn)
            return;

        isDoingLogin = true;

        try {

            Call<ValidateTokenAnswer> callValidate = Services.getRestService().validateToken();
            retrofit2.Response<ValidateTokenAnswer> responseValidate = callValidate.execute();
            if (responseValidate.isSuccessful()) {
                ValidateTokenAnswer validateTokenAnswer = responseValidate.body();
                User responseUser = validateTokenAnswer.getUser();
                // The counts arrive beside the user in ValidateTokenAnswer, so they are copied
                // onto it before it is stored.
                responseUser.setFollowingCount(validateTokenAnswer.getFollowingCount());
                responseUser.setFollowersCount(validateTokenAnswer.getFollowersCount());
                String tokenNotification = PushNotificationsHelper.getRegistrationToken();
                String tokenNotificationUser = responseUser.getPushNotificationToken();
                if (tokenNotification != null && !tokenNotification.equals("") &&
                        (tokenNotificationUser == null || !tokenNotificationUser.equals(tokenNotification))) {
                    boolean successUpdate = callUpdateToken(false, tokenNotification);
                    if (successUpdate) {
                        CorePrefsUtil.setLoggedInUser(responseUser);
                        hasLoggedIn = true;
                    }
                } else {
                    CorePrefsUtil.setLoggedInUser(responseUser);
                    hasLoggedIn = true;
                }
                androidVersion = validateTokenAnswer.getAndroidVersion();
                newVersionMessage = validateTokenAnswer.getNewVersionMessage();
                // Reads instance.context, so initialize must have run; if it has not, the
                // NullPointerException lands in the catch below and is reported as a ValidateToken
                // error.
                CoreUtils.getVersionString(instance.context);
            } else {

                ErrorResponse errorResponse = null;
                Gson gson = new Gson();
                try {
                    errorResponse = gson.fromJson(responseValidate.errorBody().string(), ErrorResponse.class);
                } catch (IOException e) {
                }

                EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.ValidateToken, errorResponse));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.ValidateToken));
        } finally {
            isDoingLogin = false;
        }
    }

    public static String getAndroidVersion() {
        return androidVersion;
    }

    public static String getNewVersionMessage() {
        return newVersionMessage;
    }

    /**
     * Update the current logged user from the server
     */
    public static void updateCurrentUser() {

        try {
            Call<User> callUpdate = Services.getRestService().findUser(CorePrefsUtil.getLoggedInUser().getUsername());
            retrofit2.Response<User> responseUpdate = callUpdate.execute();
            if (responseUpdate.isSuccessful()) {
                User user = responseUpdate.body();
                String tokenNotification = PushNotificationsHelper.getRegistrationToken();
                String tokenNotificationUser = user.getPushNotificationToken();
                if (tokenNotification != null &&
                        (tokenNotificationUser == null || !tokenNotificationUser.equals(tokenNotification))) {
                    boolean successUpdate = callUpdateToken(false, tokenNotification);
                    if (successUpdate) {
                        CorePrefsUtil.setLoggedInUser(user);
                    }
                } else {
                    CorePrefsUtil.setLoggedInUser(user);
                }
            } else {
                ErrorResponse errorResponse = null;
                Gson gson = new Gson();
                try {
                    errorResponse = gson.fromJson(responseUpdate.errorBody().string(), ErrorResponse.class);
                } catch (IOException e) {
                }

                EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.UpdateCurrentUser, errorResponse));
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.UpdateCurrentUser));
        }

    }

    /**
     * Call for find user by username.
     *
     * @param text Text used to find the user
     */
    public static void findUsersByName(String text) {
        instance._findUsersByName(text);
    }

    /**
     * The index is taken before the cache lookup, so a cached answer also counts as the newest
     * search. A cache hit is posted on the calling thread; a miss is enqueued, only successful
     * bodies are cached, and a failure posts nothing.
     */
    private void _findUsersByName(final String text) {
        final int index = counterSearch.incrementAndGet();
        if (mapUserSuggestion.containsKey(text)) {
            pushUserSuggestion(index, text, mapUserSuggestion.get(text));
        } else {
            Call<List<User>> method = Services.getRestService().findByUsername(text);
            method.enqueue(new Callback<List<User>>() {
                @Override
                public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                    if (response.isSuccessful()) {
                        // The body is cached even when it is empty, so the same text is not asked
                        // for again.
                        mapUserSuggestion.put(text, response.body());
                        pushUserSuggestion(index, text, response.body());
                    }
                }

                @Override
                public void onFailure(Call<List<User>> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Call for find stories by name.
     *
     * @param text Text used to find the story
     */
    public static void searchStories(String text) {
        instance._searchStories(text);
    }

    /**
     * Works like _findUsersByName but for stories, drawing from the same counter, so the two kinds
     * of search are ordered against each other.
     */
    private void _searchStories(final String text) {
        final int i = counterSearch.incrementAndGet();
        if (mapSearchStories.containsKey(text))
            pushStorySuggestion(i, text, mapSearchStories.get(text));
        else {
            Call<List<Story>> method = Services.getRestService().searchStory(text);
            method.enqueue(new Callback<List<Story>>() {
                @Override
                public void onResponse(Call<List<Story>> call, Response<List<Story>> response) {
                    if (response.isSuccessful()) {
                        mapSearchStories.put(text, response.body());
                        pushStorySuggestion(i, text, response.body());
                    }
                }

                @Override
                public void onFailure(Call<List<Story>> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Posts only when the search is newer than the last one delivered. Example: "ab" gets index 1
     * and "abc" index 2; if 2 answers first, lastSuggestion becomes 2 and the late answer for 1 is
     * dropped.
     */
    private void pushUserSuggestion(int i, String text, List<User> list) {
        if (i > lastSuggestion) {
            lastSuggestion = i;
            EventBus.getDefault().post(new OnFindUsersByUsernameEvent(text, list));
        }
    }

    /**
     * Same ordering rule as pushUserSuggestion, sharing the same lastSuggestion.
     */
    private void pushStorySuggestion(int i, String text, List<Story> list) {
        if (i > lastSuggestion) {
            lastSuggestion = i;
            EventBus.getDefault().post(new OnFindStoriesBySearchEvent(text, list));
        }
    }

    /**
     * Return true if (and only if) the application has already gone through an user login.
     *
     * @return true if an user has already logged
     */
    public static boolean hasLoggedIn() {
        return hasLoggedIn;
    }

    /**
     * Indicate the application has already an user logged in.
     * (and no more checks for an user is necessary to call backend)
     */
    public static void setLoggedIn() {
        // Marking the session as logged in makes checkTokenValidationIfNecessary and validateToken
        // skip the server.
        hasLoggedIn = true;
    }

    public static boolean isDoingLogin() {
        return isDoingLogin;
    }

    /*---------------------------
    STORY
     -----------------------------*/

    /**
     * Create a story with one post on server.
     *
     * @param storyTitle          Title for the new story
     * @param postText            Text for the first post of the new story
     * @param boosterId           Booster used for this story
     * @param nextMagicWord       Next target for the story's author to complete.
     *                            Can be null.
     * @param withoutIntroduction Story shouldn't have context introduction
     * @param imagePath           Story main image. It is an optional parameter, so can be null
     * @param genre               Story genre. It it an optional parameter, so can be null.
     */
    public static Story createStorySingle(String storyTitle, String postText,
                                          String boosterId, String nextMagicWord, boolean withoutIntroduction, String imagePath, String genre) {
        StoryToCreate storyToCreate = new StoryToCreate();
        // Solo stories set only the type; no authors are added.
        storyToCreate.setType(StoryType.SOLO);
        return createStory(storyToCreate, storyTitle, postText, boosterId, nextMagicWord, withoutIntroduction, imagePath, genre);
    }

    /**
     * Create a story with one post on server.
     *
     * @param storyTitle          Title for the new story
     * @param postText            Text for the first post of the new story
     * @param boosterId           Booster used for this story
     * @param nextMagicWord       Next target for the story's author to complete.
     *                            Can be null.
     * @param withoutIntroduction Story shouldn't have context introduction
     * @param imagePath           Story main image. It is an optional parameter, so can be null
     * @param genre               Story genre. It is an optional parameter, so can be null.
     */
    public static Story createStoryV020(List<User> authors, String storyTitle, String postText,
                                        String boosterId, String nextMagicWord, boolean withoutIntroduction, String imagePath, String genre) {
        // Copies only each author's username into a new User, so the JSON sent carries nothing
        // else about the authors; a null list sends an empty author list. No story type is set
        // here.
        StoryToCreate storyToCreate = new StoryToCreate();
        List<User> realAuthors = new ArrayList<>();
        if (authors != null) {
            for (User u : authors) {
                User dummyUser = new User();
                dummyUser.setUsername(u.getUsername());
                realAuthors.add(dummyUser);
            }
        }
        storyToCreate.setAuthors(realAuthors);
        return createStory(storyToCreate, storyTitle, postText, boosterId, nextMagicWord, withoutIntroduction, imagePath, genre);
    }

    /**
     * Create a story with one post on server.
     *
     * @param storyToCreate       Object that defines the new story
     * @param storyTitle          Title for the new story
     * @param postText            Text for the first post of the new story
     * @param boosterId           Booster id used for this story
     * @param nextMagicWord       Next target for the story's author to complete.
     *                            Can be null.
     * @param withoutIntroduction Story shouldn't have context introduction
     * @param imagePath           Story main image. It is an optional parameter, so can be null
     * @param genre               it is an optional parameter, so can be null.
     */
    public static Story createStory(StoryToCreate storyToCreate, String storyTitle, String postText,
                                    String boosterId, String nextMagicWord, boolean withoutIntroduction, String imagePath, String genre) {
        // Fills the given StoryToCreate with the title, the flag, the genre and a list holding one
        // first post, then sends it as a multipart request: the whole object as a Gson JSON text
        // part and, when imagePath is set, the file as an image part. Any exception while building
        // or sending returns null without an event from this method.
        try {
            storyToCreate.setTitle(storyTitle);
            storyToCreate.setWithoutIntroduction(withoutIntroduction);

            // create a first post
            PostToCreate post = new PostToCreate();
            post.setText(postText);
            post.setBoosterId(boosterId);
            post.setNextMagicWord(nextMagicWord);
            List<PostToCreate> posts = new ArrayList<>();
            posts.add(post);
            storyToCreate.setPosts(posts);
            storyToCreate.setGenre(genre);
            // generates multipart for the call
            RequestBody filePart = (imagePath == null) ? null : RequestBody.create(MediaType.parse("image/*"), new File(imagePath));
            // Serializes the whole object, so fields set by the callers, such as the type or the
            // authors, go out in the same JSON.
            String requestJsonString = new Gson().toJson(storyToCreate);
            RequestBody storyJsonPart = RequestBody.create(MediaType.parse("text/plain"), requestJsonString);

            Call<Story> call = Services.getRestService().createStory020(filePart, storyJsonPart);
            return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.CreateStory);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Find a list of random story created by the other.
     *
     * @return A list random story from backend
     */
    public static List<Story> findRandomStories(String storyLocale) {
        // The locale is passed through as given; the result is null when BackendExecutor yields no
        // body.
        Call<List<Story>> call = Services.getRestService().findRandomStories(storyLocale);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindRandomStories);
    }

    /**
     * Join to a random story created by the other.
     *
     * @return A story created by the other
     */
    public static Story joinRandomStory(String storyId) {
        // Joins the story with this id and returns it as the server sends it back.
        Call<Story> call = Services.getRestService().joinRandomStory(storyId);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.JoinRandomStory);
    }

    /**
     * Find the stories waiting for the user's move
     *
     * @return A list of my stories from backend
     */
    public static List<Story> findMyMoveStories() {
        Call<List<Story>> call = Services.getRestService().findMyMoveStories();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindMyMoveStories);
    }

    /**
     * Find all the current story of the user
     *
     * @return A list of my current stories from backend
     */
    public static List<Story> findCurrentStories() {
        Call<List<Story>> call = Services.getRestService().findCurrentStories();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindCurrentStories);
    }

    /**
     * Find the current and published stories of the logged user
     *
     * @return A pair of current and published stories from backend
     */
    public static Pair<List<Story>, List<Story>> findMyStories() {
        // Loads the stored user's profile, refreshes the follower and following counts on the
        // stored user and returns the current and published story lists as a pair. A null profile
        // posts an error event tagged FindMyMoveStories and returns null; an exception, for
        // example when no user is stored, returns null without an event.
        try {
            ProfileContainer profileContainer = findUserProfile(CorePrefsUtil.getLoggedInUser().getUsername());
            if (profileContainer != null) {
                // The user is read again from preferences and saved back with the new counts
                // before the lists are returned.
                User currentUser = CorePrefsUtil.getLoggedInUser();
                currentUser.setFollowersCount(profileContainer.getFollowersCount());
                currentUser.setFollowingCount(profileContainer.getFollowingCount());
                CorePrefsUtil.setLoggedInUser(currentUser);
                return new Pair<>(profileContainer.getCurrentStories(), profileContainer.getPublishedStories());
            }
            EventBus.getDefault().post(new OnBackendErrorEvent(OnBackendErrorEvent.Service.FindMyMoveStories));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The creator is taken from the stored user, so a user must be logged in; status is sent as
     * the post's finished flag.
     */
    public static Story createPost(String text, String storyId, String nextMagicWord, String boosterId, boolean status) {
        PostToAdd postAdd = new PostToAdd();
        postAdd.setText(text);
        postAdd.setCreatorUsername(CorePrefsUtil.getLoggedInUser().getUsername());
        postAdd.setNextMagicWord(nextMagicWord);
        postAdd.setBoosterId(boosterId);
        postAdd.setFinished(status);
        postAdd.setStoryId(storyId);

        Call<Story> call = Services.getRestService().createPostV020(postAdd);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.CreatePost);
    }

    public static Story editPost(String text, String storyId, String timestamp) {
        // The post to edit is identified by its story id together with its timestamp.
        PostToEdit postEdit = new PostToEdit();
        postEdit.setText(text);
        postEdit.setStoryId(storyId);
        postEdit.setTimestamp(timestamp);
        Call<Story> call = Services.getRestService().editPost(postEdit);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.EditPost);
    }

    /*---------------------------
    Account info
     -----------------------------*/

    /**
     * Updates user's preference for story language.
     * @param locale Language to set.
     * @return Indication on whether or not the operation succeded.
     */
    public static boolean updateLocale(String locale) {

        // executeVoid reports success as a boolean, which is returned as is.
        Call<Void> call = Services.getRestService().changeLanguage(locale);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.ChangeLocale);
    }

    public static boolean changePassword(String oldPassword, String newPassword) {

        Call<Void> call = Services.getRestService().changePassword(oldPassword, newPassword);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.ChangePassword);
    }

    public static boolean restorePassword(String email) {

        Call<Void> call = Services.getRestService().recoverPassword(email);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.ResetPassword);
    }

    /**
     * Validates the session first if needed, uploads the image and, on success, stores the URL the
     * server answers with as both the photo and the thumbnail of the stored user. A null answer
     * returns false and leaves the stored user unchanged.
     */
    public static boolean changeProfilePicture(String photoPath) {

        checkTokenValidationIfNecessary();
        RequestBody filePart = RequestBody.create(MediaType.parse("image/*"), new File(photoPath));
        Call<OneValueServerAnswer> call = Services.getRestService().changeProfilePhoto(filePart);
        OneValueServerAnswer result = BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.ChangeProfilePicture);
        if (result != null) {
            User user = CorePrefsUtil.getLoggedInUser();
            String photoUrl = (String) result.getValue();
            user.setPhoto(photoUrl);
            user.setPhotoTmb(photoUrl);
            CorePrefsUtil.setLoggedInUser(user);
        } else
            return false;
        return true;
    }

    /**
     * Sends the whole list of Facebook ids in one call and returns the matching users.
     */
    public static List<User> getUsernamesByFacebookId(List<String> fbIds) {

        Call<List<User>> call = Services.getRestService().findUsernamesByFacebookId(fbIds);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindUsernamesByFacebook);
    }

    public static User buyBooster(Boosters booster, int quantity) {

        // The enum constant's name is sent as the booster id; the returned user is not stored
        // here.
        Call<User> call = Services.getRestService().addBooster(booster.name(), quantity);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.BuyBooster);
    }

    public static OneValueServerAnswer shareStory(String storyId) {

        // Returns the server's one-value answer for the share unchanged.
        Call<OneValueServerAnswer> call = Services.getRestService().shareStory(storyId);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.ShareStory);
    }

    public static List<Booster> loadBoosters() {
        Call<List<Booster>> call = Services.getRestService().possibleBoosters();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.LoadBoosters);
    }

    public static Shop loadShop() {
        Call<Shop> call = Services.getRestService().loadShop();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.LoadShop);
    }

    public static List<Upgrade> loadUpgrades() {
        final Call<List<Upgrade>> call = Services.getRestService().possibleUpgrades();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.LoadUpgrades);
    }

    public static UserInventory loadUserInventory() {
        // Validates the session first, then loads the inventory.
        checkTokenValidationIfNecessary();
        final Call<UserInventory> call = Services.getRestService().getUserInventory();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.LoadUserInventory);
    }

    /**
     * Unwraps the server's one-value answer as a String payload; null when the call yields no
     * answer.
     */
    public static String generatePayloadForUser(String username) {

        Call<OneValueServerAnswer> call = Services.getRestService().generatePayloadForAndroidInAppPurchase(username);
        OneValueServerAnswer result = BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.GeneratePayload);
        if (result != null)
            return (String) result.getValue();
        return null;
    }

    public static OneValueServerAnswer buyUpgrade(String upgradeId, final String originalJson, final String signature) {

        // Sends the upgrade id with the store purchase's original JSON and signature.
        Call<OneValueServerAnswer> call = Services.getRestService().addUpgrade(upgradeId, originalJson, signature);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.BuyUpgrade);
    }

    public static OneValueServerAnswer buySale(String saleId, String originalJson, String signature) {
        // Same as buyUpgrade but for a sale id, under the BuySale error tag.
        Call<OneValueServerAnswer> call = Services.getRestService().addSale(saleId, originalJson, signature);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.BuySale);
    }

    /**
     * Do the procedure to validate the purchase and remove from the market queue.
     * Is heavy because do a call to backend and call the event to remove purchase.
     *
     * @param originalJson The original json associate to the current purchase
     * @param signature    The signature for the purchase
     */
    public static boolean confirmPurchase(String originalJson, final String signature) {
        return instance._confirmPurchase(originalJson, signature);
    }

    /**
     * Looks the purchase's SKU up as an upgrade first, then as a sale; an unknown SKU or a null
     * server answer returns false. For an upgrade the answer's value is the upgrade id, which is
     * added to the inventory; for a sale it is the new coin total, which is stored and announced.
     * Only sales are consumed. Once the server has accepted the purchase, a failure in this local
     * bookkeeping still returns true.
     */
    private boolean _confirmPurchase(String originalJson, final String signature) {

        int coins = -1;
        boolean isUpgrade = false;
        Purchase purchase;
        OneValueServerAnswer serverAnswer = null;
        try {
            purchase = new Purchase("inapp", originalJson, signature);
            Upgrade upgrade = InventoryManager.getUpgradeByStoreId(purchase.getSku());
            isUpgrade = (upgrade != null);
            if (isUpgrade) {
                serverAnswer = BackendManager.buyUpgrade(upgrade.getId(), originalJson, signature);
                if (serverAnswer == null)
                    return false;
            } else {

                Sale sale = InventoryManager.getSaleByStoreId(purchase.getSku());

                if (sale != null) {
                    serverAnswer = BackendManager.buySale(sale.getId(), originalJson, signature);
                    if (serverAnswer == null)
                        return false;
                } else
                    return false;
            }

            if (isUpgrade) {
                // upgrades answer with the id of the added upgrade
                try {
                    String upgradeId = (String) serverAnswer.getValue();
                    InventoryManager.addUpgrade(upgradeId);
                } catch (Exception e) {
                    return true;
                }
            } else {
                // sales answer with the new amount of coins
                try {
                    // The stored coin count is kept as the fallback when the value has an
                    // unexpected type.
                    coins = CorePrefsUtil.getLoggedInUser().getCoins();// fill with default value, in the case of error (don't break the flow)
                    Object value = serverAnswer.getValue();
                    // Gson turns a JSON number held in an Object field into a Double by default,
                    // so that case comes first. Example: 150.0 gives 150 coins; a String value
                    // keeps the stored count.
                    if (value instanceof Double)
                        coins = ((Double) value).intValue();
                    else if (value instanceof Long)
                        coins = ((Long) value).intValue();
                    else if (value instanceof Integer)
                        coins = (Integer) value;
                    User user = CorePrefsUtil.getLoggedInUser();
                    user.setCoins(coins);
                    CorePrefsUtil.setLoggedInUser(user);

                    // Posted after the user is saved, so listeners read the new total.
                    EventBus.getDefault().post(new OnCoinsUpdatedEvent());
                } catch (Exception e) {
                    return true;
                }
            }

            try {
                if (!isUpgrade) {
                    // Consumption is only queued on the looper thread, so true is returned before
                    // it finishes; its outcome arrives later as OnPurchaseConsumedEvent.
                    _consumePurchase(originalJson, signature);
                }
            } catch (Exception e) {
                return true;
            }
            return true;

        } catch (Exception e) {
        }
        // Reached when building the Purchase or looking up the SKU throws.
        return false;
    }

    public static void consumePurchase(String originalJson, final String signature) {
        instance._consumePurchase(originalJson, signature);
    }

    /**
     * Packs the purchase into a Message for the looper thread; handler must already be set, that
     * is the constructor's thread must have started, or this throws a NullPointerException.
     */
    public void _consumePurchase(String originalJson, final String signature) {
        Message msg = handler.obtainMessage(MSG_CONSUME_PURCHASE);
        Bundle messageBundle = new Bundle();
        messageBundle.putString(ITEM_PURCHASE_DATA, originalJson);
        messageBundle.putString(ITEM_SIGNATURE, signature);
        msg.setData(messageBundle);
        handler.sendMessage(msg);
    }

    /**
     * Cancel a story just created from backend
     *
     * @param storyId An id of a created (not save) story
     */
    public static boolean cancelStory(String storyId) {

        final Call<Void> call = Services.getRestService().cancelStory(storyId);
        // Returns whether the server accepted the cancel.
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.CancelStory);
    }

    /**
     * Leave a story on backend
     *
     * @param storyId An id of an already created story
     */
    public static boolean leaveStory(String storyId) {
        Call<Void> call = Services.getRestService().leaveStory(storyId);
        // Returns the success of the leave call; no local state is changed.
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.LeaveStory);
    }

    /**
     * Force a story to continue
     */
    public static Story forceContinue(String storyId) {
        Call<Story> call = Services.getRestService().forceContinue(storyId);
        // Returns the story as the server sends it after the forced continue.
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.ForceContinue);
    }

    /**
     * Deny an invitation to join a story
     */
    public static boolean denyInvitation(String storyId) {
        Call<Void> call = Services.getRestService().denyInvitation(storyId);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.DenyInvitation);
    }

    /**
     * Do a logout.
     */
    public static boolean logout() {

        // Clears hasLoggedIn only when the server confirms the logout; the stored user in
        // preferences is not touched here.
        Call<Void> call = Services.getRestService().logout();
        boolean success = BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.Logout);
        if (success)
            hasLoggedIn = false;
        return success;
    }

    /**
     * Report an abuse on a story, or on one of its posts when a post id is given
     */
    public static boolean reportAbuse(String storyId, String postId) {

        // A null postId reports the whole story; otherwise only that post in the story is
        // reported.
        Call<Void> call = (postId == null) ? Services.getRestService().reportStoryAbuse(storyId) : Services.getRestService().reportPostAbuse(storyId, postId);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.ReportAbuse);
    }

    /**
     * Kick author from story.
     *
     * @param storyId        The story id
     * @param authorUsername The author username
     */
    public static boolean kickAuthor(String storyId, String authorUsername) {

        Call<Void> call = Services.getRestService().kickAuthor(storyId, authorUsername);
        // Removes the named author from the story and returns whether the server accepted it.
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.KickAuthor);
    }

    /**
     * Load the story from server by Id
     */
    public static Story loadStoryById(String id) {

        Call<Story> call = Services.getRestService().loadStoryById(id);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.LoadStoryById);
    }

    public static void shareApp() {

        // The server answers with the updated user, which replaces the stored one when not null.
        Call<User> call = Services.getRestService().shareApp();
        User newUser = BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.ShareApp);
        if (newUser != null)
            CorePrefsUtil.setLoggedInUser(newUser);
    }

    /**
     * Validate the token if the user has not logged in yet.
     */
    public static void checkTokenValidationIfNecessary() {
        // validateToken also returns early while a login is running, so the caller may go on
        // before a session exists.
        if (!BackendManager.hasLoggedIn())
            BackendManager.validateToken();
    }

    public static ProfileContainer findUserProfile(String username) {
        // Also used by findMyStories to read the logged user's counts and story lists.
        Call<ProfileContainer> call = Services.getRestService().findProfile(username);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindProfile);
    }

    public static User addFriend(String username) {
        // Returns the user the server sends back; nothing is stored locally.
        Call<User> call = Services.getRestService().addFriend(username);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.AddFriend);
    }

    public static boolean removeFriend(String username) {
        Call<Void> call = Services.getRestService().removeFriend(username);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.RemoveFriend);
    }

    public static List<User> getFriends() {
        Call<List<User>> call = Services.getRestService().getFriends();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.GetFriends);
    }

    public static List<User> getFollowers() {
        Call<List<User>> call = Services.getRestService().getFollowers();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.GetFollowers);
    }

    public static Story unlockStoryRunning(String storyId) {
        // Running and published stories are unlocked through separate calls; the published one
        // also needs the creator.
        Call<Story> call = Services.getRestService().unlockStoryRunning(storyId);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.UnlockStoryRunning);
    }

    public static Story unlockStoryPublished(String storyId, String creator) {
        Call<Story> call = Services.getRestService().unlockStoryPublished(storyId, creator);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.UnlockStoryPublished);
    }

    public static Story upvoteStory(String storyId) {
        // Returns the story as the server sends it after the vote.
        Call<Story> call = Services.getRestService().voteStory(storyId);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.VoteStory);
    }

    public static List<Story> findUnlockedStories() {
        Call<List<Story>> call = Services.getRestService().findUnlockedStories();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindUnlockedStories);
    }

    public static List<Story> findUpvotedStories() {
        Call<List<Story>> call = Services.getRestService().findUpvotedStories();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindUpvotedStories);
    }

    public static Story changeReadingState(String storyId, ReadingState state) {
        // The enum constant's name is sent as the reading state.
        Call<Story> call = Services.getRestService().changeReadingState(storyId, state.name());
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.ChangeReadingState);
    }

    public static Bookshelf findBookshelf(String locale) {
        Call<Bookshelf> call = Services.getRestService().findBookshelf(locale);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindBookshelf);
    }

    public static List<Story> findPopularStories(String language, String lastStoryId) {
        // A null lastStoryId is sent as an empty string.
        Call<List<Story>> call = Services.getRestService().findPopularStories(language, (lastStoryId == null) ? "" : lastStoryId);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindPopularStories);
    }

    public static List<Story> findPopularStories(String language, String lastStoryId, String genre) {
        // Adds a genre filter; a null genre or lastStoryId is sent as an empty string.
        Call<List<Story>> call = Services.getRestService().findPopularStories(language, (genre == null) ? "" : genre, (lastStoryId == null) ? "" : lastStoryId);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindPopularStories);
    }

    public static List<Story> findStoriesOfFriends() {
        Call<List<Story>> call = Services.getRestService().findStoriesOfFriends();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindStoriesOfFriends);
    }

    public static boolean changePrivateStoryFlag(String storyId, boolean flag) {
        // Sends the flag as given and returns whether the server accepted it.
        Call<Void> call = Services.getRestService().changePrivateFlag(storyId, flag);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.ChangePrivateFlag);
    }

    /**
     * Sends the message together with the timestamp of the last message the caller has, and
     * returns the message list the server answers with.
     */
    public static List<ChatMessage> sendChatMessage(String text, String storyId, String lastTimestamp) {

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setText(text);
        chatMessage.setStoryId(storyId);
        chatMessage.setLastTimestamp(lastTimestamp);
        Call<List<ChatMessage>> call = Services.getRestService().createChatMessage(chatMessage);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.CreateChatMessage);
    }

    public static List<ChatMessage> getMessages(String storyId) {

        Call<List<ChatMessage>> call = Services.getRestService().getMessages(storyId);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.GetMessages);
    }

    public static List<ChatMessage> getNewerMessages(String storyId, String timestamp) {
        // Returns the messages the server has relative to the given timestamp, newer here and
        // older in getOlderMessages.
        Call<List<ChatMessage>> call = Services.getRestService().getNextMessages(storyId, timestamp);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.GetNewerMessages);
    }

    public static List<ChatMessage> getOlderMessages(String storyId, String timestamp) {
        Call<List<ChatMessage>> call = Services.getRestService().getOlderMessages(storyId, timestamp);
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.GetOlderMessages);
    }

    public static boolean readNextPost(String storyId) {
        Call<Void> call = Services.getRestService().readNextPost(storyId);
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.ReadNextPost);
    }

    /* tutorial load */
    public static Story findTutorialStoryToWrite() {

        // Loads the story the server provides for the writing tutorial.
        Call<Story> call = Services.getRestService().writingDummy();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.WritingDummy);
    }

    /**
     * Builds a Post in memory with only its creator and text set; nothing is sent to the server.
     */
    private static Post createDummyPost(String username, String text) {

        Post ret = new Post();
        ret.setCreatorUsername(username);
        ret.setText(text);
        return ret;
    }

    /* tutorial read */
    public static Story findTutorialStoryToRead() {

        // Loads the story the server provides for the reading tutorial.
        Call<Story> call = Services.getRestService().readingDummy();
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.ReadingDummy);
    }

    public static Map<String, String> findGenres() {
        return instance._findGenres();
    }

    /**
     * Replaces the cached genre map with the server's answer even when it is null, so after a
     * failed call getGenreName returns "" for every key.
     */
    private Map<String, String> _findGenres() {
        Call<Map<String, String>> call = Services.getRestService().findGenres();
        mapGenres = BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.FindGenre);
        return mapGenres;
    }

    public static String getGenreName(String key) {
        return instance._getGenreName(key);
    }

    /**
     * Returns "" for a null key, an unknown key or when no genres are loaded.
     */
    private String _getGenreName(String key) {
        if (key != null && (mapGenres != null && mapGenres.containsKey(key)))
            return mapGenres.get(key);
        return "";
    }

    public static boolean updateRemoteSetting(int code, String value) {

        // Only SETTING_STORY_LOCALE is handled; any other code returns false without a call.
        switch (code) {
            case SETTING_STORY_LOCALE: {
                return updateLocale(value);
            }
        }
        return false;
    }

    public static List<Language> getLanguages() {

        Call<List<Language>> call = Services.getRestService().findLanguages();
        // Returns the list of languages the server offers, or BackendExecutor's result on failure.
        return BackendExecutor.init().execute(call, OnBackendErrorEvent.Service.Languages);

    }

    public static boolean confirmAge() {

        // Returns whether the server accepted the age confirmation.
        Call<Void> call = Services.getRestService().confirmAge();
        return BackendExecutor.init().executeVoid(call, OnBackendErrorEvent.Service.ConfirmAge);
    }
}
