/*
 * CustomDialogT2 form of QuestionDialog. It shows a string-resource question as HTML with tappable
 * links, optionally under a plain-string title, while the parent handles the buttons and the
 * listener.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IQuestionDialog;

public class QuestionDialogT2 extends CustomDialogT2 implements IQuestionDialog
{
	QuestionDialogT2(Activity activity, int question, ICustomDialog.Listener listener)
	{
		// Defaults: an overlay tap closes the dialog, and zero is passed for both button text
		// resources.
		this(activity, question, listener, true, 0, 0);
	}

	QuestionDialogT2(Activity activity, int question, ICustomDialog.Listener listener, boolean closeOnOverlayClick,
					 int yesTextRes, int noTextRes)
	{
		// closeOnOverlayClick goes to the parent constructor and is then set again through
		// setCloseOnOverlayClick.
		super(activity, R.layout.dialog_question_t2, listener, closeOnOverlayClick, yesTextRes, noTextRes);
		setCloseOnOverlayClick(closeOnOverlayClick);

		TextView tvMessage = (TextView)content.findViewById(R.id.tvMessage);
		tvMessage.setText(question);
		GUIUtils.setTextViewHTML(tvMessage);
		// Makes links inside the HTML message respond to taps.
		tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}

	QuestionDialogT2(Activity activity, int question, String title, ICustomDialog.Listener listener, boolean closeOnOverlayClick,
					 int yesTextRes, int noTextRes)
	{
		// Title variant: its layout includes tvTitle, filled below from a plain string.
		super(activity, R.layout.dialog_question_with_title_t2, listener, closeOnOverlayClick, yesTextRes, noTextRes);
		setCloseOnOverlayClick(closeOnOverlayClick);

		TextView tvTitle = (TextView)content.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		TextView tvMessage = (TextView)content.findViewById(R.id.tvMessage);
		tvMessage.setText(question);
		GUIUtils.setTextViewHTML(tvMessage);
		tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
