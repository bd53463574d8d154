/*
 * Carries one story-chat message and lets Android pass it between components as a Parcelable.
 * writeToParcel writes the six string fields in a fixed order, and the Parcel constructor reads
 * them back in that same order when CREATOR rebuilds an object. Timestamp, text, creator username
 * and thumbnail have getters. Story id and last timestamp are only set from outside.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message of a story chat. The timestamp is a time-based UUID.
 */
public class ChatMessage implements Parcelable {

    private String timestamp;
    private String storyId;
    private String text;
    private String creatorUsername;
    private String photoTmb;
    private String lastTimestamp; // newest message the sender has, so the answer brings the ones after it

    public ChatMessage() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on only one side shifts every later value into the wrong field.
     */
    public ChatMessage(Parcel in) {
        this.timestamp = in.readString();
        this.storyId = in.readString();
        this.text = in.readString();
        this.creatorUsername = in.readString();
        this.photoTmb = in.readString();
        this.lastTimestamp = in.readString();
    }

    public String getTimestamp() {
        return timestamp;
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

    public String getPhotoTmb() {
        return photoTmb;
    }

    public void setLastTimestamp(String lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    @Override
    public int describeContents() {
        // Zero means no special contents, such as file descriptors, are flattened into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timestamp);
        dest.writeString(storyId);
        dest.writeString(text);
        dest.writeString(creatorUsername);
        dest.writeString(photoTmb);
        dest.writeString(lastTimestamp);
    }

    /**
     * Parcelable needs this public static field named CREATOR, through which the system rebuilds
     * single ChatMessage objects and arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
