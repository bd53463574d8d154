/*
 * Cancels a story on the backend behind a progress dialog. It registers on the EventBus when
 * constructed so that backend error events raised during the call are stored, and unregisters in
 * doPostExecute. On success it updates the cached user, goes home and shows a toast. On failure it
 * shows the most specific error message it received.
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
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;

import de.greenrobot.event.EventBus;

public class CancelStoryTask extends DialogAsynTask<Void, Void, Boolean> {

    private Story story;
    private OnBackendErrorEvent errorResponse;

    public CancelStoryTask(Activity activity, Story story) {
        super(activity);
        this.story = story;

        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean isCancelable() {
        // The base class is told this task cannot be cancelled, so the backend call always runs to
        // its result.
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return BackendManager.cancelStory(story.getId());
    }

    @Override
    protected void doPostExecute(Boolean cancelled) {
        // Unregistering comes first, so both outcome branches stop receiving error events.
        EventBus.getDefault().unregister(this);

        // A null result counts as failure, just like false.
        if (cancelled != null && cancelled) {
            User loggedInUser = CorePrefsUtil.getLoggedInUser();
            // The user's entry in the story's authorsCoins map is subtracted, and a missing entry
            // counts as 0. For example, 120 coins with an entry of 20 leaves 100.
            loggedInUser.setCoins(loggedInUser.getCoins() - (story.getAuthorsCoins().containsKey(loggedInUser.getUsername()) ? story.getAuthorsCoins().get(loggedInUser.getUsername()) : 0));
            loggedInUser.setCurrentStoriesCount(loggedInUser.getCurrentStoriesCount() - 1);

            NavigationUtil.toHome(activity);
            // The application context is used because the activity is being left for the home
            // screen.
            ToastUtil.makeToastAndShow(App.getAppContext(), R.string.story_cancelled, Toast.LENGTH_LONG);
        } else {
            // The default string is used only if no error event arrived. A server errorResponse
            // message wins over a plain errorMessage.
            String errorMessage = activity.getString(R.string.cancel_story_error);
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

    /**
     * A later error event overwrites an earlier one, so the last one received is shown.
     */
    public void onEvent(OnBackendErrorEvent event) {
        this.errorResponse = event;
    }
}
