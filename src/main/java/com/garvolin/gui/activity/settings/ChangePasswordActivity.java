/*
 * Lets the user change the password: both fields are checked locally, then a background task calls
 * the backend and either shows a toast and closes the screen, or shows an error message built from
 * any backend error event that arrived during the call.
 */
package com.garvolin.gui.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.ValidationUtil;

import de.greenrobot.event.EventBus;

public class ChangePasswordActivity extends BaseActivity {

    private EditText editOldPassword, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.settings_password));
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.VISIBLE);

        editOldPassword = (EditText) findViewById(R.id.editOldPassword);
        editPassword = (EditText) findViewById(R.id.editPassword);
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    private void onSubmit() {
        // Both checks run before the if, so the second field is validated even when the first
        // fails, which a short-circuiting && in the condition would skip.
        boolean oldPasswordFilled = ValidationUtil.isFilled(editOldPassword);
        boolean passwordValid = ValidationUtil.isPasswordValid(editPassword);
        if (oldPasswordFilled && passwordValid) {
            new ChangePasswordTask(editOldPassword.getText().toString(), editPassword.getText().toString()).execute();
        }
    }

    private class ChangePasswordTask extends DialogAsynTask<Void, Void, Boolean> {
        private String oldPassword, newPassword;
        private OnBackendErrorEvent errorResponse;

        public ChangePasswordTask(String oldPassword, String newPassword) {
            super(ChangePasswordActivity.this);
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            // Registered before the task runs, so an OnBackendErrorEvent posted while
            // doInBackground calls the backend reaches onEvent; doPostExecute unregisters it.
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return BackendManager.changePassword(oldPassword, newPassword);
        }

        @Override
        protected void doPostExecute(Boolean result) {
            EventBus.getDefault().unregister(this);
            // result is a boxed Boolean and may be null, so it is checked before unboxing.
            if (result != null && result) {
                ToastUtil.makeToastAndShow(ChangePasswordActivity.this, R.string.password_changed, Toast.LENGTH_LONG);
                finish();
            } else {
                // errorResponse is still null here when no error event came in while the task was
                // registered.
                manageErrorMessage(errorResponse, R.string.change_password_error);
            }
        }

        /**
         * EventBus finds this subscriber method by its name and parameter type; a later event
         * overwrites an earlier one, so only the last is kept.
         */
        public void onEvent(OnBackendErrorEvent result) {
            errorResponse = result;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }
}
