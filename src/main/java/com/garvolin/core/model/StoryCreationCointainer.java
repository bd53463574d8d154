/*
 * Pairs a StoryToCreate with a PostToCreate so both pass through one Parcel. writeToParcel writes
 * story then post with writeParcelable, and the Parcel constructor reads them back in that same
 * order.
 */
package com.garvolin.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StoryCreationCointainer implements Parcelable {

    private StoryToCreate story;
    private PostToCreate post;

    public StoryCreationCointainer() {
    }

    public StoryToCreate getStory() {
        return story;
    }

    public void setStory(StoryToCreate story) {
        this.story = story;
    }

    public PostToCreate getPost() {
        return post;
    }

    public void setPost(PostToCreate post) {
        this.post = post;
    }

    @Override
    public String toString() {
        return "StoryCreationCointainer{" +
                "story=" + story +
                ", post=" + post +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each object's class name ahead of its contents, and a null field
        // is written as a null marker, so either part may be unset.
        dest.writeParcelable(story, flags);
        dest.writeParcelable(post, flags);
    }

    public StoryCreationCointainer(Parcel parcelIn) {
        // The loader given here is used to find the class name stored by writeParcelable; story
        // must be read first to match the write order.
        story = parcelIn.readParcelable(Story.class.getClassLoader());
        post = parcelIn.readParcelable(Post.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        public StoryCreationCointainer createFromParcel(Parcel in) {
            return new StoryCreationCointainer(in);
        }

        public StoryCreationCointainer[] newArray(int size) {
            return new StoryCreationCointainer[size];
        }
    };
}
