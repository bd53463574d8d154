/*
 * Bundles a user with follower and following counts and two story lists, current and published,
 * for passing through an Android Parcel. writeToParcel writes the user, both counts, then each
 * list behind an int flag, current before published, and the Parcel constructor reads them in that
 * same order. A null or empty list is sent as a lone 0 flag and comes back as an empty list, while
 * the user is nested through its own Parcelable code.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ProfileContainer implements Parcelable {

    private User user;
    private List<Story> publishedStories;
    private List<Story> currentStories;

    /**
     * The counts are plain stored values set by callers; nothing here derives them from the lists.
     */
    private int followersCount;
    private int followingCount;

    /**
     * Leaves user and both lists null and both counts 0 until setters run.
     */
    public ProfileContainer() {
    }

    public ProfileContainer(Parcel in) {

        // Uses the User class loader so the nested object can be rebuilt; a user written as null
        // reads back as null.
        this.user = in.readParcelable(User.class.getClassLoader());

        this.followersCount =  in.readInt();
        this.followingCount =  in.readInt();

        // Current stories come before published ones on the wire, though the fields are declared
        // the other way round.
        boolean currentStories_set = (in.readInt() == 1);
        this.currentStories = new ArrayList<Story>();
        if (currentStories_set) {
            try {
                in.readTypedList(currentStories, Story.CREATOR);
            } catch (Exception e) {
                Log.e("TAS-core", "ProfileCointainer - Exception by reading currentStories: ", e);
            }        }

        boolean publishedStories_set = (in.readInt() == 1);
        this.publishedStories = new ArrayList<Story>();
        // Flag 1 means a typed list of stories follows; 0 leaves the list empty.
        if (publishedStories_set) {
            try {
                in.readTypedList(publishedStories, Story.CREATOR);
            } catch (Exception e) {
                Log.e("TAS-core", "ProfileCointainer - Exception by reading publishedStories: ", e);
            }
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<Story> getPublishedStories() {
        return publishedStories;
    }

    public void setPublishedStories(List<Story> publishedStories) {
        this.publishedStories = publishedStories;
    }

    public List<Story> getCurrentStories() {
        return currentStories;
    }

    public void setCurrentStories(List<Story> currentStories) {
        this.currentStories = currentStories;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followers) {
        this.followersCount = followers;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int following) {
        this.followingCount = following;
    }

    @Override
    public String toString() {
        return "ProfileCointainer{" +
                "user=" + user +
                ", publishedStories=" + publishedStories +
                ", currentStories=" + currentStories +
                ", followers=" + followersCount +
                ", following=" + followingCount +
                '}';
    }

    /**
     * Android calls this to rebuild a ProfileContainer from a Parcel and to size arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public ProfileContainer createFromParcel(Parcel in) {
            return new ProfileContainer(in);
        }

        public ProfileContainer[] newArray(int size) {
            return new ProfileContainer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The caller's flags are passed on to the nested user's own writeToParcel.
        dest.writeParcelable(user, flags);

        dest.writeInt(followersCount);
        dest.writeInt(followingCount);

        // Present only when non-null and non-empty; for example a null list writes just 0 and
        // reads back as an empty list.
        boolean has_currentStories = currentStories != null && currentStories.size()>0;
        dest.writeInt(has_currentStories ? 1 : 0);
        if (has_currentStories) {
            dest.writeTypedList(currentStories);
        }

        boolean has_publishedStories = publishedStories != null && publishedStories.size()>0;
        dest.writeInt(has_publishedStories ? 1 : 0);
        if (has_publishedStories) {
            dest.writeTypedList(publishedStories);
        }
    }

}
