/*
 * Three-button question dialog on CustomDialog, anchored to a ScrollView, that keeps its own
 * ITripleQuestionDialog.Listener while the base gets null. Both constructors funnel into init, the
 * second after resolving the message resource. init measures the three labels and picks either the
 * one-row button set or the alternative b set. It then records which view id carries which label
 * resource and wires one shared click handler. A click reports the label's string resource, then
 * calls closeDialog, which notifies onCloseDialog afterwards.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.dialogs.interfaces.ITripleQuestionDialog;

import java.util.HashMap;
import java.util.Map;

public class TripleQuestionDialog extends CustomDialog implements ITripleQuestionDialog {

    // DEBUG FLAGS
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    private ITripleQuestionDialog.Listener listener;

    /**
     * Keys are the view ids that received the click handler; values are the label string resource
     * ids handed to onClickButton. Filled once in init.
     */
    Map<Integer, Integer> mapButtonsToTextRes;

    TripleQuestionDialog(@NonNull Activity activity, @NonNull ScrollView parent, String msg, @StringRes int nameBtn1Res, @StringRes int nameBtn2Res, @StringRes int nameBtn3Res, ITripleQuestionDialog.Listener listener) {
        super(activity, parent, R.layout.dialog_triple_question, null);
        init(activity, parent, msg, nameBtn1Res, nameBtn2Res, nameBtn3Res, listener);
    }

    TripleQuestionDialog(@NonNull Activity activity, @NonNull ScrollView parent, @StringRes int msgResource, @StringRes int nameBtn1Res, @StringRes int nameBtn2Res, @StringRes int nameBtn3Res, ITripleQuestionDialog.Listener listener) {
        super(activity, parent, R.layout.dialog_triple_question, null);

        String msg = activity.getString(msgResource);
        init(activity, parent, msg, nameBtn1Res, nameBtn2Res, nameBtn3Res, listener);
    }

    private void init(@NonNull Activity activity, @NonNull ScrollView parent, String msg, @StringRes int nameBtn1Res, @StringRes int nameBtn2Res, @StringRes int nameBtn3Res, ITripleQuestionDialog.Listener listener) {

        this.listener = listener;

        setCloseOnOverlayClick(false);

        mapButtonsToTextRes = new HashMap<>();

        final TextView tvMessage = (TextView) content.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);

        TextView tvBtn1 = (TextView) content.findViewById(R.id.tvBtn1);
        TextView tvBtn2 = (TextView) content.findViewById(R.id.tvBtn2);
        TextView tvBtn3 = (TextView) content.findViewById(R.id.tvBtn3);

        int wBtn1 = GUIUtils.getTextViewEffectedWidth(tvBtn1,activity.getString(nameBtn1Res));
        int wBtn2 = GUIUtils.getTextViewEffectedWidth(tvBtn1, activity.getString(nameBtn2Res));
        int wBtn3 = GUIUtils.getTextViewEffectedWidth(tvBtn1, activity.getString(nameBtn3Res));

        // Defaults to the b ids; the else branch below switches to the one-row ids, so the map
        // keys match whichever views get the listener.
        int idTvBtn1 = R.id.tvBtn1b;
        int idTvBtn2 = R.id.tvBtn2b;
        int idTvBtn3 = R.id.tvBtn3b;

        // getWidth returns 0 before the parent has been laid out, which makes wMargin negative and
        // sends any labels with positive width to the alternative set.
        int wView = parent.getWidth();
        int wScreen = activity.getResources().getDisplayMetrics().widthPixels;

        float x = activity.getResources().getDimension(R.dimen.dim52);

        float wTotal = wBtn1 + wBtn2 + wBtn3;
        // Example: labels measuring 200, 250 and 220 px total 670; with a 720 px parent and 100 px
        // for dim52, wMargin is 620, so the b set is used.
        float wMargin = wView - x;

        // Buttons don't fit in one row: use the alternative button set instead
        if (wTotal > wMargin) {
            tvBtn1 = (TextView) content.findViewById(R.id.tvBtn1b);
            tvBtn2 = (TextView) content.findViewById(R.id.tvBtn2b);
            tvBtn3 = (TextView) content.findViewById(R.id.tvBtn3b);

            tvBtn1.setVisibility(View.VISIBLE);
            tvBtn2.setVisibility(View.VISIBLE);
            tvBtn3.setVisibility(View.VISIBLE);

            final View containerButtons = content.findViewById(R.id.containerButtons);
            containerButtons.setVisibility(View.GONE);
        }
        else {
            idTvBtn1 = R.id.tvBtn1;
            idTvBtn2 = R.id.tvBtn2;
            idTvBtn3 = R.id.tvBtn3;
        }
        tvBtn1.setText(nameBtn1Res);
        tvBtn2.setText(nameBtn2Res);
        tvBtn3.setText(nameBtn3Res);

        mapButtonsToTextRes.put(idTvBtn1, nameBtn1Res);
        mapButtonsToTextRes.put(idTvBtn2, nameBtn2Res);
        mapButtonsToTextRes.put(idTvBtn3, nameBtn3Res);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The map value is unboxed to int, so a view id missing from the map would
                    // throw a NullPointerException here.
                    listener.onClickButton(mapButtonsToTextRes.get(v.getId()));
                }

                closeDialog();
            }
        };

        tvBtn1.setOnClickListener(buttonClickListener);
        tvBtn2.setOnClickListener(buttonClickListener);
        tvBtn3.setOnClickListener(buttonClickListener);

    }

    @Override
    public void closeDialog() {
        // Runs on every closeDialog call, including the one after a button click, so a click
        // yields onClickButton and then onCloseDialog.
        super.closeDialog();
        if (listener != null) {
            listener.onCloseDialog();
        }
    }

}
