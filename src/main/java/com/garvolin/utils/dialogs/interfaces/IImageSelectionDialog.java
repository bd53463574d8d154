/*
 * Dialog contract whose listener is told only when the dialog closes.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface IImageSelectionDialog extends ICustomDialog {

    interface Listener {
        void onCloseDialog();
    }
}
