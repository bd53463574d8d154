/*
 * Runs background work behind a modal, indeterminate progress dialog, which it supplies by
 * overriding initDialog. Subclasses get the result through doPostExecute after the base class's
 * own post-execute step.
 */
package com.garvolin.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.ralvono.common.R;
import com.ralvono.common.task.RalvonoAsyncTask;

/**
 * Background task showing a progress dialog (with the given style) while it runs.
 * Subclasses handle the result in doPostExecute; backing out of a cancelable dialog cancels the task.
 */
public abstract class DialogAsynTask<Params, Progress, Result> extends RalvonoAsyncTask<Params, Progress, Result> {

    protected Activity activity;
    private final int style;

    public DialogAsynTask(Activity activity, int style) {
        // The activity goes to the base class and is also kept here, because initDialog needs it
        // to build the dialog and look up the message string.
        super(activity);
        this.activity = activity;
        this.style = style;
    }

    @Override
    protected Dialog initDialog() {
        ProgressDialog progressDialog = new ProgressDialog(activity, style);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(R.string.ralvono_async_task_progress_message));
        // When a subclass returns false from isCancelable, the back key no longer cancels the
        // dialog, so the listener below cannot fire from it.
        progressDialog.setCancelable(isCancelable());
        // A tap outside never dismisses the dialog, so only the back key can reach the cancel
        // listener.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out cancels the task itself, not just the dialog.
                cancelTask(true);
            }
        });
        return progressDialog;
    }

    @Override
    protected void onPostExecute(Result result) {
        // The base class's handling runs before the subclass sees the result.
        super.onPostExecute(result);
        doPostExecute(result);
    }

    protected boolean isCancelable() {
        return true;
    }

    protected abstract void doPostExecute(Result result);
}
