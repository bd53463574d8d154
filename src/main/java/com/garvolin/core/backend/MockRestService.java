/*
 * Stands in for the RestService network API so that code using it can run without a server: each
 * endpoint method ignores its arguments and hands back the next call from one shared first-in,
 * first-out queue. Callers fill the queue with push in the exact order the endpoints will be
 * called, and they turn on serving with enablePushAndPop(true). While serving is off, every
 * endpoint returns null. Each pushed call yields a successful response around the pushed object
 * when execute() is run. hasElementsInQueue and clearQueue let a caller check for leftover entries
 * or drop them between runs.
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

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Each endpoint casts the polled call to its own return type without checking it, so a wrong push
 * order is not caught here. A pushed String served to login only fails where the caller reads the
 * body as a User.
 */
public class MockRestService implements RestService{
	
	/**
	 * Starts false, so until enablePushAndPop(true) is called every endpoint returns null and
	 * leaves the queue untouched, even though push keeps adding entries.
	 */
	private boolean enablePushAndPop;
	/**
	 * One queue serves all endpoints, so order is global rather than per endpoint. A value pushed
	 * for emailAvailable is consumed by whichever endpoint is called next.
	 */
	Queue<Call<? extends Object>> queue = new LinkedList<Call<? extends Object>>();
	
	/**
	 * Switching off does not clear the queue; entries pushed earlier are still served in order
	 * once it is switched back on.
	 */
	public void enablePushAndPop(boolean enablePushAndPop) {
		this.enablePushAndPop = enablePushAndPop;
	}
	
	// Queues a call whose execute() returns obj as a successful response
	public synchronized void push(final Object obj) {
		// Only execute() carries the value. enqueue ignores its callback, so code that uses
		// asynchronous enqueue never receives the pushed object. isExecuted stays false, so the
		// same call can be executed repeatedly and returns the same obj each time.
		Call<Object> call = new Call<Object>() {

			@Override
			public Response<Object> execute() throws IOException {
				// The response is always a success, so pushing through this method cannot produce
				// an error status. Pushing null gives a successful response whose body is null,
				// which suits the Call<Void> endpoints.
				return Response.success(obj);
			}

			@Override
			public void enqueue(Callback<Object> callback) {
			}

			@Override
			public void cancel() {
			}

			@Override
			public boolean isCanceled() {
				return false;
			}

			@Override
			public Call<Object> clone() {
				// Code that clones the call before executing it gets null back rather than a copy.
				return null;
			}

			@Override
			public Request request() {
				return null;
			}

			@Override
			public boolean isExecuted() {
				return false;
			}

			// Declared without @Override. It returns Timeout.NONE, so the call has no deadline.
			public okio.Timeout timeout() {
				return okio.Timeout.NONE;
			}
		};
		// Added at the tail, so the first push is the first one polled.
		queue.add(call);
	}
	
