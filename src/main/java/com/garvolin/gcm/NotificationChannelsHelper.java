/*
 * Turns incoming push payloads into Android notifications and registers the four notification
 * channels they are posted to on Android 8.0 and later. A payload arrives as a Bundle or
 * PersistableBundle, is unpacked into strings, and the private manageInputExtras picks the
 * activity to open, its extras and intent flags from the numeric type and the login state,
 * updating stored preferences on the way. It also records when each type and story last arrived in
 * two static maps, drops chat pushes already seen, then hands off to the private sendNotification.
 * That method picks a channel, posts the notification and always fires an EventBus event. init
 * must run before the first push so that the channels exist.
 */
package com.garvolin.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garvolin.R;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gui.activity.CongratulationActivity;
import com.garvolin.gui.activity.GcmActivity;
import com.garvolin.gui.activity.LoginActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(26)
public class NotificationChannelsHelper {
	/**
	 * Gates the loop in the public sendNotification that logs every registered channel before
	 * posting.
	 */
	private static final boolean DEBUG_VERBOSE = true;
	private static final boolean DEBUG_VERBOSE_ERROR = true;
	private static final boolean VERBOSE = false;
	private static final boolean VERBOSE_ERROR = false;

	/**
	 * Keys read from the push payload by both public manageInputExtras overloads. The value under
	 * "type" must be a decimal number, because it goes through Integer.parseInt.
	 */
	public static final String GCM_KEY_NOTIFICATION_TYPE = "type";
	public static final String GCM_KEY_NOTIFICATION_ALERT = "alert";
	public static final String GCM_KEY_NOTIFICATION_STORY_BOOSTER = "booster";
	public static final String GCM_KEY_NOTIFICATION_STORY_ID = "storyId";
	public static final String GCM_KEY_NOTIFICATION_STORY_WINNER = "storyWinners";
	public static final String GCM_KEY_NOTIFICATION_CHAT_TIMESTAMP = "timestamp";

	/**
	 * Type codes matched against the parsed "type" value. A code with no case in a switch falls to
	 * that switch's default branch: it opens BookshelfActivity and, on Android 8.0 and later, goes
	 * to the general channel.
	 */
	public static final int PUSH_NOTIFICATION_MESSAGE_LIKE = 1;
	public static final int PUSH_NOTIFICATION_MESSAGE_POST = 2;
	public static final int PUSH_NOTIFICATION_MESSAGE_PUBLISH = 3;
	public static final int PUSH_NOTIFICATION_MESSAGE_MISSED_TURN = 4;
	public static final int PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE = 5;
	public static final int PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE = 6;
	public static final int PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE = 7;
	public static final int PUSH_NOTIFICATION_MESSAGE_FACEBOOK_FRIEND_JOINED = 8;
	public static final int PUSH_NOTIFICATION_MESSAGE_POST_REMINDER = 9;
	public static final int PUSH_NOTIFICATION_MESSAGE_PUBLISH_WINNER = 10;
	public static final int PUSH_NOTIFICATION_MESSAGE_JOINED = 11;
	public static final int PUSH_NOTIFICATION_MESSAGE_SKIPPER = 12;
	public static final int PUSH_NOTIFICATION_MESSAGE_BOOM = 13;
	public static final int PUSH_NOTIFICATION_MESSAGE_SLIGHT_OF_HAND = 14;
	public static final int PUSH_NOTIFICATION_MESSAGE_STORY_DELETED = 15;
	public static final int PUSH_NOTIFICATION_MESSAGE_AUTHOR_LEFT = 16;
	public static final int PUSH_NOTIFICATION_MESSAGE_AUTHORS_LEFT = 17;
	public static final int PUSH_NOTIFICATION_MESSAGE_KICKED = 18;
	public static final int PUSH_NOTIFICATION_MESSAGE_INVITATION_REJECTED = 19;
	public static final int PUSH_NOTIFICATION_MESSAGE_STORY_LEFT_AND_PUBLISHED = 20;
	public static final int PUSH_NOTIFICATION_MESSAGE_KICKED_INFO = 21;
	public static final int PUSH_NOTIFICATION_MESSAGE_STORY_PRIVATE = 25;
	public static final int PUSH_NOTIFICATION_MESSAGE_STORY_PUBLIC = 26;

