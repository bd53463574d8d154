/*
 * Shows the privacy info layout under the T2 action bar. When the logged-in user has a non-empty
 * Google id, it also creates a GoogleHelper, which is started together with the activity. The
 * nested ConfirmAgeAsyncTask is subscribed to the default EventBus from its construction until
 * doPostExecute, and it keeps any backend error event posted in that window.
 */
package com.garvolin.gui.activity.bookshelf;

import android.os.Bundle;

import com.garvolin.R;
import com.garvolin.core.backend.GoogleHelper;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.utils.DialogAsynTask;

import de.greenrobot.event.EventBus;

public class PrivacyInfoActivity extends BaseActivity {

    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    private GoogleHelper googleHelper;
    private boolean hasPressedPositiveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_info);
        checkActionBarT2();

        // googleHelper stays null for a null or empty Google id, so every later use of it has to
        // check for null first, as onStart does.
        String googleId = CorePrefsUtil.getLoggedInUser().getGoogleId();
        if (googleId != null && googleId.length() > 0) {
            googleHelper = new GoogleHelper(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (googleHelper != null) {
            // The helper is started only after super.onStart, so the base activity's start work is
            // done first.
            googleHelper.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The empty body replaces the inherited back handling, so pressing back does nothing on this
     * screen.
     */
    @Override
    public void onBackPressed() {

    }

    private void onReject() {

    }

    /**
     * The task registers itself on the default EventBus in its constructor and unregisters at the
     * start of doPostExecute. It must therefore be constructed before the backend work whose
     * errors it should catch.
     */
    private class ConfirmAgeAsyncTask extends DialogAsynTask<Void, Void, Boolean> {

        OnBackendErrorEvent errorResponse;

        public ConfirmAgeAsyncTask() {

            super(PrivacyInfoActivity.this);
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean success = false;

            return success;
        }

        @Override
        protected void doPostExecute(Boolean success) {

            EventBus.getDefault().unregister(this);

            if (success) {


            } else {


            }
        }

        public void onEvent(OnBackendErrorEvent response) {

            // The task keeps only the last error: a later event overwrites an earlier one.
            errorResponse = response;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }
}
