/*
 * Either leaves a story or rejects an invitation to it, chosen by leaveStory, behind a
 * non-cancellable progress dialog. Backend error events are captured through the EventBus between
 * construction and doPostExecute. The same flag picks the backend call, the success toast and the
 * default error text.
 */
package com.garvolin.gui.activity.story.tasks;

import android.app.Activity;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.App;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.Story;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;

import de.greenrobot.event.EventBus;

public class DenyInvitationTask extends DialogAsynTask<Void, Void, Boolean> {

    private Story story;
    private boolean leaveStory;
    private OnBackendErrorEvent errorResponse;

    public DenyInvitationTask(Activity activity, Story story, boolean leaveStory) {
        super(activity);
        this.story = story;
        this.leaveStory = leaveStory;

        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean isCancelable() {
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A true leaveStory calls leaveStory, and false calls denyInvitation, both with the
        // story's id.
        return leaveStory ? BackendManager.leaveStory(story.getId()) : BackendManager.denyInvitation(story.getId());
    }

    @Override
    protected void doPostExecute(Boolean cancelled) {
        EventBus.getDefault().unregister(this);

        // The parameter holds the leave or deny result, and null counts as failure.
        if (cancelled != null && cancelled) {
            // This runs before navigating home, so the cached state is updated when the home
            // screen opens.
            CorePrefsUtil.storyRejectedLeftOrKicked();
            NavigationUtil.toHome(activity);
            ToastUtil.makeToastAndShow(App.getAppContext(), leaveStory ? R.string.story_left : R.string.invitation_rejected, Toast.LENGTH_LONG);
        } else {
            // The default error text follows leaveStory, but a message from a received error event
            // replaces it, with the server response taking priority.
            String errorMessage = activity.getString(leaveStory ? R.string.leave_story_error : R.string.reject_invitation_error);
            if (errorResponse != null) {
                if (errorResponse.errorResponse != null) {
                    errorMessage = errorResponse.errorResponse.getMessage();
                } else if (errorResponse.errorMessage != null) {
                    errorMessage = errorResponse.errorMessage;
                }
            }
            ToastUtil.makeToastAndShow(activity, errorMessage, Toast.LENGTH_LONG);
        }

        // The activity reference is dropped once both branches are done with it. Any later use of
        // activity in this task would find null.
        activity = null;
    }

    public void onEvent(OnBackendErrorEvent event) {
        this.errorResponse = event;
    }
}
