/*
 * Fills a CustomDialogT2, built from the error layout, with a title and a message. Each can come
 * from a string resource id or from a plain string. Each constructor hides the parts it is not
 * given, so a caller passes zero or null to drop the title or the message.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorDialog;

public class ErrorDialogT2 extends CustomDialogT2 implements IErrorDialog
{
	/**
	 * Show an error dialog from a resource id.
	 */
	ErrorDialogT2(Activity activity, int errorTitle, int errorMessage, ICustomDialog.Listener listener)
	{
		super(activity, R.layout.dialog_error_t2, listener);

		// A zero resource id means no title, and GONE removes the row so the message moves up into
		// its place.
		TextView tvTitle = (TextView)content.findViewById(R.id.tvTitle);
		if (errorTitle == 0)
		{
			tvTitle.setVisibility(View.GONE);
		}
		else
		{
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(errorTitle);
		}

		TextView tvMessage = (TextView)content.findViewById(R.id.tvMessage);
		// Only a positive id shows a message; otherwise INVISIBLE hides the text but keeps its
		// space in the layout.
		if (errorMessage > 0)
		{
			tvMessage.setText(errorMessage);
			tvMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			tvMessage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Show an error dialog with any message.
	 */
	ErrorDialogT2(Activity activity, String errorTitle, String errorMessage, ICustomDialog.Listener listener)
	{
		super(activity, R.layout.dialog_error_t2, listener);

		TextView tvTitle = (TextView)content.findViewById(R.id.tvTitle);
		if (errorTitle != null)
		{
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(errorTitle);
		}
		else
		{
			tvTitle.setVisibility(View.GONE);
		}

		TextView tvMessage = (TextView)content.findViewById(R.id.tvMessage);
		if (errorMessage != null)
		{
			tvMessage.setText(errorMessage);
			tvMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			tvMessage.setVisibility(View.INVISIBLE);
		}
	}
}
