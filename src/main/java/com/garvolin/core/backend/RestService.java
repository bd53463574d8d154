/*
 * Declares the backend's HTTP API for Retrofit, which turns each method into a Call that the
 * caller must execute or enqueue. Relative paths resolve against the base URL chosen in Services.
 * Arguments travel as form-encoded fields, URL path segments, query parameters, JSON bodies
 * written by the Gson converter, or multipart parts. In the multipart methods, the escaped quotes
 * in the "photo" part name splice a filename="photo.jpg" attribute into the part's
 * Content-Disposition header. Auth headers are not declared here; the interceptor in Services adds
 * them and stores the tokens that come back.
 */
package com.garvolin.core.backend;

import com.garvolin.core.model.Bookshelf;
import com.garvolin.core.model.Booster;
import com.garvolin.core.model.ChatMessage;
import com.garvolin.core.model.Language;
import com.garvolin.core.model.OneValueServerAnswer;
import com.garvolin.core.model.PostToAdd;
import com.garvolin.core.model.PostToEdit;
import com.garvolin.core.model.ProfileContainer;
import com.garvolin.core.model.Shop;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.Upgrade;
import com.garvolin.core.model.User;
import com.garvolin.core.model.UserInventory;
import com.garvolin.core.model.UserStories;
import com.garvolin.core.model.UserToCreate;
import com.garvolin.core.model.ValidateTokenAnswer;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface.
 */
public interface RestService {

    // Login

    @FormUrlEncoded
    @POST("fbLogin")
    Call<User> fbLogin(@Field("facebookAccessToken") String token);

    /**
     * Same shape as fbLogin. Before login, the Services interceptor sends no auth token, and on a
     * successful answer it stores the X_AUTH_TOKEN header from the response, which is how this
     * call logs the user in.
     */
    @FormUrlEncoded
    @POST("googleLogin")
    Call<User> googleLogin(@Field("googleAccessToken") String token);

    /**
     * The interceptor sends the stored token here even when nobody is logged in, and on success it
     * swaps in any new token the response header carries.
     */
    @GET("users/validateToken")
    Call<ValidateTokenAnswer> validateToken();

    /**
     * Takes no parameters and returns no body; the token for this request comes from the
     * interceptor.
     */
    @POST("logout")
    Call<Void> logout();

    /**
     * The credentials go in the form-encoded request body, not in the URL. A successful answer
     * makes the interceptor store the returned token.
     */
    @FormUrlEncoded
    @POST("login")
    Call<User> login(@Field("username") String username, @Field("password") String password);

    // Change password / locale

    @FormUrlEncoded
    @POST("users/password")
    Call<Void> changePassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

    /**
     * A success here does not update the stored token: the interceptor only does that for URLs
     * ending in validateToken or password.
     */
    @FormUrlEncoded
    @POST("users/storyLocale")
    Call<Void> changeLanguage(@Field("storyLocale") String newLocale);

    // Stories

    @GET("stories")
    Call<UserStories> findMyStories();

    /**
     * Retrofit URL-encodes path values, so "en" gives stories/random/en/. Keep the trailing slash
     * when editing these templates.
     */
    @GET("stories/random/{storyLocale}/")
    Call<List<Story>> findRandomStories(@Path("storyLocale") String storyLocale);

    /**
     * Finding stories by state differs only in the fixed path segment; each call returns the list
     * the server sends.
     */
    @GET("stories/current")
    Call<List<Story>> findCurrentStories();

    @GET("stories/voted")
    Call<List<Story>> findUpvotedStories();

    @GET("stories/unlocked")
    Call<List<Story>> findUnlockedStories();

    /**
     * The returned Story is the server's copy after the vote.
     */
    @POST("stories/{storyId}/vote")
    Call<Story> voteStory(@Path("storyId") String storyId);

    @POST("stories/{storyId}/leave")
    Call<Void> leaveStory(@Path("storyId") String storyId);

    /**
     * Both the story id and the username fill path segments, and both are encoded separately.
     */
    @POST("stories/{storyId}/kickOut/{username}/")
    Call<Void> kickAuthor(@Path("storyId") String storyId, @Path("username") String username);

    // Friends
    @GET("friends")
    Call<List<User>> getFriends();

    /**
     * Without a username, friends lists the user's friends and friends/followers lists the users
     * who follow them.
     */
    @GET("friends/followers")
    Call<List<User>> getFollowers();

    /**
     * This path is shared with removeFriend; only the HTTP verb (POST here, DELETE there) picks
     * adding or removing.
     */
    @POST("friends/{username}/")
    Call<User> addFriend(@Path("username") String username);

    @DELETE("friends/{username}/")
    Call<Void> removeFriend(@Path("username") String username);

    // Announcement
    @POST("stories/{storyId}/share")
    Call<OneValueServerAnswer> shareStory(@Path("storyId") String storyId);

