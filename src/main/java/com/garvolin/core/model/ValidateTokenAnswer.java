/*
 * Read-only answer to a token check: the user, follower and following counts, an Android version
 * string and a message. It has getters only, so the fields are filled from outside.
 */
package com.garvolin.core.model;

public class ValidateTokenAnswer {

    private User user;
    private int followersCount;
    private int followingCount;
    private String androidVersion;
    private String newVersionMessage;

    public User getUser() {
        return user;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getNewVersionMessage() {
        return newVersionMessage;
    }
}
