/*
 * Three-button callbacks; both dialogs above pass the label's string resource as buttonPosition.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface ITripleQuestionDialog extends ICustomDialog {

    interface Listener {
        void onCloseDialog();
        void onClickButton(int buttonPosition);
    }
}
