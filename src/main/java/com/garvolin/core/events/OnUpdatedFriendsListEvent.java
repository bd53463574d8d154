/*
 * Delivers the current list of the user's friends to listeners.
 */
package com.garvolin.core.events;

import com.garvolin.core.model.User;

import java.util.List;

public class OnUpdatedFriendsListEvent {

	public List<User> userFriends;

	public OnUpdatedFriendsListEvent(List<User> userFriends) {
		this.userFriends = userFriends;
	}
}
