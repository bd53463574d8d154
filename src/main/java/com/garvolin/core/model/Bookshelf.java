/*
 * Carries three lists, popular stories, friends' stories and friends, and moves them through an
 * Android Parcel. writeToParcel writes each list behind an int flag in a fixed order, and the
 * Parcel constructor reads the same flags and lists back in that same order, so the two must
 * change together. A list that is null or empty is sent as a lone 0 flag and comes back as an
 * empty list, so after unparcelling no list is null.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Bookshelf implements Parcelable {

    private List<User> friends;
    private List<Story> popularStories;
    private List<Story> friendsStories;


    /**
     * Leaves every list null until a setter runs; writeToParcel treats those nulls as absent
     * lists.
     */
    public Bookshelf() {
    }

    /**
     * Reads popularStories, then friendsStories, then friends, the order writeToParcel writes
     * them; each list is created before its flag is checked so it exists even when the flag is 0.
     */
    public Bookshelf(Parcel in) {

        boolean popularStories_set = (in.readInt() == 1);
        this.popularStories = new ArrayList<Story>();
        if (popularStories_set) {
            // A failure while reading this list is only logged; construction goes on to the next
            // flag, and the list keeps whatever was added before the failure.
            try {
                in.readTypedList(popularStories, Story.CREATOR);
            } catch (Exception e) {
                Log.e("TAS-core", "Bookshelf - Exception by reading popularStories: ", e);
            }
        }

        // Flag 1 means a typed list of stories follows; any other value leaves the list empty.
        boolean friendsStories_set = (in.readInt() == 1);
        this.friendsStories = new ArrayList<Story>();
        if (friendsStories_set) {
            try {
                in.readTypedList(friendsStories, Story.CREATOR);
            } catch (Exception e) {
                Log.e("TAS-core", "Bookshelf - Exception by reading friendsStories: ", e);
            }
        }

        // Friends are read last and use the User creator, not the Story one.
        boolean friends_set = (in.readInt() == 1);
        this.friends = new ArrayList<User>();
        if (friends_set) {
            try {
                in.readTypedList(friends, User.CREATOR);
            } catch (Exception e) {
                Log.e("TAS-core", "Bookshelf - Exception by reading friends: ", e);
            }
        }
    }


    public List<Story> getPopularStories() {
        return popularStories;
    }

    public void setPopularStories(List<Story> popularStories) {
        this.popularStories = popularStories;
    }

    public List<Story> getFriendsStories() {
        return friendsStories;
    }

    public void setFriendsStories(List<Story> friendsStories) {
        this.friendsStories = friendsStories;
    }

    public List<User> getFriends() {
        return friends;
    }

    public void setFriends(List<User> friends) {
        this.friends = friends;
    }


    @Override
    public String toString() {
        return "Bookshelf{" +
                "friends=" + friends +
                ", popularStories=" + popularStories +
                ", friendsStories=" + friendsStories +
                '}';
    }


    /**
     * Android calls this to rebuild a Bookshelf from a Parcel and to size arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public Bookshelf createFromParcel(Parcel in) {
            return new Bookshelf(in);
        }

        public Bookshelf[] newArray(int size) {
            return new Bookshelf[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {


        // A list counts as present only when it is non-null and has at least one item; for example
        // an empty list writes just 0, which the constructor turns back into an empty list.
        boolean has_popularStories = popularStories != null && popularStories.size()>0;
        dest.writeInt(has_popularStories ? 1 : 0);
        if (has_popularStories) {
            dest.writeTypedList(popularStories);
        }

        boolean has_friendsStories = friendsStories != null && friendsStories.size()>0;
        dest.writeInt(has_friendsStories ? 1 : 0);
        if (has_friendsStories) {
            dest.writeTypedList(friendsStories);
        }

        // Friends go last to match the read order in the Parcel constructor.
        boolean has_friends = friends != null && friends.size()>0;
        dest.writeInt(has_friends ? 1 : 0);
        if (has_friends) {
            dest.writeTypedList(friends);
        }



    }
}
