/*
 * Pairs a story search term with the stories found for it, so listeners can tell which search a
 * result belongs to.
 */
package com.garvolin.core.events;

import com.garvolin.core.model.Story;

import java.util.List;

public class OnFindStoriesBySearchEvent {

	public String searchTerm;
	public List<Story> result;

	public OnFindStoriesBySearchEvent(String searchTerm, List<Story> result) {
		this.searchTerm = searchTerm;
		this.result = result;
	}
}
