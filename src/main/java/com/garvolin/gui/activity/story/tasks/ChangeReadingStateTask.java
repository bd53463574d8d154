/*
 * Sends a story's new reading state to the backend on a background thread. The Story returned by
 * the call is not used in onPostExecute.
 */
package com.garvolin.gui.activity.story.tasks;

import android.os.AsyncTask;

import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.enums.ReadingState;

import de.greenrobot.event.EventBus;

public class ChangeReadingStateTask extends AsyncTask<Void, Void, Story> {

    private Story story;
    private ReadingState readingState;

    public ChangeReadingStateTask(Story story, ReadingState readingState) {
        this.story = story;
        this.readingState = readingState;
    }

    @Override
    protected Story doInBackground(Void... params) {
        // The story's id and the chosen ReadingState are passed to
        // BackendManager.changeReadingState.
        return BackendManager.changeReadingState(story.getId(), readingState);
    }

    @Override
    protected void onPostExecute(Story result) {

        EventBus.getDefault().unregister(this);
    }

}
