/*
 * Shows a story-limit message in a CustomDialog anchored to a ScrollView, and tapping the overlay
 * closes it. The message is set from a string resource. GUIUtils.setTextViewHTML then receives the
 * text view with the maximum-stories value, and link taps are enabled last.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.util.Pair;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IStoryLimitDialog;

import java.util.ArrayList;
import java.util.List;

public class StoryLimitDialog extends CustomDialog implements IStoryLimitDialog {

    StoryLimitDialog(@NonNull Activity activity, @NonNull ScrollView parent, @StringRes int msgResource, ICustomDialog.Listener listener) {
        super(activity, parent, R.layout.dialog_story_limit, listener);

        setCloseOnOverlayClick(true);

        final TextView tvMsg = (TextView) content.findViewById(R.id.tvCreateStoryMsg);
        tvMsg.setText(msgResource);
        final List<Pair<String, String>> pairs = new ArrayList<>();
        // Pairs the PARAMETER_MAX_COUNT_STORIES token with Constants.MAX_CURRENT_STORIES as text;
        // setText above runs first so the view already holds the message when the pairs are
        // applied.
        pairs.add(new Pair<>("PARAMETER_MAX_COUNT_STORIES", String.valueOf(Constants.MAX_CURRENT_STORIES)));
        GUIUtils.setTextViewHTML(tvMsg, pairs);
        tvMsg.setMovementMethod(LinkMovementMethod.getInstance());

    }

}
