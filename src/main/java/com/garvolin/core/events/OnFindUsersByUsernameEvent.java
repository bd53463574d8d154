/*
 * Pairs a username search term with the users found, so listeners can match results to the query
 * they typed.
 */
package com.garvolin.core.events;

import com.garvolin.core.model.User;

import java.util.List;

public class OnFindUsersByUsernameEvent {
	public List<User> result;
	public String searchTerm;

	public OnFindUsersByUsernameEvent(String searchTerm, List<User> result) {
		this.searchTerm = searchTerm;
		this.result = result;
	}
}
