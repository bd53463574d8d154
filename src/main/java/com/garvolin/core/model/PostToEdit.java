/*
 * Names a post by its story id and timestamp and carries the new text for it. Through a Parcel it
 * writes storyId, timestamp and text as strings, and the Parcel constructor reads them in the same
 * order.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PostToEdit implements Parcelable {

    private String storyId;
    private String timestamp;
    private String text;

    /**
     * Leaves all three strings null until setters run.
     */
    public PostToEdit() {
    }

    /**
     * Timestamp is read second, before text, matching writeToParcel rather than the order the
     * fields are declared in.
     */
    public PostToEdit(Parcel in) {
        this.storyId = in.readString();
        this.timestamp = in.readString();

        this.text = in.readString();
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "Post{" +
                "storyId='" + storyId + '\'' +
                ", text='" + text + '\'' +
                ", timestamp='" + timestamp + '}';
    }

    /**
     * Android calls this to rebuild a PostToEdit from a Parcel and to size arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public PostToEdit createFromParcel(Parcel in) {
            return new PostToEdit(in);
        }

        public PostToEdit[] newArray(int size) {
            return new PostToEdit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must stay storyId, timestamp, text to match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.storyId);
        dest.writeString(this.timestamp);

        dest.writeString(this.text);
    }

}
