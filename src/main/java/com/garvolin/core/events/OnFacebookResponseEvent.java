/*
 * Wraps one Facebook Graph response so listeners can read the reply.
 */
package com.garvolin.core.events;

import com.facebook.GraphResponse;

public class OnFacebookResponseEvent {


	public GraphResponse response;

	public OnFacebookResponseEvent(GraphResponse response) {
		this.response = response;
	}
}
