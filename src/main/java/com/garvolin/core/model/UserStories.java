/*
 * Pairs a user's current stories with the published ones, as two lists read through getters only.
 */
package com.garvolin.core.model;

import java.util.List;

public class UserStories {

    private List<Story> currentStories;
    private List<Story> publishedStories;

    public List<Story> getCurrentStories() {
        return currentStories;
    }

    public List<Story> getPublishedStories() {
        return publishedStories;
    }
}
