/*
 * Asks the backend for a share link for a story, then passes it to one of two ShareUtil share
 * flows, behind a non-cancellable progress dialog. Error events raised during the request are
 * captured through the EventBus and used for the failure toast.
 */
package com.garvolin.gui.activity.story.tasks;

import android.app.Activity;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.OneValueServerAnswer;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.ShareUtil;

import de.greenrobot.event.EventBus;

public class ShareStoryTask extends DialogAsynTask<Void, Void, OneValueServerAnswer> {

    private String storyId;
    private OnBackendErrorEvent errorResponse;
    /**
     * Set once in the constructor, it selects between the own-story and other-story share flows.
     */
    private final boolean isUserStory;

    public ShareStoryTask(Activity activity, String storyId, boolean isUserStory) {
        super(activity);
        this.storyId = storyId;
        this.isUserStory = isUserStory;

        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean isCancelable() {
        return false;
    }

    @Override
    protected OneValueServerAnswer doInBackground(Void... params) {
        return BackendManager.shareStory(storyId);
    }

    @Override
    protected void doPostExecute(OneValueServerAnswer answer) {
        EventBus.getDefault().unregister(this);

        // Any non-null answer counts as success, and its value is cast to String as the shared
        // content.
        if (answer != null) {

            // A user's own story goes to shareUrl, and any other story goes to shareOtherStory.
            if(isUserStory){
                ShareUtil.shareUrl(activity, (String) answer.getValue());
            }
            else {
                ShareUtil.shareOtherStory(activity, (String) answer.getValue());
            }
        } else {
            // When the answer is null, the default share error is replaced by a message from the
            // last error event, with the server response taking priority.
            String errorMessage = activity.getString(R.string.story_share_error);
            if (errorResponse != null) {
                if (errorResponse.errorResponse != null) {
                    errorMessage = errorResponse.errorResponse.getMessage();
                } else if (errorResponse.errorMessage != null) {
                    errorMessage = errorResponse.errorMessage;
                }
            }
            ToastUtil.makeToastAndShow(activity, errorMessage, Toast.LENGTH_LONG);
        }
    }

    public void onEvent(OnBackendErrorEvent event) {
        // Each new error event overwrites the last one.
        this.errorResponse = event;
    }
}
