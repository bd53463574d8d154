/*
 * Queues profile-photo loads for list and RecyclerView items through the AdapterAsyncLoader base
 * class and draws them when the base class calls onValidPostExecute. Each request is packed in a
 * Wrapper whose type says whether it holds one ImageView with a User or a URL, or a list of such
 * pairs. The background step does no work and returns null; the images are loaded in the
 * post-execute step through GUIUtils.loadImageToView. Each ImageView's tag keeps the URL last
 * requested for it, which lets repeated binds skip an image already requested.
 */
package com.garvolin.utils;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.garvolin.R;
import com.garvolin.core.model.User;

import java.util.List;

/**
 * {@link AdapterAsyncLoader} which loads profile photos into the {@code ImageView}s of list items.
 */
public class ProfilePhotoAsyncLoader extends AdapterAsyncLoader<ProfilePhotoAsyncLoader.Wrapper,Void> {

    private static final boolean DEBUG_VERBOSE = false;
    private static final boolean VERBOSE = false;

    /**
     * Values of Wrapper.type; onValidPostExecute picks its branch from them, and a type with no
     * matching branch draws nothing.
     */
    private static final int ITEM_TYPE_USER = 0;
    private static final int ITEM_TYPE_PHOTOURL = 1;
    private static final int ITEM_TYPE_LIST_PHOTOURL = 2;
    private static final int ITEM_TYPE_LIST_USER = 3;


    /**
     * Request payload; only the fields that match its type are set, and the rest stay null.
     */
    public static class Wrapper {
        ImageView imageView;
        User user;
        private String photoUrl;
        List<Pair<ImageView,String>> pairsImageViewPhotoUrl;
        List<Pair<ImageView,User>> pairsImageViewUser;
        int type;

        /**
         * Used by the two list factories, which set the list field and the type themselves.
         */
        private Wrapper() {}

        public Wrapper(ImageView imageView, User user) {
            this.imageView = imageView;
            this.user = user;
            this.type = ITEM_TYPE_USER;
        }

        public Wrapper(ImageView imageView, String photoUrl) {
            this.imageView = imageView;
            this.photoUrl = photoUrl;
            this.type = ITEM_TYPE_PHOTOURL;
        }

        public static Wrapper createListWithPhotourls(List<Pair<ImageView,String>> pairsImageViewUrl) {
            Wrapper wrapper = new Wrapper();
            wrapper.pairsImageViewPhotoUrl = pairsImageViewUrl;
            wrapper.type = ITEM_TYPE_LIST_PHOTOURL;
            return  wrapper;
        }

        public static Wrapper createListWithUsers(List<Pair<ImageView,User>> pairsImageViewUser) {
            Wrapper wrapper = new Wrapper();
            wrapper.pairsImageViewUser = pairsImageViewUser;
            wrapper.type = ITEM_TYPE_LIST_USER;
            return wrapper;
        }
    }

    public void loadProfilePhoto(View view, int dataPosition, ImageView imageView, User user) {
        Wrapper wrapper = new Wrapper(imageView, user);
        addElement(view, dataPosition, wrapper);
    }

    public void loadProfilePhoto(View view, int dataPosition, ImageView imageView, String photoUrl) {
        Wrapper wrapper = new Wrapper(imageView, photoUrl);
        addElement(view, dataPosition, wrapper);
    }

    public void loadProfilePhoto(RecyclerView.ViewHolder vh, int dataPosition, ImageView imageView, User user) {
        Wrapper wrapper = new Wrapper(imageView, user);
        addRecyclerViewElement(vh, dataPosition, wrapper);
    }

    public void loadProfilePhoto(RecyclerView.ViewHolder vh, int dataPosition, ImageView imageView, String photoUrl) {
        Wrapper wrapper = new Wrapper(imageView, photoUrl);
        addRecyclerViewElement(vh, dataPosition, wrapper);
    }

    public void loadMultipleProfilePhoto(RecyclerView.ViewHolder vh, int dataPosition, List<Pair<ImageView,String>> pairsImageViewPhotoUrl) {
        addRecyclerViewElement(vh, dataPosition, Wrapper.createListWithPhotourls(pairsImageViewPhotoUrl));
    }

    public void loadMultipleProfilePhotoForUsers(RecyclerView.ViewHolder vh, int dataPosition, List<Pair<ImageView,User>> pairsImageViewUser) {
        addRecyclerViewElement(vh, dataPosition, Wrapper.createListWithUsers(pairsImageViewUser));
    }

    @Override
    protected Void doBackgroundAction(int dataPosition, Wrapper wrapper) {
        return null;
    }

    @Override
    protected void onValidPostExecute(int dataPosition, View view, Wrapper wrapper, Void data) {
        if (wrapper.type == ITEM_TYPE_LIST_PHOTOURL) {
            for (Pair<ImageView,String> pair : wrapper.pairsImageViewPhotoUrl) {
                checkSingleImage(pair.first, pair.second);
            }
        } else if (wrapper.type == ITEM_TYPE_LIST_USER) {
            for (Pair<ImageView,User> pair : wrapper.pairsImageViewUser) {
                // User entries are drawn from the thumbnail URL returned by getPhotoTmb.
                checkSingleImage(pair.first, pair.second.getPhotoTmb());
            }
        } else if (wrapper.type == ITEM_TYPE_USER) {
            checkSingleImage(wrapper.imageView, wrapper.user.getPhotoTmb());
        } else if (wrapper.type == ITEM_TYPE_PHOTOURL) {
            checkSingleImage(wrapper.imageView, wrapper.photoUrl);
        }
    }

    private void checkSingleImage(ImageView imageView, String url) {
        // The tag is cast to String; every tag this class sets is a URL string.
        String oldUrl = (String) imageView.getTag();
        // Example: with tag "a.jpg", a url of "a.jpg" does nothing, while "b.jpg" starts a load
        // with the avatar placeholder and moves the tag to "b.jpg". A null url or a null activity
        // leaves the view and its tag as they were.
        if (url != null && activity != null && (oldUrl == null || !oldUrl.equals(url))) {
            // Only load the image if it's not already shown or a different image has to be loaded
            GUIUtils.loadImageToView(activity, imageView, url, R.drawable.ic_avatar64_c);
            imageView.setTag(url);
        }
    }

    /**
     * Checks if the {@code ImageView} already shows the URL.
     */
    public boolean isShowingCurrentPhoto(ImageView imageView, String url) {
        // Uses the same tag check as checkSingleImage, so true means this URL was the last one
        // requested for the view; a null url always gives false.
        String oldUrl = (String) imageView.getTag();
        return (oldUrl != null && oldUrl.equals(url));
    }
}