    // Searching
    @GET("stories/titleLike/{searchTerm}/")
    Call<List<Story>> searchStory(@Path("searchTerm") String searchTerm);

    /**
     * The search term becomes one encoded path segment, so a space becomes %20 and a slash cannot
     * split the path.
     */
    @GET("users/usernameLike/{searchTerm}/")
    Call<List<User>> findByUsername(@Path("searchTerm") String searchTerm);

    /**
     * Unlike usernameLike, this looks up one user by the term and returns a single User.
     */
    @GET("users/{searchTerm}/")
    Call<User> findUser(@Path("searchTerm") String searchTerm);

    // Email

    @GET("users/emailAvailable/{email}/")
    Call<OneValueServerAnswer> emailAvailable(@Path("email") String newEmail);

    // Password recovery

    @FormUrlEncoded
    @POST("users/recoverPassword")
    Call<Void> recoverPassword(@Field("email") String email);

    // Profile pic

    @Multipart
    @POST("users/photo")
    Call<OneValueServerAnswer> changeProfilePhoto(@Part("photo\"; filename=\"photo.jpg\" ") RequestBody file);

    /**
     * Sends an empty POST. The interceptor attaches the token only when the user is logged in.
     */
    @POST("users/confirmAge")
    Call<Void> confirmAge();

    // Waiting stories
    @GET("stories/friends")
    Call<List<Story>> findStoriesOfFriends();

    /**
     * Lists the stories where the server reports that it is the user's turn.
     */
    @GET("stories/myMove")
    Call<List<Story>> findMyMoveStories();

    // Start page
    @Multipart
    @POST("stories/V020")
    Call<Story> createStory020(@Part("photo\"; filename=\"photo.jpg\" ") RequestBody file,
            @Part("jsonStory") RequestBody jsonStory);

    /**
     * PostToAdd is written as the JSON body by the Gson converter registered in Services.
     */
    @POST("posts/V020")
    Call<Story> createPostV020(@Body PostToAdd post);

    /**
     * The only PUT in the API; the edited post is sent as a JSON body.
     */
    @PUT("posts")
    Call<Story> editPost(@Body PostToEdit post);

    @POST("stories/{storyId}/join")
    Call<Story> joinRandomStory(@Path("storyId") String storyId);

    /**
     * Mixes a path segment (the story) with a form field (the creator).
     */
    @FormUrlEncoded
    @POST("stories/{storyId}/unlockPublished")
    Call<Story> unlockStoryPublished(@Path("storyId") String storyId, @Field("creator") String creator);

    @POST("stories/{storyId}/unlockCurrent")
    Call<Story> unlockStoryRunning(@Path("storyId") String storyId);

    /**
     * The new reading state is sent as a string form field.
     */
    @FormUrlEncoded
    @POST("stories/{storyId}/reading")
    Call<Story> changeReadingState(@Path("storyId") String storyId, @Field("readingState") String newReadingState);

    /**
     * DELETE on the story's own path.
     */
    @DELETE("stories/{storyId}/")
    Call<Void> cancelStory(@Path("storyId") String storyId);

    // Bookshelf

    @GET("stories/bookshelf/{locale}/")
    Call<Bookshelf> findBookshelf(@Path("locale") String locale);

    @GET("stories/genres")
    Call<Map<String, String>> findGenres();

    /**
     * The two findPopularStories overloads differ only in the genre segment. Calling this form
     * with ("en", "42") requests popularForLocale/en/42/.
     */
    @GET("stories/popularForLocale/{locale}/{storyId}/")
    Call<List<Story>> findPopularStories(@Path("locale") String locale, @Path("storyId") String storyId);

    @GET("stories/popularForLocale/{locale}/genre/{genre}/{storyId}/")
    Call<List<Story>> findPopularStories(@Path("locale") String locale, @Path("genre") String genre,
            @Path("storyId") String storyId);

    // Languages
    @GET("languages")
    Call<List<Language>> findLanguages();

    // Stories during a session
    @GET("stories/readingDummy")
    Call<Story> readingDummy();

    @GET("stories/writingDummy")
    Call<Story> writingDummy();

    /**
     * Retrofit sends the boolean as the text "true" or "false" in the form body.
     */
    @FormUrlEncoded
    @POST("stories/reading")
    Call<Story> readStory(@Field("storyId") String storyId, @Field("read") boolean readFlag,
            @Field("timestamp") String timestamp);

    @GET("stories/{storyId}/content")
    Call<Story> loadStoryById(@Path("storyId") String storyId);

    // User messages
    @GET("messages/last")
    Call<List<ChatMessage>> getMessages(@Query("storyId") String storyId);

    /**
     * The server answers a new message with a list of messages instead of the single created one.
     */
    @POST("messages")
    Call<List<ChatMessage>> createChatMessage(@Body ChatMessage chatMessage);

