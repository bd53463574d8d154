/*
 * Dialog contract adding pause/resume hooks, a secondary-activity flag and a replaceable message
 * resource.
 */
package com.garvolin.utils.dialogs.interfaces;

import android.support.annotation.StringRes;

public interface IErrorOverlayDialog extends ICustomDialog {

    void onPause();
    void onResume();
    void setFromSecondaryActivity(boolean fromSecondaryActivity);

    void updateMessage(@StringRes int resString);
}
