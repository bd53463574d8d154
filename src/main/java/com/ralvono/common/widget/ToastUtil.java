/*
 * Builds Android toasts from a string resource or plain text and restyles the default toast view:
 * centered message, wider side margins, white text and a custom background drawable. Each overload
 * repeats the same styling block inside a catch-all, so a styling failure is logged and the toast
 * is still returned or shown unstyled. The Activity overload moves the work to the UI thread
 * before showing.
 */
package com.ralvono.common.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.R;

/**
 * Clase utilitaria para mostrar Toasts. En caso de encontrar algún problema con los Toasts,
 * centralizarlo aquí.
 */
@SuppressLint("ShowToast")
public class ToastUtil {

	public static Toast makeToast(Context context, int resId, int duration) {
		Toast toast = Toast.makeText(context, resId, duration);

		if (toast != null) {
			try {
				View view = toast.getView();
				// getView can return null; tv then stays null and styling is skipped.
				TextView tv = view == null ? null : (TextView) view.findViewById(android.R.id.message);

				if (tv != null) {
					tv.setGravity(Gravity.CENTER);
					// The cast assumes the message's parent is a LinearLayout; otherwise it throws
					// and the catch leaves the toast unstyled.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					// Positive margins double, while zero or negative ones become 10: e.g. 8
					// becomes 16 and 0 becomes 10.
					lp.leftMargin = (lp.leftMargin > 0) ? lp.leftMargin * 2 : 10;
					lp.rightMargin = (lp.rightMargin > 0) ? lp.rightMargin * 2 : 10;
					tv.setLayoutParams(lp);
					tv.setTextColor(context.getResources().getColor(android.R.color.white));
					// The background goes on the whole toast view, not just the text.
					view.setBackgroundResource(R.drawable.toast_background);
				}
			}
			catch (Exception e) {
				Log.e("ToastUtil", "ToastUtil - makeToast - Exception: ", e);
			}
		}
		return toast;
	}

	/**
	 * Same styling as makeToast, but the toast is shown instead of returned.
	 */
	public static void makeToastAndShow(Context context, int resId, int duration) {
		Toast toast = Toast.makeText(context, resId, duration);

		if (toast != null) {
			try {
				View view = toast.getView();
				TextView tv = view == null ? null : (TextView) view.findViewById(android.R.id.message);

				if (tv != null) {
					tv.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					lp.leftMargin = (lp.leftMargin > 0) ? lp.leftMargin * 2 : 10;
					lp.rightMargin = (lp.rightMargin > 0) ? lp.rightMargin * 2 : 10;
					tv.setLayoutParams(lp);
					tv.setTextColor(context.getResources().getColor(android.R.color.white));
					view.setBackgroundResource(R.drawable.toast_background);
				}
			}
			catch (Exception e) {
				Log.e("ToastUtil", "ToastUtil - makeToast - Exception: ", e);
			}

			// show is called after the try block, so the toast appears even if styling threw.
			toast.show();
		}
	}

	public static Toast makeToast(Context context, String text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);

		if (toast != null) {
			try {
				View view = toast.getView();
				TextView tv = (TextView) view.findViewById(android.R.id.message);

				if (tv != null) {
					tv.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					lp.leftMargin = (lp.leftMargin > 0) ? lp.leftMargin * 2 : 10;
					lp.rightMargin = (lp.rightMargin > 0) ? lp.rightMargin * 2 : 10;
					tv.setLayoutParams(lp);
					tv.setTextColor(context.getResources().getColor(android.R.color.white));
					view.setBackgroundResource(R.drawable.toast_background);
				}
			}
			catch (Exception e) {
				Log.e("ToastUtil", "ToastUtil - makeToast - Exception: ", e);
			}
		}
		return toast;
	}

	public static void makeToastAndShow(Context context, String text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);

		if (toast != null) {
			try {
				View view = toast.getView();
				TextView tv = view == null ? null : (TextView) view.findViewById(android.R.id.message);

				if (tv != null) {
					tv.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
					lp.leftMargin = (lp.leftMargin > 0) ? lp.leftMargin * 2 : 10;
					lp.rightMargin = (lp.rightMargin > 0) ? lp.rightMargin * 2 : 10;
					tv.setLayoutParams(lp);
					tv.setTextColor(context.getResources().getColor(android.R.color.white));
					view.setBackgroundResource(R.drawable.toast_background);
				}
			}
			catch (Exception e) {
				Log.e("ToastUtil", "ToastUtil - makeToastAndShow - Exception: ", e);
			}

			toast.show();
		}
	}

	public static void makeToastAndShow(final Activity activity, final String text, final int length) {
		// Comparing the current Looper with the main Looper detects the UI thread. From any other
		// thread the call is logged as an error and reposted through runOnUiThread. Both paths
		// pass activity.getBaseContext(), not the activity itself.
		if (Looper.myLooper() == Looper.getMainLooper())
			makeToastAndShow(activity.getBaseContext(), text, length);
		else {

			Log.e("RalvonoCommon", "ToastUtil - makeToastAndShow - NOT MAIN THREAD");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					makeToastAndShow(activity.getBaseContext(), text, length);
				}
			});
		}
	}

 }
