/*
 * Dialog contract whose listener hears closing and the tapped element's position.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface IListSelectionDialog extends ICustomDialog {

    interface Listener {
        void onCloseDialog();
        void onClickElement(int position);
    }
}
