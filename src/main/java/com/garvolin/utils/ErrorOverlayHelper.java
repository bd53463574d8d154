/*
 * Drives an error overlay found in the activity's layout. It sets a message with clickable links
 * and shows the overlay on demand. The overlay hides on a tap, on hideIfNecessary, or after a link
 * in the message is handled. Link taps arrive as EventBus events, so onResume and onPause must
 * bracket the period in which the overlay reacts to them.
 */
package com.garvolin.utils;

import android.view.View;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.gui.activity.BaseActivity;

import de.greenrobot.event.EventBus;

public class ErrorOverlayHelper {
	
	private BaseActivity activity;
	private View errorOverlay;
	private final TextView tvMessage;
	
	public ErrorOverlayHelper(BaseActivity activity, int message) {
		this.activity = activity;
		// The layout must contain tvErrorMessage and rootDialog, or these lookups return null and
		// the calls that follow fail.
		tvMessage = (TextView)activity.findViewById(R.id.tvErrorMessage);
		tvMessage.setText(message);
		GUIUtils.setTextViewHTML(tvMessage);
		
		errorOverlay = activity.findViewById(R.id.rootDialog);
		errorOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideErrorView();
			}
		});
	}
	
	private void hideErrorView() {
		errorOverlay.setVisibility(View.GONE);
	}

	public void showErrorView() {
		errorOverlay.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Returns true only when it actually hid a visible overlay, which tells the caller whether the
	 * call consumed anything.
	 */
	public boolean hideIfNecessary() {
		if(errorOverlay.getVisibility() == View.VISIBLE) {
			hideErrorView();
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isVisible() {
		return (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE);
	}
	
	public void onResume() {
		EventBus.getDefault().register(this);
	}
	
	public void onPause() {
		EventBus.getDefault().unregister(this);
	}
	
	public void onEvent(OnClickLinkEvent event) {
		NavigationUtil.checkClickEvent(activity, event, new Runnable() {
			@Override
			public void run() {
				hideErrorView();
			}
		}, true);
		
	}
	
	public void updateMessage(int message) {
		tvMessage.setText(message);
		GUIUtils.setTextViewHTML(tvMessage);
	}
}
