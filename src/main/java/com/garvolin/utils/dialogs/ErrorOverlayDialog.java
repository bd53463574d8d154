/*
 * Shows an error message over a scroll view, rendered through GUIUtils as HTML, and closes on an
 * overlay tap or when a link in the message is followed. While resumed it is registered on the
 * default EventBus, so link clicks arrive in onEvent. onEvent hands each click to NavigationUtil
 * with closeDialog as the callback. closeDialog unregisters before the parent closes the view.
 */
package com.garvolin.utils.dialogs;

import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorOverlayDialog;

import de.greenrobot.event.EventBus;

public class ErrorOverlayDialog extends CustomDialog implements IErrorOverlayDialog
{
	/**
	 * True while registered on the EventBus, so that onResume and onPause never register or
	 * unregister twice.
	 */
	boolean resumed;
	private BaseActivity activity;
	private boolean fromSecondaryActivity;
	private final TextView tvMessage;

	ErrorOverlayDialog(final BaseActivity activity, ScrollView scrollView, int errorMessage, ICustomDialog.Listener listener)
	{
		super(activity, scrollView, R.layout.view_error_overlay, listener);

		tvMessage = (TextView)content.findViewById(R.id.tvErrorMessage);
		tvMessage.setText(errorMessage);
		GUIUtils.setTextViewHTML(tvMessage);

		this.activity = activity;
		setCloseOnOverlayClick(true);
		onResume(); // It is necessary to be on to dismis it with other links.
	}

	public void onEvent(OnClickLinkEvent event)
	{
		// Stops further delivery of this link event to other subscribers, so only this dialog
		// handles it while it is shown.
		EventBus.getDefault().cancelEventDelivery(event);
		NavigationUtil.checkClickEvent(activity, event, new Runnable()
		{
			@Override
			public void run()
			{
				closeDialog();
			}
		}, fromSecondaryActivity);
	}

	@Override
	public void updateMessage(int errorMessage)
	{
		// Replaces the text and applies the HTML handling again to the new message.
		tvMessage.setText(errorMessage);
		GUIUtils.setTextViewHTML(tvMessage);
	}

	@Override
	public void setFromSecondaryActivity(boolean fromSecondaryActivity)
	{
		this.fromSecondaryActivity = fromSecondaryActivity;
	}

	@Override
	public void onResume()
	{
		if (!resumed)
		{
			resumed = true;
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onPause()
	{
		if (resumed)
		{
			EventBus.getDefault().unregister(this);
			resumed = false;
		}
	}

	@Override
	public void closeDialog()
	{
		// Unregister first, so no link event can reach a dialog that is closing.
		onPause();
		super.closeDialog();
	}
}
