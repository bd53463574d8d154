/*
 * Runs the backend age confirmation on a background thread behind a progress dialog that cannot be
 * cancelled. It listens on the EventBus meanwhile, so a backend error event can be stored for the
 * subclass's result handler, and it unregisters only after that handler has run.
 */
package com.garvolin.utils;

import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.gui.activity.BaseActivity;

import de.greenrobot.event.EventBus;

public abstract class ConfirmAgeAsyncTask extends DialogAsynTask<Void, Void, Boolean> {

	/**
	 * Holds the last backend error event received while registered, and stays null unless one
	 * arrives.
	 */
	protected OnBackendErrorEvent errorResponse;
	
	public ConfirmAgeAsyncTask(BaseActivity activity) {
		super(activity);
		EventBus.getDefault().register(this);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean ret = false;
		
		try {
			// Any exception leaves the result false, so a subclass tells failure apart by checking
			// errorResponse.
			ret = BackendManager.confirmAge();
		} 
		catch (Exception e) {
			
		}
		
		return ret;
	}

	@Override
	protected void doPostExecute(Boolean result) {
		doBeforePostExecute(result);
		EventBus.getDefault().unregister(this);
	}
	
	public void onEvent(OnBackendErrorEvent event) {
		errorResponse = event;
	}

	protected abstract void doBeforePostExecute(Boolean result);
	
	@Override
	protected boolean isCancelable() {
		return false;
	}

}
