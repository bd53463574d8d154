/*
 * Shows the static information layout under a simple toolbar titled with the information string,
 * with the back element visible and the first icon hidden; it keeps no state and handles no input.
 */
package com.garvolin.gui.activity.settings;

import android.os.Bundle;
import android.view.View;

import com.garvolin.R;
import com.garvolin.gui.activity.BaseActivity;

public class InformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.information));
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.VISIBLE);
    }
}
