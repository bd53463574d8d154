/*
 * Variant of the image-loading helper that gets its selection dialog from CustomDialogsFactory,
 * with no container view. It tracks a single open dialog in the same way and clears it from the
 * close callback. Back presses are never consumed here.
 */
package com.garvolin.utils;

import android.app.Activity;
import android.os.Bundle;

import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.IImageSelectionDialog;

public class LoadSelectedImageHelperT2 extends LoadSelectedImageAdapter {
    private IImageSelectionDialog imageSelectionDialog;


    public LoadSelectedImageHelperT2(Activity activity, Bundle savedInstanceState, Listener listener, int dialogTitleRes,
                                     int desiredWidth, int desiredHeight) {
        super(activity, savedInstanceState, listener, dialogTitleRes, desiredWidth, desiredHeight);
    }

    @Override
    protected void showActualDialog() {
        // While a dialog is open, further show requests are ignored.
        if (imageSelectionDialog == null) {
            closeKeyboardIfOpen();
            // The factory both creates and shows the dialog, so no separate show call follows.
            imageSelectionDialog = CustomDialogsFactory.showImageSelectionDialog(activity, null,
                    dialogTitleRes, new IImageSelectionDialog.Listener() {
                        @Override
                        public void onCloseDialog() {
                            imageSelectionDialog = null;
                        }
                    });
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
        // Always false, so the activity handles every back press itself.
        return false;
    }
}
