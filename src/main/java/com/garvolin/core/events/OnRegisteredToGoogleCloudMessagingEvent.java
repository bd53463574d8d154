/*
 * Reports whether registering with Google Cloud Messaging gave a non-empty registration id.
 */
package com.garvolin.core.events;

public class OnRegisteredToGoogleCloudMessagingEvent {


	public boolean success;

	public OnRegisteredToGoogleCloudMessagingEvent(boolean success) {
		this.success = success;
	}
}
