/*
 * Three-button question dialog on CustomDialogT2 with its own layout, where the width of the
 * passed view decides the button arrangement. Both constructors reach init, the second after
 * resolving the message resource. Only the outer labels are measured. If they overflow, the
 * one-row middle button is hidden, the alternative b set is shown and the narrower outer button is
 * padded to match the wider. Clicks report the label's string resource and then closeDialog
 * notifies onCloseDialog; a dismiss listener also notifies it.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.dialogs.interfaces.ITripleQuestionDialog;

import java.util.HashMap;
import java.util.Map;

public class TripleQuestionDialogT2 extends CustomDialogT2 implements ITripleQuestionDialog {

    // DEBUG FLAGS
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    private ITripleQuestionDialog.Listener listener;

    /**
     * Maps each wired button's view id to its label string resource, which is the argument later
     * passed to onClickButton.
     */
    Map<Integer, Integer> mapButtonsToTextRes;

    TripleQuestionDialogT2(@NonNull Activity activity, @NonNull View view, String msg, @StringRes int nameBtn1Res, @StringRes int nameBtn2Res, @StringRes int nameBtn3Res, ITripleQuestionDialog.Listener listener) {
        super(activity, R.layout.dialog_triple_question_t2, null);
        init(activity, view, msg, nameBtn1Res, nameBtn2Res, nameBtn3Res, listener);
    }

    TripleQuestionDialogT2(@NonNull Activity activity, @NonNull View view, @StringRes int msgResource, @StringRes int nameBtn1Res, @StringRes int nameBtn2Res, @StringRes int nameBtn3Res, ITripleQuestionDialog.Listener listener) {
        super(activity, R.layout.dialog_triple_question_t2, null);

        String msg = activity.getString(msgResource);
        init(activity, view, msg, nameBtn1Res, nameBtn2Res, nameBtn3Res, listener);
    }

    private void init(@NonNull Activity activity, @NonNull View view, String msg, @StringRes int nameBtn1Res, @StringRes int nameBtn2Res, @StringRes int nameBtn3Res, ITripleQuestionDialog.Listener listener) {

        this.listener = listener;
        setCloseOnOverlayClick(false);
        mapButtonsToTextRes = new HashMap<>();

        final TextView tvMessage = (TextView) content.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);

        TextView tvBtn1 = (TextView) content.findViewById(R.id.tvBtn1);
        TextView tvBtn2 = (TextView) content.findViewById(R.id.tvBtn2);
        TextView tvBtn3 = (TextView) content.findViewById(R.id.tvBtn3);

        int wBtn1 = GUIUtils.getTextViewEffectedWidth(tvBtn1,activity.getString(nameBtn1Res));
        int wBtn3 = GUIUtils.getTextViewEffectedWidth(tvBtn3, activity.getString(nameBtn3Res));

        int idTvBtn1 = R.id.tvBtn1b;
        int idTvBtn2 = R.id.tvBtn2b;
        int idTvBtn3 = R.id.tvBtn3b;

        // Before layout getWidth returns 0, making wMargin negative so any labels with positive
        // width take the b set.
        int wView = view.getWidth();
        int wScreen = activity.getResources().getDisplayMetrics().widthPixels;

        float x = activity.getResources().getDimension(R.dimen.dim188);

        // The middle label is left out of the fit test. Example: outer labels of 300 and 180 px
        // give 480; with a 600 px view and 150 px for dim188, wMargin is 450, so the b set is
        // used.
        float wTotal = wBtn1 + wBtn3;
        float wMargin = wView - x;

        // Buttons don't fit in one row: use the alternative button set instead
        if (wTotal > wMargin) {
            // Must run before tvBtn2 is reassigned below, since it targets the one-row middle
            // button.
            tvBtn2.setVisibility(View.GONE);

            tvBtn1 = (TextView) content.findViewById(R.id.tvBtn1b);
            tvBtn2 = (TextView) content.findViewById(R.id.tvBtn2b);
            tvBtn3 = (TextView) content.findViewById(R.id.tvBtn3b);

            tvBtn1.setVisibility(View.VISIBLE);
            tvBtn2.setVisibility(View.VISIBLE);
            tvBtn3.setVisibility(View.VISIBLE);

            final View containerButtons = content.findViewById(R.id.containerButtons);
            containerButtons.setVisibility(View.GONE);

            // Pad the narrower of the outer buttons so both get the same width
            if (wBtn1 > wBtn3) {
                // Half the difference goes to each side: 300 vs 180 px gives 60, so tvBtn3 grows
                // by 120 to 300. Integer division drops an odd pixel, and equal widths reach the
                // else branch with diff 0.
                int diff = (wBtn1 - wBtn3)/2;
                tvBtn3.setPadding(tvBtn3.getPaddingLeft()+diff, tvBtn3.getPaddingTop(), tvBtn3.getPaddingRight()+diff, tvBtn3.getPaddingBottom());
            }
            else {
                int diff = (wBtn3 - wBtn1)/2;
                tvBtn1.setPadding(tvBtn1.getPaddingLeft()+diff, tvBtn1.getPaddingTop(), tvBtn1.getPaddingRight()+diff, tvBtn1.getPaddingBottom());
            }

        }
        else {
            idTvBtn1 = R.id.tvBtn1;
            idTvBtn2 = R.id.tvBtn2;
            idTvBtn3 = R.id.tvBtn3;
        }

        tvBtn1.setText(nameBtn1Res);
        tvBtn2.setText(nameBtn2Res);
        tvBtn3.setText(nameBtn3Res);

        // Keys come from the ids chosen above, so they match the views that receive the click
        // handler; a missing key would fail when unboxed to int.
        mapButtonsToTextRes.put(idTvBtn1, nameBtn1Res);
        mapButtonsToTextRes.put(idTvBtn2, nameBtn2Res);
        mapButtonsToTextRes.put(idTvBtn3, nameBtn3Res);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickButton(mapButtonsToTextRes.get(v.getId()));
                }

                closeDialog();
            }
        };

        tvBtn1.setOnClickListener(buttonClickListener);
        tvBtn2.setOnClickListener(buttonClickListener);
        tvBtn3.setOnClickListener(buttonClickListener);

        // Reports onCloseDialog on dismissal regardless of whether closeDialog was the path that
        // ended the dialog.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCloseDialog();
                }
            }
        });

    }

    @Override
    public void closeDialog() {
        super.closeDialog();
        if (listener != null) {
            listener.onCloseDialog();
        }
    }

}
