/*
 * CustomDialogT2 form of the password-recovery email dialog. Done on the keyboard calls the
 * listener's positive-button callback, and the field can be validated and read on demand.
 * closeKeyboardOrDialog hides the keyboard first and closes the dialog only on a later call. When
 * told the soft keyboard is showing, it adds the keyboard height to its main container's bottom
 * padding.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.gui.widgets.FinishActivityOnBackPressedEditText;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.ValidationUtil;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IRecoverPasswordDialog;

public class RecoverPasswordDialogT2 extends CustomDialogT2 implements IRecoverPasswordDialog
{
	private final InputMethodManager imm;
	private FinishActivityOnBackPressedEditText mEmail;
	private final View containerMain;
	/**
	 * Base bottom padding in pixels, read once from the dim10 dimension.
	 */
	private final float padding;

	RecoverPasswordDialogT2(final Activity activity, ICustomDialog.Listener listener)
	{
		super(activity, R.layout.dialog_password_recovery_t2, listener);

		setCloseOnOverlayClick(true);

		padding = activity.getResources().getDimension(R.dimen.dim10);

		imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		containerMain = content.findViewById(R.id.containerMain);
		mEmail = (FinishActivityOnBackPressedEditText)content.findViewById(R.id.email);
		mEmail.setMainActivity(activity);
		mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done is consumed only when a listener exists to act on it; otherwise the editor
				// keeps its default handling.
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
	public boolean isValidEmail()
	{
		// Validation is delegated to ValidationUtil with the field itself, not its text.
		return ValidationUtil.isEmailAddress(mEmail, true);
	}

	@Override
	public String getEmail()
	{
		return mEmail.getText().toString();
	}

	@Override
	public void closeKeyboardOrDialog()
	{
		// The first call hides the keyboard and clears focus; a second call finds no focus and
		// closes the dialog.
		if (mEmail.hasFocus())
		{
			GUIUtils.checkAndCloseSoftKeyboardForView(imm, mEmail);
			mEmail.clearFocus();
		}
		else
			closeDialog();
	}

	@Override
	public void closeKeyboard()
	{
		if (mEmail.hasFocus())
		{
			GUIUtils.checkAndCloseSoftKeyboardForView(imm, mEmail);
			mEmail.clearFocus();
		}
	}

	@Override
	public void setSoftKeyboardVisible(boolean visible, int keyboardHeight) {
		// Bottom padding is the keyboard height plus the base padding while shown, and the base
		// alone when hidden. For a 600 px keyboard and a 20 px base, bottom becomes 620, then
		// returns to 20; the float sum is truncated to int.
		int bottom = (int)(visible ? keyboardHeight + padding : padding);
		// Left, top and right values are read from content, not containerMain, so they follow the
		// outer view's padding.
		containerMain.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), bottom);
	}
}
