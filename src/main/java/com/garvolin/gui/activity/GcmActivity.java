/*
 * Routes on startup. With a logged-in user it opens story composition for the story id extra, or
 * goes home when the id is missing or empty. Without a logged-in user it goes to login.
 * manageErrorMessage shows the backend error as a toast and then sends the user home.
 */
package com.garvolin.gui.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.utils.NavigationUtil;

public class GcmActivity extends BaseActivity {

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    public static final String EXTRA_STORY_ID = "EXTRA_STORY_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Be sure that the user is logged in
        if (CorePrefsUtil.isLoggedIn()) {
            String storyId = getIntent().getStringExtra(EXTRA_STORY_ID);

            // A null id and an empty id both go home, and only that branch calls finish here.
            if (storyId != null && storyId.length() > 0) {
                NavigationUtil.toComposeStoryForExistingStory(this, storyId, true);
            } else {
                NavigationUtil.toHome(this);
                finish();
            }

        } else {
            NavigationUtil.toLogin(this, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Ignores the finish flag and always navigates home after the toast. The work is posted to the
     * UI thread, so it can be called from a background thread.
     */
    @Override
    public void manageErrorMessage(final OnBackendErrorEvent response, final int defaultStringResource, boolean finish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The server error response's message wins, then the plain error message, then the
                // given default resource.
                String message = getString(defaultStringResource);
                if (response != null) {
                    if (response.errorResponse != null) {
                        message = response.errorResponse.getMessage();
                    } else {
                        if (response.errorMessage != null) {
                            message = response.errorMessage;
                        }
                    }
                }

                ToastUtil.makeToastAndShow(GcmActivity.this, message, Toast.LENGTH_LONG);

                NavigationUtil.toHome(GcmActivity.this);
            }
        });
    }
}
