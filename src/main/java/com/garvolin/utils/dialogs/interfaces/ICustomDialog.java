/*
 * Base dialog contract covering show, hide and close, plus callbacks for closing and the positive
 * button.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface ICustomDialog {

    void show();
    void hide();
    void closeDialog();

    interface Listener {
        void onCloseDialog();
        boolean onClickPositiveButton();
    }

}