    @POST("stories/{storyId}/readnext")
    Call<Void> readNextPost(@Path("storyId") String storyId);

    /**
     * Both values go in the query string, such as messages/previous?storyId=7&timestamp=123.
     * getNextMessages takes the same pair.
     */
    @GET("messages/previous")
    Call<List<ChatMessage>> getOlderMessages(@Query("storyId") String storyId, @Query("timestamp") String timestamp);

    @GET("messages/next")
    Call<List<ChatMessage>> getNextMessages(@Query("storyId") String storyId, @Query("timestamp") String timestamp);

    /**
     * The username travels as the usr query parameter.
     */
    @GET("profilePhoto")
    Call<OneValueServerAnswer> profilePhoto(@Query("usr") String username);

    /**
     * Retrofit repeats the parameter for each list element, as facebookIds=a&facebookIds=b.
     */
    @GET("users/byFacebookIds")
    Call<List<User>> findUsernamesByFacebookId(@Query("facebookIds") List<String> facebookIds);

    // Subscription
    @Multipart
    @POST("users")
    Call<User> createAccount(@Part("photo\"; filename=\"photo.jpg\" ") RequestBody file,
            @Part("jsonUser") RequestBody jsonUser);

    /**
     * The Facebook and Google account creators take the same UserToCreate JSON body and differ
     * only in path.
     */
    @POST("users/fbCreateAccount")
    Call<User> fbCreateAccount(@Body UserToCreate userToCreate);

    @POST("users/googleCreateAccount")
    Call<User> googleCreateAccount(@Body UserToCreate userToCreate);

    /**
     * The interceptor sends the stored token on this path even before login.
     */
    @FormUrlEncoded
    @POST("users/pushNotificationToken")
    Call<Void> pushNotificationToken(@Field("pushNotificationToken") String token, @Field("userAgent") String userAgent);

    @POST("shareApp")
    Call<User> shareApp();

    @POST("stories/{storyId}/forceContinue")
    Call<Story> forceContinue(@Path("storyId") String storyId);

    @POST("stories/{storyId}/abuse")
    Call<Void> reportStoryAbuse(@Path("storyId") String storyId);

    /**
     * The post is named by its timestamp in the path.
     */
    @POST("stories/{storyId}/abuse/{timestamp}/")
    Call<Void> reportPostAbuse(@Path("storyId") String storyId, @Path("timestamp") String timestamp);

    /**
     * The boolean becomes a "true" or "false" path segment.
     */
    @POST("stories/{storyId}/private/{booleanValue}/")
    Call<Void> changePrivateFlag(@Path("storyId") String storyId, @Path("booleanValue") boolean newFlag);

    @POST("stories/{storyId}/rejectInvite")
    Call<Void> denyInvitation(@Path("storyId") String storyId);

    @GET("users/usernameAvailable/{username}/")
    Call<OneValueServerAnswer> usernameAvailable(@Path("username") String username);

    @GET("users/profile/{username}/")
    Call<ProfileContainer> findProfile(@Path("username") String username);

    // Store
    @GET("inventory/possibleBoosters")
    Call<List<Booster>> possibleBoosters();

    @GET("inventory/possibleUpgrades")
    Call<List<Upgrade>> possibleUpgrades();

    @GET("inventory")
    Call<UserInventory> getUserInventory();

    @GET("inventory/shop")
    Call<Shop> loadShop();

    /**
     * Returns a single server-generated value, presumably used as the payload for an in-app
     * purchase.
     */
    @POST("inventory/purchaseOrder/{upgradeId}/")
    Call<OneValueServerAnswer> generatePayloadForAndroidInAppPurchase(@Path("upgradeId") String upgradeId);

    /**
     * The purchase data and its signature go out under the form names storeToken and
     * androidSignature, which differ from the parameter names.
     */
    @FormUrlEncoded
    @POST("inventory/upgrade/{upgradeId}/")
    Call<OneValueServerAnswer> addUpgrade(@Path("upgradeId") String upgradeId,
            @Field("storeToken") String base64EncodedpurchaseData,
            @Field("androidSignature") String androidInappDataSignature);

    /**
     * The int quantity is sent as decimal text in the form body.
     */
    @FormUrlEncoded
    @POST("inventory/booster/{boosterId}/")
    Call<User> addBooster(@Path("boosterId") String boosterId, @Field("quantity") int quantity);

    /**
     * Uses the same storeToken and androidSignature field names as addUpgrade.
     */
    @FormUrlEncoded
    @POST("inventory/sale/{saleId}/")
    Call<OneValueServerAnswer> addSale(@Path("saleId") String saleId, @Field("storeToken") String base64EncodedpurchaseData,
            @Field("androidSignature") String androidInappDataSignature);
}