	@Override
	public Call<OneValueServerAnswer> usernameAvailable(@Path("username") String username) {
		// Worked example: push(answerA) then push(userB); usernameAvailable("x") returns the call
		// wrapping answerA, and a later login(...) returns the one wrapping userB. On an empty
		// queue, poll gives null, so the result matches the disabled case.
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<OneValueServerAnswer> emailAvailable(@Path("email") String email) {
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}

	/**
	 * Username and password play no part; the pushed object alone decides the result.
	 */
	@Override
	public Call<User> login(@Field("username") String username, @Field("password") String password) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	/**
	 * For Call<Void> endpoints like this one, the body is whatever was pushed, usually null, since
	 * callers of a Void call have no body type to read.
	 */
	@Override
	public Call<Void> logout() {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<ValidateTokenAnswer> validateToken() {
		if (enablePushAndPop)
			return (Call<ValidateTokenAnswer>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<User> fbLogin(@Field("facebookAccessToken") String facebookAccessToken) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<User> googleLogin(@Field("googleAccessToken") String googleAccessToken) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	/**
	 * Neither multipart body is read, so the photo and JSON parts can be null.
	 */
	@Override
	public Call<User> createAccount(@Part("photo\"; filename=\"photo.jpg\" ")RequestBody photo,
			@Part("jsonUser") RequestBody userJson) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<User> fbCreateAccount(@Body UserToCreate userToCreate) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<User> googleCreateAccount(@Body UserToCreate userToCreate) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<OneValueServerAnswer> changeProfilePhoto(@Part("photo\"; filename=\"photo.jpg\" ")RequestBody photo) {
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<OneValueServerAnswer> profilePhoto(@Query("usr") String usr) {
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> changePassword(@Field("oldPassword") String oldPassword,
			@Field("newPassword") String newPassword) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> recoverPassword(@Field("email") String emailOrUsername) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> changeLanguage(@Field("locale") String code) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}
	
	@Override
	public Call<Void> pushNotificationToken(@Field("pushNotificationToken")String token, @Field("userAgent")String userAgent) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	/**
	 * The search term is ignored; the list returned is the pushed object as it stands.
	 */
	@Override
	public Call<List<User>> findByUsername(@Path("searchTerm") String username) {
		if (enablePushAndPop)
			return (Call<List<User>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Story>> searchStory(@Path("searchTerm") String searchTerm) {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<User> findUser(@Path("searchTerm") String searchTerm) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	/**
	 * Both request bodies are ignored. The queued entry must wrap a Story for the caller's cast on
	 * the body to succeed.
	 */
	@Override
	public Call<Story> createStory020(@Part("coverPhoto\"; filename=\"photo.jpg\" ") RequestBody coverPhoto,
			@Part("jsonUser") RequestBody storyToAdd020Json) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Story>> findRandomStories(String storyLocale) {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Story>> findMyMoveStories() {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Story>> findCurrentStories() {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> joinRandomStory(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> unlockStoryRunning(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> unlockStoryPublished(@Path("storyId") String storyId, @Field("publisher") String publisher) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> changeReadingState(@Path("storyId") String storyId, @Field("readingState") String readingState) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	/**
	 * The boolean flag does not affect which entry is served.
	 */
	@Override
	public Call<Void> changePrivateFlag(@Path("storyId") String storyId, @Path("booleanValue") boolean privateFlag) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> voteStory(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> readStory(@Field("storyId") String storyId, @Field("read") boolean read, @Field("timestamp") String timestamp) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<UserStories> findMyStories() {
		if (enablePushAndPop)
			return (Call<UserStories>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Story>> findUnlockedStories() {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Story>> findUpvotedStories() {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	/**
	 * Both findPopularStories overloads poll the same queue, so it makes no difference to the push
	 * order which one the caller picks.
	 */
	@Override
	public Call<List<Story>> findPopularStories(
			@Path("locale") String locale, 
			@Path("genre") String genre,
			@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}
	
	@Override
	public Call<List<Story>> findPopularStories(
			@Path("locale") String locale,
			@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Story>> findStoriesOfFriends() {
		if (enablePushAndPop)
			return (Call<List<Story>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> createPostV020(@Body PostToAdd postToAdd) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	/**
	 * Returns null whether or not serving is on, and never polls. A value pushed for an editPost
	 * call therefore stays queued and goes to the next other endpoint called.
	 */
	@Override
	public Call<Story> editPost(@Body PostToEdit postToEdit) {
		return null;
	}
	
	@Override
	public Call<Shop> loadShop() {
		if (enablePushAndPop)
			return (Call<Shop>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Booster>> possibleBoosters() {
		if (enablePushAndPop)
			return (Call<List<Booster>>) queue.poll();
		else
			return null;
	}

	/**
	 * quantity and boosterId are ignored; any effect on the user is whatever the pushed User
	 * already holds.
	 */
	@Override
	public Call<User> addBooster(@Path("boosterId")String boosterId, @Field("quantity")int quantity) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}
	
	/**
	 * Returns the next queued entry; no payload is generated from upgradeId.
	 */
	@Override
	public Call<OneValueServerAnswer> generatePayloadForAndroidInAppPurchase(@Path("upgradeId")String upgradeId) {
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}
	
	@Override
	public Call<List<Upgrade>> possibleUpgrades() {
		if (enablePushAndPop)
			return (Call<List<Upgrade>>) queue.poll();
		else
			return null;
	}

	/**
	 * Store token and signature are not checked, so any values lead to the pushed answer.
	 */
	@Override
	public Call<OneValueServerAnswer> addUpgrade(
			@Path("upgradeId")String upgradeId, 
			@Field("storeToken")String storeToken,
			@Field("androidSignature")String androidSignature) {
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}
	
	@Override
	public Call<OneValueServerAnswer> addSale(
			@Path("saleId")String saleId, 
			@Field("storeToken")String storeToken,
			@Field("androidSignature")String androidSignature) {
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}

	/**
	 * The id list is ignored, including when it is empty or null.
	 */
	@Override
	public Call<List<User>> findUsernamesByFacebookId(@Query("facebookIds")List<String> facebookIds) {
		if (enablePushAndPop)
			return (Call<List<User>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<OneValueServerAnswer> shareStory(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<OneValueServerAnswer>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> cancelStory(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> leaveStory(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> forceContinue(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> denyInvitation(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> reportStoryAbuse(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	/**
	 * storyId and timestamp only shape the real endpoint's path; here they have no effect.
	 */
	@Override
	public Call<Void> reportPostAbuse(@Path("storyId") String storyId, @Path("timestamp") String timestamp) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	/**
	 * The first parameter is bound to the path name "id" rather than "storyId", but this method
	 * ignores both arguments either way.
	 */
	@Override
	public Call<Void> kickAuthor(@Path("id") String storyId, @Path("username") String authorUsername) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> readingDummy() {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Story> writingDummy() {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<User> shareApp() {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	/**
	 * True while pushed entries remain unserved. Checking it after a run shows whether every
	 * pushed response was consumed, for example with editPost leaving one behind.
	 */
	public boolean hasElementsInQueue() {
		return !queue.isEmpty();
	}

	/**
	 * Empties the queue but leaves the enable flag as it is. Serving may still be on afterwards,
	 * in which case every endpoint returns null until new entries are pushed.
	 */
	public void clearQueue() {
		queue.clear();
	}

	@Override
	public Call<Story> loadStoryById(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Story>) queue.poll();
		else
			return null;
	}

	/**
	 * Serves an entry the same way as the other endpoints, but also traces to standard output the
	 * flag, the queue size before polling, and what was polled.
	 */
	@Override
	public Call<UserInventory> getUserInventory() {
		System.out.println("getUserInventory - enablePushAndPop= "+enablePushAndPop);
		if (enablePushAndPop) {
			// The size is printed before poll. A printed 0 means the next line yields null and the
			// method returns null.
			System.out.println("getUserInventory - queue= "+queue.size());
			Call<UserInventory> poll = (Call<UserInventory>) queue.poll();
			// A non-null call is printed through its default toString, which shows only the
			// anonymous class name and hash, not the pushed object.
			System.out.println("getUserInventory - poll= "+(poll == null ? "NULL" : poll));
			return poll;
		}
		else
			return null;
	}

	/**
	 * The username is ignored; the pushed ProfileContainer is returned as it stands.
	 */
	@Override
	public Call<ProfileContainer> findProfile(@Path("username") String usernameTerm) {
		if (enablePushAndPop)
			return (Call<ProfileContainer>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<User> addFriend(@Path("username") String friendUsername) {
		if (enablePushAndPop)
			return (Call<User>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Void> removeFriend(@Path("username") String friendUsername) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<User>> getFriends() {
		if (enablePushAndPop)
			return (Call<List<User>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<User>> getFollowers() {
		if (enablePushAndPop)
			return (Call<List<User>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<Bookshelf> findBookshelf(@Path("locale") String locale) {
		if (enablePushAndPop)
			return (Call<Bookshelf>) queue.poll();
		else
			return null;
	}
	
	/**
	 * The message argument is not stored, so later getMessages calls return only what was pushed
	 * for them.
	 */
	@Override
	public Call<List<ChatMessage>> createChatMessage(@Body ChatMessage chatMessageToCreate) {
		if (enablePushAndPop)
			return (Call<List<ChatMessage>>) queue.poll();
		else
			return null;
	}
	
	@Override
	public Call<List<ChatMessage>> getMessages(@Query("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<List<ChatMessage>>) queue.poll();
		else
			return null;
	}
	
	/**
	 * The timestamp does not page anything here; next and older queries simply take the next
	 * queued list in turn.
	 */
	@Override
	public Call<List<ChatMessage>> getNextMessages(@Query("storyId") String storyId, @Query("timestamp")String timestamp) {
		if (enablePushAndPop)
			return (Call<List<ChatMessage>>) queue.poll();
		else
			return null;
	}
	
	@Override
	public Call<List<ChatMessage>> getOlderMessages(@Query("storyId") String storyId, @Query("timestamp")String timestamp) {
		if (enablePushAndPop)
			return (Call<List<ChatMessage>>) queue.poll();
		else
			return null;
	}
	
	@Override
	public Call<Void> readNextPost(@Path("storyId") String storyId) {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}
	
	/**
	 * The pushed object should be a Map of strings, or the caller's use of the body fails its
	 * cast.
	 */
	@Override
	public Call<Map<String, String>> findGenres() {
		if (enablePushAndPop)
			return (Call<Map<String, String>>) queue.poll();
		else
			return null;
	}

	@Override
	public Call<List<Language>> findLanguages() {
		if (enablePushAndPop)
			return (Call<List<Language>>) queue.poll();
		else
			return null;
	}

	/**
	 * Takes no arguments; like the other Void endpoints, it consumes one queued entry when serving
	 * is on.
	 */
	@Override
	public Call<Void> confirmAge() {
		if (enablePushAndPop)
			return (Call<Void>) queue.poll();
		else
			return null;
	}
}
