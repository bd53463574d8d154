/*
 * Sends a released back key on to the host activity's onBackPressed. It does this in onKeyPreIme,
 * before an open soft keyboard handles the key. Because the method returns false, the key event is
 * not consumed. setMainActivity must be called before a back key reaches the view.
 */
package com.garvolin.gui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class FinishActivityOnBackPressedEditText extends EditText {
    Activity activity;

    public FinishActivityOnBackPressedEditText(Context context) {
        super(context);
    }

    public FinishActivityOnBackPressedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FinishActivityOnBackPressedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release triggers the callback, so a single back press calls it once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            activity.onBackPressed();
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Set the Host activity to enable onBackButtonPressed
     */
    public void setMainActivity(Activity activity) {
        this.activity = activity;
    }
}
