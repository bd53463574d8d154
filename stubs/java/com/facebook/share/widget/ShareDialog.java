// Stand-in for the Facebook SDK's ShareDialog: records what it is asked to share and reports success to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static ShareLinkContent lastShared;

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static ShareLinkContent getLastShared() {
        return lastShared;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        lastShared = content;
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
