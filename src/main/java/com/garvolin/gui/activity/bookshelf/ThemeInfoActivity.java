/*
 * Shows the theme info layout, where the Continue button acts like pressing back. Under the new
 * theme, three decorative images are hidden. Every time onCreate runs, it records that the theme
 * info has been shown.
 */
package com.garvolin.gui.activity.bookshelf;

import android.os.Bundle;
import android.view.View;

import com.garvolin.R;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.utils.PrefsUtil;

public class ThemeInfoActivity extends BaseActivity {

    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_theme_info);
        checkActionBarT2();

        View tvContinue = findViewById(R.id.tvContinue);
        tvContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onContinueClicked(v);
            }
        });

        if (PrefsUtil.isNewTheme()) {
            // INVISIBLE hides the images but keeps their space in the layout.
            findViewById(R.id.ivBanner).setVisibility(View.INVISIBLE);
            findViewById(R.id.ivSun).setVisibility(View.INVISIBLE);
            findViewById(R.id.ivBalloon).setVisibility(View.INVISIBLE);
        }

        // The flag is written as soon as the screen is created, before the user taps Continue.
        PrefsUtil.setSettingValueBoolean(PrefsUtil.PREF_HAS_SHOWN_THEME_INFO, true);
    }

    private void onContinueClicked(View v) {

        onBackPressed();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
