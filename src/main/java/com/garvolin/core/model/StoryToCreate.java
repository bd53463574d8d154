/*
 * Holds a title, a list of users, a list of PostToCreate, an introduction flag, a story type and a
 * genre, and moves them through a Parcel. Each list is preceded by a 1 or 0 flag and written with
 * writeTypedList, and the type travels as its ordinal. The Parcel constructor reads everything
 * back in the written order and always leaves both lists non-null.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvolin.core.model.enums.StoryType;

import java.util.ArrayList;
import java.util.List;

public class StoryToCreate implements Parcelable {

    private String title;
    private List<User> authors;
    private List<PostToCreate> posts;
    private boolean withoutIntroduction;
    private StoryType type;
    private String genre;

    public StoryToCreate() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<User> getAuthors() {
        return authors;
    }

    public void setAuthors(List<User> authors) {
        this.authors = authors;
    }

    public List<PostToCreate> getPosts() {
        return posts;
    }

    public void setPosts(List<PostToCreate> posts) {
        this.posts = posts;
    }

    public boolean isWithoutIntroduction() {
        return withoutIntroduction;
    }

    public void setWithoutIntroduction(boolean withoutIntroduction) {
        this.withoutIntroduction = withoutIntroduction;
    }

    public void setType(StoryType type) {
        this.type = type;
    }

    public StoryType getType() {
        return type;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    @Override
    public String toString() {
        return "StoryToCreate{" +
                "title='" + title + '\'' +
                ", authors=" + authors +
                ", posts=" + posts +
                ", withoutIntroduction=" + withoutIntroduction +
                ", type=" + type +
                ", genre='" + genre + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);

        // Null and empty author lists both write 0 with no payload, and the reader then keeps its
        // empty list, so authors is never null after unparcelling, unlike the optional lists in
        // Story.
        boolean hasAuthors = (authors != null && authors.size() > 0);
        dest.writeInt(hasAuthors ? 1 : 0);
        if (hasAuthors) {
            dest.writeTypedList(authors);
        }

        // Same scheme as authors: null or empty posts read back as an empty list.
        boolean hasPosts = (posts != null && posts.size() > 0);
        dest.writeInt(hasPosts ? 1 : 0);
        if (hasPosts) {
            dest.writeTypedList(posts);
        }

        dest.writeInt(withoutIntroduction ? 1 : 0);
        // The type goes out as its ordinal, so both sides depend on StoryType keeping the same
        // constant order. A null type is sent as INVALID's ordinal and reads back as INVALID.
        if (type != null) {
            dest.writeInt(type.ordinal());
        } else {
            dest.writeInt(StoryType.INVALID.ordinal());
        }
        dest.writeString(genre);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. The typed lists need the element CREATORs
     * because writeTypedList stores no class names.
     */
    public StoryToCreate(Parcel parcelIn) {
        title = parcelIn.readString();

        // Any flag value other than 1 counts as no authors.
        boolean hasAuthors = (parcelIn.readInt() == 1);
        authors = new ArrayList<User>();
        if (hasAuthors) {
            parcelIn.readTypedList(authors, User.CREATOR);
        }

        boolean hasPosts = (parcelIn.readInt() == 1);
        posts = new ArrayList<PostToCreate>();
        if (hasPosts) {
            parcelIn.readTypedList(posts, PostToCreate.CREATOR);
        }

        withoutIntroduction = (parcelIn.readInt() == 1);
        // The ordinal indexes values() directly, with no fallback, so a value outside the
        // constants' range throws ArrayIndexOutOfBoundsException instead of yielding INVALID.
        type = StoryType.values()[parcelIn.readInt()];
        genre = parcelIn.readString();
    }

    public static final Creator CREATOR = new Creator() {
        public StoryToCreate createFromParcel(Parcel in) {
            return new StoryToCreate(in);
        }

        public StoryToCreate[] newArray(int size) {
            return new StoryToCreate[size];
        }
    };
}
