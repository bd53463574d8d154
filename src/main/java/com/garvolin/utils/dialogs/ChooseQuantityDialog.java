/*
 * Legacy-theme dialog where the user picks a whole quantity of at least 1, starting at 1, with
 * plus and minus buttons. One touch listener serves both buttons: a quick tap changes the value by
 * one, and a held press starts runnableUpdate, which reposts itself on the content view until
 * release or cancel. The listener records the pressed button in idSelectedView, and changeValue
 * reads it to choose between adding and subtracting, so clearing it to 0 turns any pending change
 * into a no-op. getQuantity hands the current value back to the caller, for example from its
 * positive-button handler.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.dialogs.interfaces.IChooseQuantityDialog;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;

public class ChooseQuantityDialog extends CustomDialog implements IChooseQuantityDialog {

    private final TextView tvValue;
    int value;
    private int counterChanges, idSelectedView;

    // Repeats while a button is held; steps by 5 after the first ten changes
    final Runnable runnableUpdate = new Runnable() {
        @Override
        public void run() {
            changeValue(counterChanges++ < 10 ? 1 : 5);
            content.postDelayed(this, 200);
        }
    };

    ChooseQuantityDialog(Activity activity, ScrollView container, int titleRes, int messageRes, ICustomDialog.Listener listener) {
        super(activity, container, R.layout.dialog_choose_quantity, listener);
        // Tapping outside closes the dialog; the base click handlers read this flag at click time,
        // so setting it after the super call still takes effect.
        setCloseOnOverlayClick(true);
        value = 1;
        ((TextView) content.findViewById(R.id.tvTitle)).setText(titleRes);
        ((TextView) content.findViewById(R.id.tvMessage)).setText(messageRes);

        final TextView tvPlus = (TextView) content.findViewById(R.id.tvPlus);
        final TextView tvMinus = (TextView) content.findViewById(R.id.tvMinus);

        View.OnTouchListener listenerClick = new View.OnTouchListener() {
            boolean isTouching = false;
            public long onDownTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // A second down while a press is active, such as from another finger, stops
                    // the repeat instead of starting a new one.
                    if (!isTouching) {
                        view.setPressed(true);
                        isTouching = true;
                        counterChanges = 0;
                        onDownTime = System.currentTimeMillis();

                        idSelectedView = view.getId();
                        // Delay before auto-repeat begins; a release before then removes this
                        // callback, so only the tap branch below applies.
                        content.postDelayed(runnableUpdate, 500);
                    } else {
                        stopChangingValue();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (isTouching) {
                        view.setPressed(false);
                        isTouching = false;

                        content.removeCallbacks(runnableUpdate);

                        // Presses shorter than 400 ms count as a single tap; no repeat has run by
                        // then, so the value moves by exactly one.
                        if (System.currentTimeMillis() - onDownTime < 400) {
                            changeValue(1);
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopChangingValue();
                }

                return true;
            }

            private void stopChangingValue() {
                tvMinus.setPressed(false);
                tvPlus.setPressed(false);
                isTouching = false;
                // Zero matches neither case in changeValue, so nothing changes until the next
                // press sets it again.
                idSelectedView = 0;
                content.removeCallbacks(runnableUpdate);
            }
        };

        tvPlus.setOnTouchListener(listenerClick);
        tvMinus.setOnTouchListener(listenerClick);

        tvValue = (TextView) content.findViewById(R.id.tvValue);
    }

    private void updateValue() {
        tvValue.setText("" + value);
    }

    private void changeValue(int add) {
        switch (idSelectedView) {
            case R.id.tvPlus:
                value += add;
                updateValue();
                break;
            case R.id.tvMinus:
                // The value never goes below 1; a step that would cross it is skipped, not
                // clamped, so at 3 a step of 5 leaves 3.
                if (value - add >= 1) {
                    value -= add;
                    updateValue();
                }
                break;
        }
    }

    @Override
    public int getQuantity() {
        return value;
    }
}
