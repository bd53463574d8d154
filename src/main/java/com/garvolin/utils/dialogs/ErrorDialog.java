/*
 * Legacy-theme error dialog with an optional title and message, with one constructor taking
 * resource ids and one taking plain strings. Each constructor hides the title or message view when
 * no value is given, so the layout collapses rather than leaving an empty line; closing runs
 * through the base class's buttons and overlay handling.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorDialog;

public class ErrorDialog extends CustomDialog implements IErrorDialog {

    ErrorDialog(Activity activity, ScrollView container, int title, int messageId, ICustomDialog.Listener listener) {
        super(activity, container, R.layout.dialog_error, listener);

        TextView tvTitle = (TextView) content.findViewById(R.id.tvTitle);
        // Only 0 hides the title; any other value, including a negative one, is set as a resource.
        if (title == 0){
            tvTitle.setVisibility(View.GONE);
        }else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        TextView message = (TextView) content.findViewById(R.id.tvMessage);
        // Unlike the title, the message needs a positive id; 0 or less hides it.
        if (messageId > 0) {
            message.setText(messageId);
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
    }

    ErrorDialog(Activity activity, ScrollView container, String title, String messageStr, ICustomDialog.Listener listener) {
        super(activity, container, R.layout.dialog_error, listener);

        TextView tvTitle = (TextView) content.findViewById(R.id.tvTitle);
        // Null hides the title; any non-null string is shown.
        if (title != null){
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }else {
            tvTitle.setVisibility(View.GONE);
        }

        TextView message = (TextView) content.findViewById(R.id.tvMessage);
        // Null hides the message, matching the title check above.
        if (messageStr != null) {
            message.setText(messageStr);
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
    }
}
