/*
 * Shows the welcome screen. Tapping continue marks the welcome as shown and starts a background
 * lookup of a tutorial story to write. A dialog task fetches the story while collecting any
 * backend error event from EventBus. It then opens the tutorial onboarding in write mode, or shows
 * an error if no story came back.
 */
package com.garvolin.gui.activity.intro;

import android.os.Bundle;
import android.view.View;

import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.Story;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;

import de.greenrobot.event.EventBus;

public class WelcomeActivity extends BaseActivity {

	private static final boolean DEBUG_VERBOSE_ERROR = true;
	private static final boolean VERBOSE_ERROR = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        checkActionBarT2();

        View btn = findViewById(R.id.tvContinue);
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        onContinueClicked(v);
                    }
                }
        );
	}

    private void onContinueClicked(View v){
        // Avoid display again the Welcome message
        PrefsUtil.setWelcomeShown();
        // Retrieve a Tutorial story and continue
        new FindTutorialStoryTask().execute();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

	/**
	 * Finds the first tutorial story required and navigates to start it.
	 */
	private class FindTutorialStoryTask extends DialogAsynTask<Void, Void, Story> {

		private OnBackendErrorEvent errorResponse;

		public FindTutorialStoryTask(){
			super(WelcomeActivity.this);
			// Registered in the constructor so that backend error events posted during the lookup
			// reach onEvent; doPostExecute unregisters it.
			EventBus.getDefault().register(this);
		}

		@Override
		protected Story doInBackground(Void... params) {
			Story story = null;
            try {
                // Any exception leaves story null, which doPostExecute treats as failure.
                story = BackendManager.findTutorialStoryToWrite();
            } catch(Exception e){
            }
            return story;
        }

		@Override
		protected boolean isCancelable() {
			// Returns false for DialogAsynTask's cancelable check.
			return false;
		}

		@Override
		protected void doPostExecute(Story result) {
			// Unregister on this event
			EventBus.getDefault().unregister(this);
			// A non-null result opens onboarding with isStoryToRead false, which selects the write
			// layout.
			if (result != null){
				// Continue Tutorial
                NavigationUtil.toTutorialOnboard(WelcomeActivity.this, result, false);
			}
			else {
				// errorResponse is still null if no error event arrived; the generic backend error
				// string is passed along as well.
				manageErrorMessage(errorResponse, R.string.error_backend_unknown);
			}
		}

	public void onEvent(OnBackendErrorEvent response) {
		// Keeps only the first error event; any later ones are ignored.
		if (errorResponse == null) {
			errorResponse = response;
		}
	}
    }
}
