/*
 * Removes one author, by username, from a story on the backend behind a non-cancellable progress
 * dialog. Error events raised while the call runs are captured through the EventBus. The result
 * toast names the kicked user on success, or shows the first error received on failure.
 */
package com.garvolin.gui.activity.story.tasks;

import android.app.Activity;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.App;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.utils.DialogAsynTask;

import de.greenrobot.event.EventBus;

public class KickAuthorTask extends DialogAsynTask<Void, Void, Boolean> {

    private OnBackendErrorEvent errorResponse;
    private String storyId;
    private String username;

    public KickAuthorTask(Activity activity, String storyId, String username) {
        super(activity);

        this.storyId = storyId;
        this.username = username;

        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean isCancelable() {
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return BackendManager.kickAuthor(storyId, username);
    }

    @Override
    protected void doPostExecute(Boolean kicked) {
        EventBus.getDefault().unregister(this);

        // A null or false result takes the error branch.
        if (kicked != null && kicked) {
            // The activity still supplies the formatted string here, because its reference is
            // cleared only after both branches.
            ToastUtil.makeToastAndShow(App.getAppContext(), activity.getString(R.string.user_kicked_out, username), Toast.LENGTH_LONG);
        } else {
            // The generic backend error text is the fallback when no error event carries a
            // message.
            String errorMessage = activity.getString(R.string.error_backend_unknown);
            if (errorResponse != null) {
                if (errorResponse.errorResponse != null) {
                    errorMessage = errorResponse.errorResponse.getMessage();
                } else if (errorResponse.errorMessage != null) {
                    errorMessage = errorResponse.errorMessage;
                }
            }
            ToastUtil.makeToastAndShow(activity, errorMessage, Toast.LENGTH_LONG);
        }
        // Dropping the activity reference here means the finished task no longer points at it.
        activity = null;
    }

    public void onEvent(OnBackendErrorEvent event) {
        // Only the first error event is kept, so a later event cannot replace the message shown.
        if (this.errorResponse == null) {
            this.errorResponse = event;
        }
    }
}
