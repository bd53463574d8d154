/*
 * Base for new-theme dialogs shown as a bottom sheet in their own window. The constructor inflates
 * the layout, installs it as the content, hooks the sheet behaviour and a dismiss listener, then
 * wires the optional tvNo, tvYes and tvOk buttons. Dismissal by the buttons, a swipe that hides
 * the sheet, the back key or an outside tap ends in the dismiss listener, which reports to the
 * listener's onCloseDialog. closeOnHidden decides both whether the sheet can be swiped away and
 * whether back closes it.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;

public abstract class CustomDialogT2 extends BottomSheetDialog implements ICustomDialog {

    protected final View content;
    private Listener listener;
    private boolean closeOnHidden;
    /**
     * Only assigned in this class; it is protected so subclasses can read it.
     */
    protected Activity activity;

    public CustomDialogT2(Activity activity, int dialogId, Listener listener) {
        this(activity, dialogId, listener, true, 0, 0);
    }

    public CustomDialogT2(Activity activity, int dialogId, final Listener listener, boolean closeOnHidden, int yesTextRes, int noTextRes) {
        super(activity, R.style.CustomDialogT2);
        this.activity = activity;
        this.content = View.inflate(getContext(), dialogId, null);
        this.listener = listener;
        this.closeOnHidden = closeOnHidden;
        setContentView(content);
        // Must follow setContentView: the sheet container is found through content's parent, which
        // exists only once the content is installed.
        configureBottomSheetBehavior(content);

        TextView tvNo = (TextView) content.findViewById(R.id.tvNo);
        if (tvNo != null) {
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dismiss() fires the dismiss listener, so onCloseDialog is still reported.
                    dismiss();
                }
            });
            if (noTextRes > 0) {
                tvNo.setText(noTextRes);
            }
        }

        TextView tvYes = (TextView) content.findViewById(R.id.tvYes);
        if (tvYes != null) {
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Returning false keeps the sheet open; with no listener it is dismissed.
                        if (listener.onClickPositiveButton()) {
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }

                }
            });
            if (yesTextRes > 0) {
                tvYes.setText(yesTextRes);
            }
        }

        TextView tvOk = (TextView) content.findViewById(R.id.tvOk);
        if (tvOk != null) {
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClickPositiveButton();
                    }
                    // Closes regardless of the listener's result, unlike tvYes.
                    closeDialog();
                }
            });
        }
    }

    private void configureBottomSheetBehavior(View content) {
        View parent = (View) content.getParent();
        // The bottom-sheet dialog wraps the content in a parent that carries the behaviour, so
        // that parent, not the content, is looked up.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        if (behavior != null) {
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_HIDDEN:
                            // A sheet swiped fully down counts as a close and goes through the
                            // same dismiss path as the buttons.
                            dismiss();
                            break;
                        case BottomSheetBehavior.STATE_DRAGGING:
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });

            // With closeOnHidden false the sheet cannot be dragged to hidden, so the STATE_HIDDEN
            // branch is not reached by swiping.
            behavior.setHideable(closeOnHidden);
        }

        // Single place where closing is reported; it fires for a dismiss from any source, so
        // buttons need not call the listener themselves.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCloseDialog();
                }
            }
        });
    }

    public void setCloseOnOverlayClick(boolean closeOnOverlayClick) {
        // Maps to the framework flag, so an outside tap cancels and thereby dismisses the dialog,
        // which reaches the dismiss listener.
        setCanceledOnTouchOutside(closeOnOverlayClick);
    }

    @Override
    public void closeDialog() {
        if (isShowing()) {
            // the dismiss listener tells the listener
            this.dismiss();
        } else if (listener != null) {
            listener.onCloseDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // When closeOnHidden is false, back is swallowed and the dialog stays open.
        if (closeOnHidden) {
            super.onBackPressed();
        }
    }
}
