/*
 * Binds the core dialog task to this app's CustomProgressDialog style and keeps the activity for
 * subclasses.
 */
package com.garvolin.utils;

import android.app.Activity;

import com.garvolin.R;

public abstract class DialogAsynTask<Params, Progress, Result> extends com.garvolin.core.utils.DialogAsynTask<Params, Progress, Result> {

	public DialogAsynTask(Activity activity) {
		super(activity, R.style.CustomProgressDialog);
		this.activity = activity;
	}
}
