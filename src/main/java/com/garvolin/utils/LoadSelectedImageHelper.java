/*
 * Shows an ImageSelectionDialog inside a given ScrollView for the shared image-loading logic. At
 * most one dialog is tracked, and the reference is cleared from the dialog's close callback, so
 * showing again while it is open does nothing. A back press closes an open dialog and reports that
 * it was consumed.
 */
package com.garvolin.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;

import com.garvolin.utils.dialogs.ImageSelectionDialog;
import com.garvolin.utils.dialogs.interfaces.IImageSelectionDialog;

public class LoadSelectedImageHelper extends LoadSelectedImageAdapter {
    private final ScrollView containerView;
    private ImageSelectionDialog imageSelectionDialog;


    public LoadSelectedImageHelper(Activity activity, ScrollView containerView, Bundle savedInstanceState, Listener listener, int dialogTitleRes,
                                   int desiredWidth, int desiredHeight) {
        super(activity, savedInstanceState, listener, dialogTitleRes, desiredWidth, desiredHeight);
        this.containerView = containerView;
    }

    @Override
    protected void showActualDialog() {
        // The null check keeps repeated taps from stacking dialogs.
        if (imageSelectionDialog == null) {
            closeKeyboardIfOpen();
            imageSelectionDialog = new ImageSelectionDialog(activity, containerView,
                    dialogTitleRes, new IImageSelectionDialog.Listener() {
                @Override
                public void onCloseDialog() {
                    // Clearing the field here is what allows the next showActualDialog call to
                    // open a new dialog.
                    imageSelectionDialog = null;
                }
            });
            imageSelectionDialog.show();
        }
    }

    @Override
    protected void closeDialog() {
        if (imageSelectionDialog != null) {
            imageSelectionDialog.closeDialog();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a dialog was open, so the activity falls back to its normal back
        // handling otherwise.
        if (imageSelectionDialog != null) {
            imageSelectionDialog.closeDialog();
            return true;
        }
        return false;
    }
}
