/*
 * Asks the backend to advance past the next post of a story on a background thread. The Boolean
 * result is not used in onPostExecute.
 */
package com.garvolin.gui.activity.story.tasks;

import android.os.AsyncTask;

import com.garvolin.core.backend.BackendManager;

import de.greenrobot.event.EventBus;

public class ReadNextPostTask extends AsyncTask<Void, Void, Boolean> {

    private String storyId;

    public ReadNextPostTask(String storyId) {
        this.storyId = storyId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The call goes through BackendManager.readNextPost with the story id only.
        return BackendManager.readNextPost(storyId);
    }

    @Override
    protected void onPostExecute(Boolean next) {
        EventBus.getDefault().unregister(this);
    }
}
