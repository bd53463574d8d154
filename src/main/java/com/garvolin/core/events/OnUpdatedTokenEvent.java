/*
 * Reports whether sending the push token to the backend succeeded.
 */
package com.garvolin.core.events;

public class OnUpdatedTokenEvent {
	public boolean success;
	public OnUpdatedTokenEvent(boolean success) {
		this.success = success;
	}
}
