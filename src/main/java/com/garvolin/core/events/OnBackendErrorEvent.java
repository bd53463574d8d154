/*
 * Carries a backend failure to its listeners: the Service value names which backend call failed,
 * and at most one of errorResponse or errorMessage carries the details, depending on the
 * constructor used.
 */
package com.garvolin.core.events;

import com.garvolin.core.model.ErrorResponse;

public class OnBackendErrorEvent {

	/**
	 * One constant per backend operation, with Unknown for failures that cannot be tied to a call.
	 */
	public enum Service {
		Unknown,
		ValidateToken,
		PushNotification,
		CreateStory,
		FindRandomStories,
		JoinRandomStory,
		FindMyMoveStories,
		FindPosts,
		CreatePost,
		ChangeLocale,
		ChangePassword,
		ChangeProfilePicture,
		FacebookFriends,
		FindUsernamesByFacebook,
		BuyBooster,
		BuyUpgrade,
		ShareStory,
		LoadBoosters,
		LoadUpgrades,
		LoadUserInventory,
		GeneratePayload,
		LoadShop,
		BuySale,
		FindCurrentStories,
		ResetPassword,
		CancelStory,
		ForceContinue,
		DenyInvitation,
		Logout, ReportAbuse, LoadStoryById, ShareApp, UpdateCurrentUser, LeaveStory,
		KickAuthor, FindProfile, AddFriend, RemoveFriend, GetFriends, UnlockStoryPublished,
		UnlockStoryRunning, VoteStory, FindUnlockedStories, FindUpvotedStories, ChangeReadingState,
		FindBookshelf, FindPopularStories, FindStoriesOfFriends, ChangePrivateFlag, CreateChatMessage,
		GetOlderMessages, GetNewerMessages, GetMessages, ReadNextPost, WritingDummy, ReadingDummy, FindGenre, EditPost,
		GetFollowers, Languages, ConfirmAge, Login
	}

	public ErrorResponse errorResponse;
	public String errorMessage;
	public Service service;

	/**
	 * Leaves both detail fields null, so listeners learn only which call failed.
	 */
	public OnBackendErrorEvent(Service service) {
		this.service = service;
	}

	/**
	 * Leaves errorMessage null.
	 */
	public OnBackendErrorEvent(Service service, ErrorResponse errorResponse) {
		this.service = service;
		this.errorResponse = errorResponse;
	}

	/**
	 * Leaves errorResponse null.
	 */
	public OnBackendErrorEvent(Service service, String errorMessage) {
		this.service = service;
		this.errorMessage = errorMessage;
	}

}
