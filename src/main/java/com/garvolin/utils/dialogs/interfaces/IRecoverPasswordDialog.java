/*
 * Dialog contract adding soft-keyboard handling plus the entered email and its validity.
 */
package com.garvolin.utils.dialogs.interfaces;

public interface IRecoverPasswordDialog extends ICustomDialog {

    void setSoftKeyboardVisible(boolean isVisible, final int currentSoftKeyboardHeight);
    void closeKeyboardOrDialog();
    void closeKeyboard();

    String getEmail();
    boolean isValidEmail();
}
