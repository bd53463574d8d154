/*
 * Base AsyncTask that shows a progress dialog while its work runs. onPreExecute builds the dialog
 * once through initDialog, using the title and message that subclasses supply, and onPostExecute
 * dismisses it and releases the dialog and the context. Cancelling the dialog cancels the task
 * with interruption, while cancelTask cancels the task and then dismisses the dialog.
 */
package com.ralvono.common.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvono.common.R;

public abstract class RalvonoAsyncTask<Params, Progress, Result> extends 	AsyncTask <Params, Progress, Result>
{
    Dialog dialog;
    protected Context context;
    
    private String title;
    private String message;
    
    public RalvonoAsyncTask(Context context) 
    {
        this.context = context;
    }
 
    @Override
    protected void onPreExecute() 
    {
    	try
    	{
	        // The dialog is built only once, and getDialogMessage and getDialogTitle are read
	        // first because initDialog uses the fields they fill.
	        if (dialog == null)
	        {
	        	message = getDialogMessage();
	        	title = getDialogTitle();
	        	
	        	dialog = initDialog();
	        }
	        
	        dialog.show();
    	}
    	catch (Exception e)
    	{
    		 Log.e("RalvonoAsyncTask", "onPreExecute - Exception:", e);
    	}
         
        super.onPreExecute();
    }

	protected Dialog initDialog() 
	{
		ProgressDialog progressDialog = new ProgressDialog(context);
		
		progressDialog.setIndeterminate(true);
		
		if (title!=null)
		{
			progressDialog.setTitle(title);
		}
		
		// A null message falls back to the library's default progress string, while a null title
		// is simply left unset.
		String dialogMessage = (message!=null) ? message : context.getResources().getString(R.string.ralvono_async_task_progress_message);
		 
		progressDialog.setMessage(dialogMessage);
		
		progressDialog.setOnCancelListener(new Dialog.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				boolean ret = cancel(true);
				Log.i("RalvonoCommon", "RalvonoAsyncTask - onCancelDialog - cancel= " + ret);
			}
		});
		
		return progressDialog;
	}
	
	@Override
	protected void onPostExecute(Result result) 
	{
	    super.onPostExecute(result);
	    
		try
		{
		    if ((isCancelled()==false) && (dialog != null))
		    {
		        dialog.dismiss();
		    }
	
		    // Dialog and context are released so the finished task holds no references to them.
		    dialog = null;
		    context = null;
		 }
	    catch (Exception e)
	    {
	    	 Log.e("RalvonoAsyncTask", "onPostExecute - Exception:", e);
	    }
	}
 
	public void dismissDialog()
	{
		if (dialog != null) 
        {
        	dialog.dismiss();
        }
		
		dialog = null;
	}
	
	public void cancelTask(boolean value)
	{
		this.cancel(value);
		dismissDialog();
	}
	
	/**
	 * Subclasses override this to supply text. Null selects the default message, or no title in
	 * getDialogTitle.
	 */
	protected String getDialogMessage() 
	{
		return null;
	}

	protected String getDialogTitle()
	{
		return null;
	}

}
