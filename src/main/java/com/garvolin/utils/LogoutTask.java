/*
 * Logs the user out through the backend on a background thread, wrapped in a dialog task that
 * cannot be cancelled. From construction until post-execute the task listens on the EventBus and
 * keeps the first backend error event it receives. On success it signs out of Facebook and Google,
 * clears the stored user, the story locale preferences and the inventory, and then opens the login
 * screen with the forcedLogout flag. On failure it shows the most specific error message it has.
 */
package com.garvolin.utils;

import android.content.Context;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.App;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.backend.GoogleHelper;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gui.activity.BaseActivity;

import de.greenrobot.event.EventBus;

public class LogoutTask extends DialogAsynTask<Void, Void, Boolean> {
	private final boolean forcedLogout;
	private final GoogleHelper googleHelper;
	private OnBackendErrorEvent errorResponse;
	
	public LogoutTask(BaseActivity activity, GoogleHelper googleHelper, boolean forcedLogout) {
		super(activity);
		this.googleHelper = googleHelper;
		this.forcedLogout = forcedLogout;
        // Registering in the constructor means error events posted while doInBackground runs are
        // already captured.
        EventBus.getDefault().register(this);
	}	
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		return BackendManager.logout();
	}

	@Override
	protected void doPostExecute(Boolean result) {
        // Unregistered first, so no later events reach this finished task.
        EventBus.getDefault().unregister(this);
		// A null result counts as a failure.
		if (result != null && result == true) {
	        if(FacebookHelper.isLoggedIn())
	        	FacebookHelper.logout();
	        if (googleHelper != null && googleHelper.isLoggedIn()){
	        	googleHelper.doLogout();
	        }
	        CorePrefsUtil.removeLoggedInUser();
            PrefsUtil.removePreference(PrefsUtil.PREF_WRITE_STORY_LOCALE);
            PrefsUtil.removePreference(PrefsUtil.PREF_RANDOM_STORY_LOCALE);
	        PrefsUtil.removePreference(PrefsUtil.PREF_POPULAR_STORY_LOCALE);
	        InventoryManager.resetUserInventory();
	        NavigationUtil.toLogin(activity, true, forcedLogout);
	    } else {
	        // Message order: the error response's message, then the event's errorMessage, then the
	        // generic logout error string; empty strings are skipped.
	        String errorMessage = activity.getString(R.string.error_logout);
            Context context = App.getAppContext();
	        if (errorResponse != null) {
	        	if (errorResponse.errorResponse != null
	        			&& errorResponse.errorResponse.getMessage() != null
	        			&& errorResponse.errorResponse.getMessage().length() > 0) {
	        		errorMessage = errorResponse.errorResponse.getMessage();
	        	} else if(errorResponse.errorMessage != null && errorResponse.errorMessage.length() > 0) {
	        		errorMessage = errorResponse.errorMessage;
	        	}
	        }
	        ToastUtil.makeToastAndShow(context, errorMessage, Toast.LENGTH_LONG);
	    }
	}
	
	public void onEvent(OnBackendErrorEvent errorResponse) {
        // Only the first error is kept; later events are ignored.
        if (this.errorResponse == null) {
            this.errorResponse = errorResponse;
        }
    }

    @Override
    protected boolean isCancelable() {
        return false;
    }
}
