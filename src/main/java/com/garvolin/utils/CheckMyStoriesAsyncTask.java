/*
 * Asks the backend in the background whether the user has any stories, stores the answer as a 1/0
 * preference, then shows or hides the action-bar badge on the UI thread.
 */
package com.garvolin.utils;

import android.os.AsyncTask;
import android.view.View;

import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.Story;
import com.garvolin.gui.activity.BaseActivity;

import java.util.List;

public class CheckMyStoriesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final BaseActivity activity;

    public CheckMyStoriesAsyncTask(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean hasStories;
        BackendManager.checkTokenValidationIfNecessary();
        List<Story> content = BackendManager.findMyMoveStories();
        // A null or empty list both count as having no stories.
        hasStories = content != null && content.size() > 0;
        PrefsUtil.setSettingValueInt(PrefsUtil.PREF_HAS_MY_MOVE_STORIES, hasStories ? 1 : 0);
        return Boolean.valueOf(hasStories);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // INVISIBLE, not GONE, keeps the badge's space in the action bar when there are no
        // stories.
        activity.setActionBarElementVisibility(BaseActivity.ACTIONBAR_T2_YOUR_MOVE_BADGE, result ?
                View.VISIBLE
                : View.INVISIBLE);
    }
}
