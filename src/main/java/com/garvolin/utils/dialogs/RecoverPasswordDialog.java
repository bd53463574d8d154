/*
 * Asks for an email address for password recovery inside a CustomDialog over a scroll view. The
 * keyboard's Done action calls the listener's positive-button callback, so submitting from the
 * keyboard takes the same path as the button. isValidEmail and getEmail read the field on demand.
 * closeKeyboardOrDialog first hides the keyboard and only closes the dialog on a later call.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.gui.widgets.FinishActivityOnBackPressedEditText;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.ValidationUtil;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IRecoverPasswordDialog;

public class RecoverPasswordDialog extends CustomDialog implements IRecoverPasswordDialog {
    private final InputMethodManager imm;
    private FinishActivityOnBackPressedEditText mEmail;

    RecoverPasswordDialog(final Activity activity, ScrollView mainScrollView, ICustomDialog.Listener listener) {
        super(activity, mainScrollView, R.layout.dialog_password_recovery, listener);

        setCloseOnOverlayClick(true);

        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mEmail = (FinishActivityOnBackPressedEditText) content.findViewById(R.id.email);
        mEmail.setMainActivity(activity);
        mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true, consuming Done, only when a listener handled it; otherwise false
                // leaves the action to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (listener != null) {
                        listener.onClickPositiveButton();
                        return true;
                    }
                    return false;
                } else
                    return false;
            }
        });
    }

    @Override
    public boolean isValidEmail() {
        // Validation is delegated to ValidationUtil, which receives the field itself rather than
        // its text.
        return ValidationUtil.isEmailAddress(mEmail, true);
    }

    @Override
    public String getEmail() {
        return mEmail.getText().toString();
    }

    @Override
    public void closeKeyboardOrDialog() {
        // With focus, hide the keyboard and drop focus, so the next call finds no focus and
        // closes. For example, pressing back twice while typing first hides the keyboard, then
        // closes the dialog.
        if (mEmail.hasFocus()) {
            GUIUtils.checkAndCloseSoftKeyboardForView(imm, mEmail);
            mEmail.clearFocus();
        } else
            closeDialog();
    }

    @Override
    public void closeKeyboard() {
        // Same keyboard step as closeKeyboardOrDialog, but it never closes the dialog.
        if (mEmail.hasFocus()) {
            GUIUtils.checkAndCloseSoftKeyboardForView(imm, mEmail);
            mEmail.clearFocus();
        }
    }


    @Override
    public void setSoftKeyboardVisible(boolean visible, int keyboardHeight) {
        // No layout adjustment for the keyboard in this dialog.
    }
}
