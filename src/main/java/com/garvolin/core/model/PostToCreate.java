/*
 * Carries the three values needed to create a post: its text, a booster id and the next magic
 * word. They pass through a Parcel as three strings in a fixed order that the Parcel constructor
 * and writeToParcel share.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PostToCreate implements Parcelable {

    private String text;
    private String boosterId;
    private String nextMagicWord;

    /**
     * Leaves all three strings null until setters run.
     */
    public PostToCreate() {
    }

    /**
     * Reads text, boosterId, nextMagicWord, the same order writeToParcel writes them; swapping two
     * lines here would silently swap the values.
     */
    public PostToCreate(Parcel in) {
        this.text = in.readString();
        this.boosterId = in.readString();
        this.nextMagicWord = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    @Override
    public String toString() {
        return "PostToCreate{" +
                "text='" + text + '\'' +
                ", boosterId='" + boosterId + '\'' +
                ", nextMagicWord='" + nextMagicWord + '\'' +
                '}';
    }

    /**
     * Android calls this to rebuild a PostToCreate from a Parcel and to size arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public PostToCreate createFromParcel(Parcel in) {
            return new PostToCreate(in);
        }

        public PostToCreate[] newArray(int size) {
            return new PostToCreate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null strings are written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.boosterId);
        dest.writeString(this.nextMagicWord);
    }

}