	public static final int PUSH_NOTIFICATION_MESSAGE_USER_TURN_REMINDER = 28;

	public static final int PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE = 29;

	/**
	 * Maps each type code to the time in milliseconds of the last push of that type. It is written
	 * for every handled push, including chat pushes that are later suppressed, and lasts only as
	 * long as the process.
	 */
	private static Map<Integer, Long> mapLastNotificationTime = new HashMap<>();
	/**
	 * Maps each story id to the time of the last non-chat push for that story. Chat pushes never
	 * update it.
	 */
	private static Map<String, Long> mapLastStoryNotificationTime = new HashMap<>();

	/**
	 * Story set through setActiveStoryId. Chat pushes for this story are not shown, but their
	 * event is still posted.
	 */
	private static String activeStoryId;
	private static int counter;

	// Notification channel ids.
	private static final String CHANNEL_STORY_ID = "com.garvolin.CHANNEL_STORY";
	private static final String CHANNEL_NEW_STORY_ID = "com.garvolin.CHANNEL_NEW_STORY";
	private static final String CHANNEL_USER_ID = "com.garvolin.CHANNEL_USER";
	private static final String CHANNEL_GENERAL_ID = "com.garvolin.CHANNEL_GENERAL_ID";

	/**
	 * Registers all four channels. Calling it again keeps any channel that already exists with its
	 * current settings, so changing an importance value here does not alter a channel already
	 * installed on a device.
	 */
	@TargetApi(26)
	private static void createChannels(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(createChannelStory(context));
		notificationManager.createNotificationChannel(createChannelNewStory(context));
		notificationManager.createNotificationChannel(createChannelUser(context));
		notificationManager.createNotificationChannel(createChannelGeneric(context));
	}

	/**
	 * Channel for turn and story-progress pushes. It uses IMPORTANCE_MAX, a blue light, a badge,
	 * vibration and a public lock-screen view.
	 */
	@TargetApi(26)
	private static NotificationChannel createChannelStory(Context context) {
		int importance = android.app.NotificationManager.IMPORTANCE_MAX;
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_STORY_ID, context.getString(R.string.channel_name_story),
				importance);
		// Configure the notification channel.
		notificationChannel.setDescription(context.getString(R.string.channel_description_story));
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setShowBadge(true);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.enableVibration(true);
		notificationChannel.enableLights(true);

