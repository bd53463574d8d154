/*
 * Event that reports a Facebook condition, for now only a missing login.
 */
package com.garvolin.core.events;

public class OnFacebookEvent {

	public enum Events{
		MissingLogin;
	}
	public Events events;


	public OnFacebookEvent(Events events) {
		this.events = events;
	}
}
