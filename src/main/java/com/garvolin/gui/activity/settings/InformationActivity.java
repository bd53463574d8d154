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
        setActionBarText(17, getString(R.string.information));
        setActionBarElementVisibility(26, View.GONE);
        setActionBarElementVisibility(19, View.VISIBLE);
    }
}