		return notificationChannel;
	}

	/**
	 * Channel for invitation and join pushes. It is set up like the story channel, but at
	 * IMPORTANCE_HIGH.
	 */
	@TargetApi(26)
	private static NotificationChannel createChannelNewStory(Context context) {
		int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_NEW_STORY_ID,
				context.getString(R.string.channel_name_story_new), importance);
		// Configure the notification channel.
		notificationChannel.setDescription(context.getString(R.string.channel_description_story_new));
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setShowBadge(true);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.enableVibration(true);
		notificationChannel.enableLights(true);

		return notificationChannel;
	}

	/**
	 * Channel for likes and friend-joined pushes. It uses IMPORTANCE_LOW and a cyan light, and
	 * still enables vibration and lights.
	 */
	@TargetApi(26)
	private static NotificationChannel createChannelUser(Context context) {
		int importance = android.app.NotificationManager.IMPORTANCE_LOW;
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_USER_ID, context.getString(R.string.channel_name_user),
				importance);
		// Configure the notification channel.
		notificationChannel.setDescription(context.getString(R.string.channel_description_user));
		notificationChannel.setLightColor(Color.CYAN);
		notificationChannel.setShowBadge(true);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.enableVibration(true);
		notificationChannel.enableLights(true);

		return notificationChannel;
	}

	/**
	 * Fallback channel for type codes not mapped to another channel. It uses IMPORTANCE_LOW with
	 * vibration and lights off, and never sets a badge, so the channel default applies.
	 */
	@TargetApi(26)
	private static NotificationChannel createChannelGeneric(Context context) {
		int importance = android.app.NotificationManager.IMPORTANCE_LOW;
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_GENERAL_ID, context.getString(R.string.channel_name_generic),
				importance);
		// Configure the notification channel.
		notificationChannel.setDescription(context.getString(R.string.channel_description_generic));
		notificationChannel.setLightColor(Color.MAGENTA);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.enableVibration(false);
		notificationChannel.enableLights(false);

		return notificationChannel;
	}

	/**
	 * Posts a notification from an already configured builder under the caller's id. On Android
	 * 8.0 and later the builder must already carry one of the registered channel ids, or the
	 * system will not show the notification.
	 */
	public static void sendNotification(Context context, int notificationId, Notification.Builder notificationBuilder) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
		if (DEBUG_VERBOSE) {
			for (NotificationChannel channel : channelList) {
				Log.d("GarvoLin", "NotificationChannelsHelper - sendNotification - id= " + notificationId + ", channeL: " + channel);
			}
		}
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	/**
	 * On Lollipop (API 21) and later it returns the grey icon, which the system renders as a white
	 * silhouette. Older releases get the colour icon.
	 */
	public static int getNotificationIcon() {
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.push_grey : R.drawable.push_color;
	}

	/**
	 * Channels exist only from Android 8.0, so on older releases this does nothing.
	 */
	public static void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannels(context);
		}
	}

	/**
	 * Reads the six payload strings and delegates. A missing key yields null, and a missing "type"
	 * makes the private overload throw NumberFormatException.
	 */
	public static void manageInputExtras(Context context, PersistableBundle bundle) {
		String chatTimestamp = bundle.getString(GCM_KEY_NOTIFICATION_CHAT_TIMESTAMP);
		String storyId = bundle.getString(GCM_KEY_NOTIFICATION_STORY_ID);
		String storyBooster = bundle.getString(GCM_KEY_NOTIFICATION_STORY_BOOSTER);
		String storyWinner = bundle.getString(GCM_KEY_NOTIFICATION_STORY_WINNER);
		String alert = bundle.getString(GCM_KEY_NOTIFICATION_ALERT);
		String type = bundle.getString(GCM_KEY_NOTIFICATION_TYPE);
		manageInputExtras(context, type, alert, storyId, storyWinner, storyBooster, chatTimestamp);
	}

	/**
	 * Same extraction as the PersistableBundle overload, for a plain Bundle.
	 */
	public static void manageInputExtras(Context context, Bundle bundle) {
		String chatTimestamp = bundle.getString(GCM_KEY_NOTIFICATION_CHAT_TIMESTAMP);
		String storyId = bundle.getString(GCM_KEY_NOTIFICATION_STORY_ID);
		String storyBooster = bundle.getString(GCM_KEY_NOTIFICATION_STORY_BOOSTER);
		String storyWinner = bundle.getString(GCM_KEY_NOTIFICATION_STORY_WINNER);
		String alert = bundle.getString(GCM_KEY_NOTIFICATION_ALERT);
		String type = bundle.getString(GCM_KEY_NOTIFICATION_TYPE);
		manageInputExtras(context, type, alert, storyId, storyWinner, storyBooster, chatTimestamp);
	}

	/**
	 * Chooses where a tap leads and which preference updates to make, then decides whether to show
	 * the push. By default it opens BookshelfActivity with EXTRA_FROM_NOTIFICATION set to true and
	 * the CLEAR_TOP and SINGLE_TOP flags. Every target change below happens only when the user is
	 * logged in.
	 */
	private static void manageInputExtras(Context context, String type, String alert, String storyId, String storyWinner, String storyBooster,
			String chatTimestamp) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("EXTRA_FROM_NOTIFICATION", true);
		int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		Class<?> activityClassTarget = BookshelfActivity.class;
		// Throws NumberFormatException when type is null or not numeric, so nothing is recorded or
		// shown.
		int notificationType = Integer.parseInt(type);
		boolean isLoggedIn = CorePrefsUtil.isLoggedIn();
		switch (notificationType) {
		// These three cases have no break. After recording the rejection or kick they fall through
		// into the GcmActivity branch below. For example, type "18" when logged in calls
		// storyRejectedLeftOrKicked and then opens GcmActivity with EXTRA_STORY_ID.
		case PUSH_NOTIFICATION_MESSAGE_KICKED:
		case PUSH_NOTIFICATION_MESSAGE_AUTHORS_LEFT:
		case PUSH_NOTIFICATION_MESSAGE_STORY_LEFT_AND_PUBLISHED:
			if (isLoggedIn) {
				CorePrefsUtil.storyRejectedLeftOrKicked();
			}
		case PUSH_NOTIFICATION_MESSAGE_LIKE:
		case PUSH_NOTIFICATION_MESSAGE_POST:
		case PUSH_NOTIFICATION_MESSAGE_MISSED_TURN:
		case PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE:
		case PUSH_NOTIFICATION_MESSAGE_POST_REMINDER:
		case PUSH_NOTIFICATION_MESSAGE_JOINED:
		case PUSH_NOTIFICATION_MESSAGE_SKIPPER:
		case PUSH_NOTIFICATION_MESSAGE_BOOM:
		case PUSH_NOTIFICATION_MESSAGE_SLIGHT_OF_HAND:
		case PUSH_NOTIFICATION_MESSAGE_AUTHOR_LEFT:
		case PUSH_NOTIFICATION_MESSAGE_STORY_PUBLIC:
		case PUSH_NOTIFICATION_MESSAGE_STORY_PRIVATE:
		case PUSH_NOTIFICATION_MESSAGE_USER_TURN_REMINDER:
		case PUSH_NOTIFICATION_MESSAGE_INVITATION_REJECTED:
		case PUSH_NOTIFICATION_MESSAGE_KICKED_INFO:
		case PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE: {
			if (isLoggedIn) {
				activityClassTarget = GcmActivity.class;
				// A new bundle replaces the default one, so EXTRA_FROM_NOTIFICATION is dropped.
				// The flag also loses SINGLE_TOP.
				bundle = new Bundle();
				bundle.putString("EXTRA_STORY_ID", storyId);
				flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
			}
			break;
		}
		// Keeps the Bookshelf target and only marks the friend list for a reset.
		case PUSH_NOTIFICATION_MESSAGE_FACEBOOK_FRIEND_JOINED: {
			if (isLoggedIn) {
				FacebookHelper.needFriendsReset();
			}
			break;
		}
		// Opens the story like the group above and also records that a story has started.
		case PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE:
		case PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE: {
			if (isLoggedIn) {
				activityClassTarget = GcmActivity.class;
				bundle = new Bundle();
				bundle.putString("EXTRA_STORY_ID", storyId);
				flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
				CorePrefsUtil.storyStarted();
			}
			break;
		}
		// Opens CongratulationActivity with the winner, booster and alert text. The flag stays
		// CLEAR_TOP|SINGLE_TOP because it is never reassigned here.
		case PUSH_NOTIFICATION_MESSAGE_PUBLISH: {
			if (isLoggedIn) {
				activityClassTarget = CongratulationActivity.class;
				bundle = new Bundle();
				bundle.putString("EXTRA_STORY_ID", storyId);
				bundle.putString("EXTRA_STORY_WINNER", storyWinner);
				bundle.putString("EXTRA_STORY_BOOSTER", storyBooster);
				bundle.putString("EXTRA_MESSAGE", alert);
				CorePrefsUtil.storyPublished();
			}
			break;
		}
		// Same as PUBLISH, and also resets the user's inventory.
		case PUSH_NOTIFICATION_MESSAGE_PUBLISH_WINNER: {
			if (isLoggedIn) {
				activityClassTarget = CongratulationActivity.class;
				bundle = new Bundle();
				bundle.putString("EXTRA_STORY_ID", storyId);
				bundle.putString("EXTRA_STORY_WINNER", storyWinner);
				bundle.putString("EXTRA_STORY_BOOSTER", storyBooster);
				bundle.putString("EXTRA_MESSAGE", alert);
				InventoryManager.resetUserInventory();
				CorePrefsUtil.storyPublished();
			}
			break;
		}
		// STORY_DELETED (15) and any unknown code end up here and keep the Bookshelf target and
		// default extras.
		default: {
			break;
		}
		}
		boolean sendNotification = true;
		// The time is recorded before the chat duplicate check, so getLastNotificationTime also
		// counts pushes that are never displayed.
		long lastNotification = System.currentTimeMillis();
		mapLastNotificationTime.put(notificationType, lastNotification);
		// A null or empty storyId skips both per-story tracking and the chat duplicate check, so
		// such a push is always passed on.
		if (storyId != null && storyId.length() > 0) {
			if (notificationType != PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE) {
				mapLastStoryNotificationTime.put(storyId, lastNotification);
			} else {
				// The chat timestamp must be a UUID string. fromString throws on null or malformed
				// text, and timestamp() throws UnsupportedOperationException unless the UUID is
				// version 1, whose value counts 100-nanosecond units since 1582.
				UUID messageUUID = UUID.fromString(chatTimestamp);
				long messageLong = messageUUID.timestamp();
				long lastVisibleMessageTime = CorePrefsUtil.getLastVisibleChatMessageTimestamp(storyId);
				// Only messages newer than the last one seen in the chat are shown. For example, a
				// message stamped 500 with 600 stored as last visible is suppressed. The stored
				// value must use the same UUID time unit for this comparison to hold.
				sendNotification = messageLong > lastVisibleMessageTime;
				if (sendNotification) {
					// The boolean that this preference write returns decides whether the push
					// still goes ahead.
					sendNotification = CorePrefsUtil.setLastChatMessagePNTimestamp(storyId, messageLong);
				}
			}
		}
		// When logged out, the tap goes to LoginActivity with the default bundle and flags,
		// because no case changes them in that state.
		if (sendNotification) {
			if (isLoggedIn) {
				sendNotification(context, activityClassTarget, flag, bundle, alert, null, notificationType, storyId);
			} else {
				sendNotification(context, LoginActivity.class, flag, bundle, alert, null, notificationType, storyId);
			}
		}
	}

	/**
	 * Builds and posts the system notification, then posts an event. The only caller passes null
	 * for category, so the notification tag is null.
	 */
	private static void sendNotification(Context context, Class<?> activityClassTarget, int flag, Bundle bundle, String alert, String category,
			int notificationType, String storyId) {
		// Skips display only for a chat push whose storyId equals the active story. For example, a
		// chat push for story "a" while "a" is active shows nothing, while a like for "a" is still
		// shown.
		if (storyId == null || activeStoryId == null || !storyId.equals(activeStoryId) || notificationType != PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE) {
			// Chat pushes are also hidden while chat notifications are muted in preferences.
			if (!(notificationType == PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE && CorePrefsUtil.areChatPushNotificationsMute())) {
				// Before Lollipop, a wake lock is held while posting and released right after
				// notify.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					WakeLocker.acquire(context.getApplicationContext());
				}
				// Send system notification.
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(context, activityClassTarget);
				notificationIntent.setFlags(flag);
				if (bundle != null) {
					notificationIntent.putExtras(bundle);
				}
				// Uses the current time in milliseconds, cast to int, as the request code, so each
				// PendingIntent differs from earlier ones and carries its own extras.
				// FLAG_ONE_SHOT makes it usable once.
				PendingIntent intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

				// The compat builder has no channel set. On Android 8.0 and later, the channel is
				// added after building.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon())
						.setContentTitle(context.getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
						.setContentText(alert).setAutoCancel(true);

					// Stays null below Android 8.0, where no channel is needed. Otherwise every
					// type maps to the story, new-story or user channel, and unlisted codes map to
					// the general channel.
					String channelId = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						switch (notificationType) {
						case PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE:
						case PUSH_NOTIFICATION_MESSAGE_MISSED_TURN:
						case PUSH_NOTIFICATION_MESSAGE_USER_TURN_REMINDER:
							channelId = NotificationChannelsHelper.CHANNEL_STORY_ID;
							break;
						case PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE:
						case PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE:
						case PUSH_NOTIFICATION_MESSAGE_JOINED:
						case PUSH_NOTIFICATION_MESSAGE_INVITATION_REJECTED:
							channelId = NotificationChannelsHelper.CHANNEL_NEW_STORY_ID;
							break;
						case PUSH_NOTIFICATION_MESSAGE_STORY_DELETED:
							channelId = NotificationChannelsHelper.CHANNEL_STORY_ID;
							break;
						case PUSH_NOTIFICATION_MESSAGE_AUTHOR_LEFT:
						case PUSH_NOTIFICATION_MESSAGE_AUTHORS_LEFT:
						case PUSH_NOTIFICATION_MESSAGE_KICKED:
						case PUSH_NOTIFICATION_MESSAGE_KICKED_INFO:
						case PUSH_NOTIFICATION_MESSAGE_STORY_LEFT_AND_PUBLISHED:
							channelId = NotificationChannelsHelper.CHANNEL_STORY_ID;
							break;
						case PUSH_NOTIFICATION_MESSAGE_FACEBOOK_FRIEND_JOINED:
						case PUSH_NOTIFICATION_MESSAGE_LIKE:
							channelId = NotificationChannelsHelper.CHANNEL_USER_ID;
							break;
						case PUSH_NOTIFICATION_MESSAGE_POST:
						case PUSH_NOTIFICATION_MESSAGE_PUBLISH:
						case PUSH_NOTIFICATION_MESSAGE_PUBLISH_WINNER:
						case PUSH_NOTIFICATION_MESSAGE_POST_REMINDER:
						case PUSH_NOTIFICATION_MESSAGE_SKIPPER:
						case PUSH_NOTIFICATION_MESSAGE_BOOM:
						case PUSH_NOTIFICATION_MESSAGE_SLIGHT_OF_HAND:
						case PUSH_NOTIFICATION_MESSAGE_STORY_PRIVATE:
						case PUSH_NOTIFICATION_MESSAGE_STORY_PUBLIC:
						case PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE:
							channelId = NotificationChannelsHelper.CHANNEL_STORY_ID;
							break;
						default:
							channelId = NotificationChannelsHelper.CHANNEL_GENERAL_ID;
							break;
						}
					}
				mBuilder.setContentIntent(intent);

				Notification notification = mBuilder.build();
				if (channelId != null) {
					// Re-wraps the built notification in a platform builder to attach the channel
					// id. This is only reached when channelId is set, and so only on Android 8.0
					// and later.
					notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
				}
				// Adds the default vibration and sound on top of whatever the builder set.
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_SOUND;
				// The id is storyId.hashCode() plus the type code, so a newer push of the same
				// type for the same story replaces the older one. The int sum wraps on overflow.
				if (storyId != null) {
					notificationManager.notify(category, storyId.hashCode() + notificationType, notification);
				} else {
					// Without a story, the type code alone is the id, so only one notification per
					// type is kept.
					notificationManager.notify(category, notificationType, notification);
				}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					WakeLocker.release();
				}
			}
		}
		// Posted for every call, including suppressed chat pushes, so listeners learn of each push
		// that reaches this point.
		EventBus.getDefault().post(new OnPushNotificationReceivedEvent(notificationType, storyId));
	}

	/**
	 * A null value clears the active story, so chat pushes for every story can be shown again.
	 */
	public static void setActiveStoryId(String storyId) {
		activeStoryId = storyId;
	}

	public static String getActiveStoryId() {
		return activeStoryId;
	}

	/**
	 * Returns -1 when the story has had no non-chat push in this process.
	 */
	public static long getLastStoryNotification(String storyId) {
		long lastNotification = -1;
		if (mapLastStoryNotificationTime.containsKey(storyId)) {
			lastNotification = mapLastStoryNotificationTime.get(storyId);
		}
		return lastNotification;
	}

	/**
	 * Returns the latest recorded time among the given types, or 0 if none were seen or the array
	 * is null or empty. For example, types 4 and 5 stored at 2000 and 1000 give 2000.
	 */
	public static long getLastNotificationTime(int... types) {
		long lastNotification = 0;
		if (types != null && types.length > 0) {
			for (int i = 0; i < types.length; i++) {
				if (mapLastNotificationTime.containsKey(types[i])) {
					long current = mapLastNotificationTime.get(types[i]);
					if (current > lastNotification) {
						lastNotification = current;
					}
				}
			}
		}
		return lastNotification;
	}
}
