/*
 * Reports one post as abusive, identified by its story id and post timestamp, behind a
 * non-cancellable progress dialog. Error events are collected through the EventBus from
 * construction until doPostExecute unregisters. The outcome is shown as a toast.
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

public class ReportAbuseTask extends DialogAsynTask<Void, Void, Boolean> {

    private String storyId;
    private String postTimestamp;
    private OnBackendErrorEvent errorResponse;

    public ReportAbuseTask(Activity activity, String storyId, String postTimestamp) {
        super(activity);
        this.storyId = storyId;
        this.postTimestamp = postTimestamp;

        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean isCancelable() {
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The story id and the post's timestamp string together name the post being reported.
        return BackendManager.reportAbuse(storyId, postTimestamp);
    }

    @Override
    protected void doPostExecute(Boolean reported) {
        EventBus.getDefault().unregister(this);

        // A null or false result counts as failure.
        if (reported != null && reported) {
            // The application context is used for the success toast.
            ToastUtil.makeToastAndShow(App.getAppContext(), R.string.abuse_reported, Toast.LENGTH_LONG);
        } else {
            // The generic error text applies only if no event supplied a server response or an
            // error message.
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
    }

    public void onEvent(OnBackendErrorEvent event) {
        // The first error event wins, and later ones are ignored.
        if (this.errorResponse == null) {
            this.errorResponse = event;
        }
    }

}
