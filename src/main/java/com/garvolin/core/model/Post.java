/*
 * Holds one post of a story: its text, creator, booster ids, the set of likers, coins, magic words
 * and a finished flag, plus a wonBooster string. It can travel both as Serializable and through an
 * Android Parcel. For the Parcel, writeToParcel writes six strings, a liked-by flag and array,
 * coins, two more strings, finished as an int and wonBooster, and the Parcel constructor reads
 * them back in exactly that order, so any new field must be added at the same spot in both.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Post implements Parcelable, Serializable {

    private String timestamp;
    private String storyId;
    private String text;
    private String creatorUsername;
    private String boosterId;
    private String previousBoosterId;
    /**
     * A Set, so adding the same string twice keeps one entry; after unparcelling it is never null.
     */
    private Set<String> likedBy;
    private int coins;
    private String magicWord;
    private String nextMagicWord;
    private boolean finished;
    private String wonBooster;

    /**
     * Leaves likedBy null, so getLikedBy returns null until setLikedBy runs or the object is
     * unparcelled.
     */
    public Post() {

    }

    public Post(Parcel in) {
        this.timestamp = in.readString();
        this.storyId = in.readString();
        this.text = in.readString();
        this.creatorUsername = in.readString();
        this.boosterId = in.readString();
        this.previousBoosterId = in.readString();


        // Flag 1 means an array of strings follows; 0 means no array was written and the set stays
        // empty, whether the sender's set was null or empty.
        boolean likedBy_set = (in.readInt() == 1);
        this.likedBy = new HashSet<String>();
        if (likedBy_set) {
            try {
                // Items are read as Objects and cast to String; a null array is skipped and leaves
                // the set empty.
                Object[] likedBy_arr = in.readArray(String.class.getClassLoader());
                if (likedBy_arr != null) {
                    for (Object likedBy_item : likedBy_arr) {
                        this.likedBy.add((String) likedBy_item);
                    }
                }
            } catch (Exception e) {
                Log.e("TAS-core", "Post - Exception by reading likesArray: ", e);
            }
        }


        this.coins = in.readInt();
        this.magicWord = in.readString();
        this.nextMagicWord = in.readString();
        // Any non-zero int counts as true; writeToParcel writes only 1 or 0.
        this.finished = in.readInt() != 0;
        this.wonBooster = in.readString();
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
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

    public String getPreviousBoosterId() {
        return previousBoosterId;
    }

    public void setPreviousBoosterId(String previousBoosterId) {
        this.previousBoosterId = previousBoosterId;
    }

    public Set<String> getLikedBy() {
        return likedBy;
    }

    public void setLikedBy(Set<String> likedBy) {
        this.likedBy = likedBy;
    }


    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public String getMagicWord() {
        return magicWord;
    }

    public void setMagicWord(String magicWord) {
        this.magicWord = magicWord;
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

    public String getWonBooster() {
        return wonBooster;
    }

    public void setWonBooster(String wonBooster) {
        this.wonBooster = wonBooster;
    }

    @Override
    public String toString() {
        return "Post{" +
                "timestamp=" + timestamp +
                ", storyId='" + storyId + '\'' +
                ", text='" + text + '\'' +
                ", creatorUsername='" + creatorUsername + '\'' +
                ", boosterId='" + boosterId + '\'' +
                ", previousBoosterId='" + previousBoosterId + '\'' +
                ", likedBy=" + likedBy +
                ", coins=" + coins +
                ", magicWord='" + magicWord + '\'' +
                ", nextMagicWord='" + nextMagicWord + '\'' +
                ", finished=" + finished +
                ", wonBooster='" + wonBooster  + '\'' +
                '}';
    }

    /**
     * Android calls this to rebuild a Post from a Parcel and to size arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.timestamp);
        dest.writeString(this.storyId);
        dest.writeString(this.text);
        dest.writeString(this.creatorUsername);
        dest.writeString(this.boosterId);
        dest.writeString(this.previousBoosterId);

        // Present only when non-null and non-empty; for example a set of two names writes 1 and
        // then a two-element array.
        boolean has_likedBy = likedBy != null && likedBy.size()>0;
        dest.writeInt(has_likedBy ? 1 : 0);
        if (has_likedBy) {
            // Array order follows the set's iteration order; the reader puts the items back into a
            // HashSet, so order does not carry over.
            String[] likedByObj_arr = likedBy.toArray(new String[0]);
            dest.writeArray(likedByObj_arr);
        }



        dest.writeInt(this.coins);
        dest.writeString(this.magicWord);
        dest.writeString(this.nextMagicWord);
        // The boolean travels as an int, 1 for true and 0 for false, matching the read in the
        // constructor.
        dest.writeInt(finished ? 1 : 0);
        dest.writeString(this.wonBooster);
    }

}
