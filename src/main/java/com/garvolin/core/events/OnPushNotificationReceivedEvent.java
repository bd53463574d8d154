/*
 * Carries a received push notification's numeric type and the id of the story it refers to.
 */
package com.garvolin.core.events;

public class OnPushNotificationReceivedEvent {

	public int type;
	public String storyId;

	public OnPushNotificationReceivedEvent(int type, String storyId) {
		this.type = type;
		this.storyId = storyId;
	}
}
