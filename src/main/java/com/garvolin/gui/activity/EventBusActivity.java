/*
 * Base activity that registers itself on the default EventBus, sticky by default, and restarts
 * itself when the theme change counter in preferences goes past the value it last acted on. Before
 * Android N it registers in onResume and unregisters in onPause. From N on it uses onStart and
 * onStop, so it keeps receiving events while visible but paused.
 */
package com.garvolin.gui.activity;

import android.os.Build;
import android.os.Bundle;

import com.garvolin.core.events.OnThemeChangeEvent;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;

import de.greenrobot.event.EventBus;

public abstract class EventBusActivity extends BaseActivity {

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    /**
     * Counter value this activity last acted on. It starts at the stored value read in onCreate.
     */
    private int lastThemeChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First change must be activated, all change before are ignored
        lastThemeChange = PrefsUtil.getSettingValueInt(PrefsUtil.PREF_THEME_CHANGE_COUNTER);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (isStickyEventBusRegistration())
                EventBus.getDefault().registerSticky(this);
            else
                EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isInMultiWindowMode();

            if (isStickyEventBusRegistration())
                EventBus.getDefault().registerSticky(this);
            else
                EventBus.getDefault().register(this);
        }

    }

    /**
     * Runs on each theme event, including a sticky one delivered at registration. For example, a
     * counter of 3 at creation and 4 now causes one restart, and a second event still at 4 is
     * ignored.
     */
    public void onEvent(OnThemeChangeEvent event) {
        int themeChange = PrefsUtil.getSettingValueInt(PrefsUtil.PREF_THEME_CHANGE_COUNTER);

        if (lastThemeChange < themeChange) {
            // This is needed to avoid double event
            lastThemeChange = themeChange;

            // Restart activity setting again new theme
            NavigationUtil.restartActivity(this, getIntent());
        }
    }

    /**
     * Subclasses return false to use plain registration.
     */
    protected boolean isStickyEventBusRegistration() {
        return true;
    }

}
