/*
 * Asks a question in a CustomDialog over a scroll view, optionally under a title, and leaves the
 * yes/no buttons to the parent and its listener. The question is a string resource rendered
 * through GUIUtils.setTextViewHTML. LinkMovementMethod makes any links in it respond to taps.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IQuestionDialog;

public class QuestionDialog extends CustomDialog implements IQuestionDialog
{
	QuestionDialog(Activity activity, ScrollView scrollView, int question, ICustomDialog.Listener listener)
	{
		// Short form: an overlay tap closes the dialog, and zero is passed for both button text
		// resources.
		this(activity, scrollView, question, listener, true, 0, 0);
	}

	QuestionDialog(Activity activity, ScrollView scrollView, int question, ICustomDialog.Listener listener, boolean closeOnOverlayClick,
				   int yesTextRes, int noTextRes)
	{
		super(activity, scrollView, R.layout.dialog_question, listener, yesTextRes, noTextRes);
		// Passing false keeps the dialog open when the user taps outside it.
		setCloseOnOverlayClick(closeOnOverlayClick);

		TextView tvMessage = (TextView)content.findViewById(R.id.tvMessage);
		tvMessage.setText(question);
		GUIUtils.setTextViewHTML(tvMessage);
		// Without a movement method, links in the HTML text are shown but do not react to taps.
		tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}

	QuestionDialog(Activity activity, ScrollView scrollView, int question, String title, ICustomDialog.Listener listener, boolean closeOnOverlayClick,
				   int yesTextRes, int noTextRes)
	{
		// Uses a layout that has a title view; the title is a plain String, unlike the question,
		// which is a resource id.
		super(activity, scrollView, R.layout.dialog_question_with_title, listener, yesTextRes, noTextRes);
		setCloseOnOverlayClick(closeOnOverlayClick);

		TextView tvTitle = (TextView)content.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		TextView tvMessage = (TextView)content.findViewById(R.id.tvMessage);
		tvMessage.setText(question);
		GUIUtils.setTextViewHTML(tvMessage);
		tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
