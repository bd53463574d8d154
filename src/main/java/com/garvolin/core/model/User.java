/*
 * Holds a user's account identity, profile, story counts, coins and social flags, and carries them
 * between Android components as a Parcel or through Java serialization. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, with booleans sent as ints. CREATOR
 * sends all unparceling through that constructor. cloneWithoutPassword builds a copy through the
 * setters that leaves the password unset.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class User implements Parcelable, Serializable {

    /**
     * Pinned so Java deserialization keeps accepting stored or sent instances after field changes;
     * changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = -7060210544600464481L;

    private String username;
    private String facebookName;
    private String password;
    private String facebookId;
    private String googleId;
    private String email;
    private String photo;
    private String photoTmb;
    private String storyLocale;
    private String userAgent;
    private String pushNotificationToken;
    private String facebookAccessToken;

    private int currentStoriesCount;
    private int publishedStoriesCount;
    private int coins;

    /**
     * Travels in a Parcel as the int 1 for true and 0 for false.
     */
    private boolean friend;


    private int followersCount;
    private int followingCount;
    private boolean ageConfirmed;

    /**
     * Must mirror writeToParcel field for field: five strings, coins and currentStoriesCount,
     * seven more strings, publishedStoriesCount, then friend, the two follow counts and
     * ageConfirmed. Reordering or adding a field on only one side shifts every later read and
     * fills fields with the wrong values.
     */
    public User(Parcel in) {
        this.username = in.readString();
        this.password = in.readString();
        this.facebookId = in.readString();
        this.googleId = in.readString();
        this.facebookName = in.readString();
        this.coins = in.readInt();
        this.currentStoriesCount = in.readInt();
        this.email = in.readString();
        this.photo = in.readString();
        this.photoTmb = in.readString();
        this.storyLocale = in.readString();
        this.userAgent = in.readString();
        this.pushNotificationToken = in.readString();
        this.facebookAccessToken = in.readString();
        this.publishedStoriesCount = in.readInt();
        // Only 1 becomes true, so any other int read here, such as 2, yields false.
        this.friend = in.readInt() == 1;
        this.followersCount = in.readInt();
        this.followingCount = in.readInt();
        this.ageConfirmed = in.readInt() == 1;
    }

    /**
     * Leaves every String null, coins and every count 0, and both flags false until setters fill
     * them.
     */
    public User() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public void setFacebookName(String facebookName) {
        this.facebookName = facebookName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhotoTmb() {
        return photoTmb;
    }

    public void setPhotoTmb(String photoTmb) {
        this.photoTmb = photoTmb;
    }

    public String getStoryLocale() {
        return storyLocale;
    }

    public void setStoryLocale(String storyLocale) {
        this.storyLocale = storyLocale;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getPushNotificationToken() {
        return pushNotificationToken;
    }

    public void setPushNotificationToken(String pushNotificationToken) {
        this.pushNotificationToken = pushNotificationToken;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    public int getCurrentStoriesCount() {
        return currentStoriesCount;
    }

    public void setCurrentStoriesCount(int currentStoriesCount) {
        this.currentStoriesCount = currentStoriesCount;
    }

    public int getPublishedStoriesCount() {
        return publishedStoriesCount;
    }

    public void setPublishedStoriesCount(int publishedStoriesCount) {
        this.publishedStoriesCount = publishedStoriesCount;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public boolean isAgeConfirmed() {
        return ageConfirmed;
    }

    public void setAgeConfirmed(boolean ageConfirmed) {
        this.ageConfirmed = ageConfirmed;
    }

    /**
     * Copies every field except password through the setters, so the copy's password stays null
     * from the no-arg constructor. String fields hold the same instances as the original.
     */
    public User cloneWithoutPassword() {
        User u = new User();
        u.setUsername(this.username);
        u.setFacebookId(this.facebookId);
        u.setFacebookName(this.facebookName);
        u.setGoogleId(this.googleId);
        u.setCoins(this.coins);
        u.setCurrentStoriesCount(this.currentStoriesCount);
        u.setEmail(this.email);
        u.setStoryLocale(this.storyLocale);
        u.setPhoto(this.photo);
        u.setPhotoTmb(this.photoTmb);
        u.setPushNotificationToken(this.pushNotificationToken);
        u.setUserAgent(this.userAgent);
        u.setFacebookAccessToken(this.facebookAccessToken);
        u.setPublishedStoriesCount(this.publishedStoriesCount);
        u.setFriend(friend);

        u.setFollowingCount(this.followingCount);
        u.setFollowersCount(this.followersCount);

        u.setAgeConfirmed(this.ageConfirmed);

        return u;
    }


    /**
     * Prints all 19 fields with strings in single quotes; a null string shows as 'null', e.g.
     * username='null'.
     */
    @Override
    public String toString() {
        return "User{" +
                "username='" + username + '\'' +
                ", facebookName='" + facebookName + '\'' +
                ", password='" + password + '\'' +
                ", facebookId='" + facebookId + '\'' +
                ", googleId='" + googleId + '\'' +
                ", email='" + email + '\'' +
                ", photo='" + photo + '\'' +
                ", photoTmb='" + photoTmb + '\'' +
                ", storyLocale='" + storyLocale + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", pushNotificationToken='" + pushNotificationToken + '\'' +
                ", facebookAccessToken='" + facebookAccessToken + '\'' +
                ", currentStoriesCount=" + currentStoriesCount +
                ", publishedStoriesCount=" + publishedStoriesCount +
                ", coins=" + coins +
                ", friend=" + friend +
                ", followers=" + followersCount +
                ", following=" + followingCount +
                ", ageConfirmed=" + ageConfirmed +
                '}';
    }

    /**
     * Returns 0 because only strings and ints are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here fixes the layout the Parcel constructor reads back, so any edit must be
     * made in both places.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(username);
        out.writeString(password);
        out.writeString(facebookId);
        out.writeString(googleId);
        out.writeString(facebookName);
        out.writeInt(coins);
        out.writeInt(currentStoriesCount);
        out.writeString(email);
        out.writeString(photo);
        out.writeString(photoTmb);
        out.writeString(storyLocale);
        out.writeString(userAgent);
        out.writeString(pushNotificationToken);
        out.writeString(facebookAccessToken);
        out.writeInt(publishedStoriesCount);
        // Booleans go out as 1 or 0 to match the == 1 test on read.
        out.writeInt(this.friend ? 1 : 0);
        out.writeInt(followersCount);
        out.writeInt(followingCount);
        out.writeInt(ageConfirmed ? 1 : 0);
    }

    /**
     * Android finds this static field by name to rebuild User objects: createFromParcel passes the
     * Parcel to the Parcel constructor, and newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public boolean isFriend() {
        return friend;
    }
}
