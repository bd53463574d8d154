/*
 * Carries the data for adding a post to a story: story id, text, creator, booster id, the next
 * magic word and whether the post finishes the story. Through a Parcel it writes five strings and
 * then finished as an int, and the Parcel constructor reads them back in that order.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PostToAdd implements Parcelable {

    private String storyId;
    private String text;
    private String creatorUsername;
    private String boosterId;
    private String nextMagicWord;
    private boolean finished;

    /**
     * Leaves every string null and finished false until setters run.
     */
    public PostToAdd() {
    }

    /**
     * Order must match writeToParcel: storyId, text, creatorUsername, boosterId, nextMagicWord,
     * then finished; any non-zero int becomes true.
     */
    public PostToAdd(Parcel in) {
        this.storyId = in.readString();
        this.text = in.readString();
        this.creatorUsername = in.readString();
        this.boosterId = in.readString();
        this.nextMagicWord = in.readString();
        this.finished = in.readInt() != 0;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreatorUsername() {
        return creatorUsername;
    }

    public void setCreatorUsername(String creatorUsername) {
        this.creatorUsername = creatorUsername;
    }

    public String getBoosterId() {
        return boosterId;
    }

    public void setBoosterId(String boosterId) {
        this.boosterId = boosterId;
    }

    public String getNextMagicWord() {
        return nextMagicWord;
    }

    public void setNextMagicWord(String nextMagicWord) {
        this.nextMagicWord = nextMagicWord;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public String toString() {
        return "Post{" +
                "storyId='" + storyId + '\'' +
                ", text='" + text + '\'' +
                ", creatorUsername='" + creatorUsername + '\'' +
                ", boosterId='" + boosterId + '\'' +
                ", nextMagicWord='" + nextMagicWord + '\'' +
                ", finished=" + finished +
                '}';
    }

    /**
     * Android calls this to rebuild a PostToAdd from a Parcel and to size arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public PostToAdd createFromParcel(Parcel in) {
            return new PostToAdd(in);
        }

        public PostToAdd[] newArray(int size) {
            return new PostToAdd[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null string is written as null and read back as null by readString, so unset fields
     * survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.storyId);
        dest.writeString(this.text);
        dest.writeString(this.creatorUsername);
        dest.writeString(this.boosterId);
        dest.writeString(this.nextMagicWord);
        // finished goes last as 1 or 0, the read order the constructor expects.
        dest.writeInt(finished ? 1 : 0);
    }

}
