/*
 * Drives the settings screen under Robolectric for a logged-in user and checks where its rows
 * lead: web links, the feedback mail, the instructions and licenses screens, the Facebook share
 * and the two ways to switch theme. Each test creates its own user, launches SettingsActivity and
 * clicks a row by its label through clickRow. It then takes the intent the shadow activity
 * recorded, often launching that intent as the next real activity. The theme tests also read the
 * stored preference and the sticky theme event on the default EventBus, both of which stay set
 * after the click.
 */
package com.garvolin.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.FacebookHelper;
import com.garvolin.core.events.OnThemeChangeEvent;
import com.garvolin.gui.activity.YourMoveActivity;
import com.garvolin.gui.activity.instructions.InstructionsActivity;
import com.garvolin.gui.activity.settings.CheckedElementActivity;
import com.garvolin.gui.activity.settings.LicensesActivity;
import com.garvolin.gui.activity.settings.SettingsActivity;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.garvolin.jobs.ProfileAccountJobsTest.clickRow;
import static com.garvolin.jobs.ProfileAccountJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends JobTestBase {

    /** J47: each link row of Settings opens its screen, mail or web page. */
    @Test
    public void settingsLinks() throws Exception {
        newLoggedInUser("lnk");
        SettingsActivity activity = launch(SettingsActivity.class, new Intent());
        // Pairs each row's string resource with the URI its view intent must carry; the loop reads
        // column 0 as an Integer and column 1 as a String, so new rows must keep these types.
        Object[][] links = {
                {R.string.settings_rate, "https://play.google.com/store/apps/details?id=com.example.app"},
                {R.string.settings_blog, "http://blog.app.example"},
                {R.string.settings_follow_instagram, "https://www.instagram.com/exampleapp"},
                {R.string.settings_follow_twitter, "https://twitter.com/ExampleApp"},
                {R.string.settings_terms, "https://medium.com/@ExampleApp/terms-and-services"},
                {R.string.settings_privacy, "https://medium.com/@ExampleApp/privacy-policy"}};
        for (Object[] link : links) {
            clickRow(activity, (Integer) link[0]);
            // getNextStartedActivity removes the intent it returns, so each row must start exactly
            // one activity: a row that started nothing leaves null and the next line throws, and a
            // row that started two shifts every later check by one.
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(Uri.parse((String) link[1]), web.getData());
        }

        clickRow(activity, R.string.settings_suggestion);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:hello@app.example"), mail.getData());
        assertEquals(activity.getString(R.string.suggestion_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        clickRow(activity, R.string.settings_instructions);
        // The recorded intent is launched as a real activity so its list can be inspected; its
        // adapter must report 11 items.
        InstructionsActivity instructions = launch(InstructionsActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(11, ((RecyclerView) instructions.findViewById(R.id.listInstructions)).getAdapter().getItemCount());
        assertNotNull(withText(instructions.findViewById(R.id.listInstructions), instructions.getString(R.string.instructions_1)));

        clickRow(activity, R.string.licenses);
        LicensesActivity licenses = launch(LicensesActivity.class, shadowOf(activity).getNextStartedActivity());
        assertNotNull(withText(licenses.getWindow().getDecorView(), licenses.getString(R.string.licenses)));
    }

    /** J48: "tell friends" signs in to Facebook when needed and shares the app's download link. */
    @Test
    public void tellFriendsOnFacebook() throws Exception {
        // Starts signed out of Facebook, so the first share has to go through the sign-in, which
        // the isLoggedIn check then confirms.
        LoginManager.getInstance().logOut();
        newLoggedInUser("fbs");
        SettingsActivity activity = launch(SettingsActivity.class, new Intent());
        clickRow(activity, R.string.settings_tell_friends);
        ShareLinkContent shared = ShareDialog.getLastShared();
        assertTrue(FacebookHelper.isLoggedIn());
        assertEquals(Uri.parse("app.example/download"), shared.getContentUrl());
        assertEquals(activity.getString(R.string.app_name), shared.getContentTitle());

        clickRow(activity, R.string.settings_tell_friends);
        // A second click must hand the dialog a new content object rather than leave the first one
        // as the last shared.
        assertNotSame(shared, ShareDialog.getLastShared());
    }

    /** J49: the view-mode row switches the theme, restarts Settings in it and, through the sticky event, a screen behind. */
    @Test
    public void switchTheme() throws Exception {
        newLoggedInUser("thm");
        // Builds a full screen, then pauses and stops it, so it sits behind Settings during the
        // change and can only learn of it later from the sticky event.
        ActivityController<YourMoveActivity> behind = Robolectric.buildActivity(YourMoveActivity.class).setup();
        behind.pause().stop();
        SettingsActivity activity = launch(SettingsActivity.class, new Intent());
        assertTrue(PrefsUtil.isNewTheme());
        clickRow(activity, R.string.view_modus_header);

        assertFalse(PrefsUtil.isNewTheme());
        assertNotNull(EventBus.getDefault().getStickyEvent(OnThemeChangeEvent.class));
        assertTrue(activity.isFinishing());
        // The relaunched Settings must show the old theme's status bar colour, red.
        SettingsActivity restarted = launch(SettingsActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(restarted.getResources().getColor(R.color.red), restarted.getWindow().getStatusBarColor());

        // Restarting and idling lets the stopped screen act on the sticky event, which it must do
        // by starting YourMoveActivity again.
        behind.restart();
        idle();
        assertEquals(YourMoveActivity.class.getName(), shadowOf(behind.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** J49 (theme list): NavigationUtil.toThemeSelection lists both themes; choosing one stores it and returns it. */
    @Test
    public void chooseThemeFromList() throws Exception {
        newLoggedInUser("tsl");
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        // Opens the theme list through NavigationUtil instead of a Settings row, then launches the
        // intent that call recorded.
        NavigationUtil.toThemeSelection(settings);
        CheckedElementActivity activity = launch(CheckedElementActivity.class, shadowOf(settings).getNextStartedActivity());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listElements);
        assertNotNull(withText(list, activity.getString(R.string.view_modus_new)));
        ((View) withText(list, activity.getString(R.string.view_modus_old)).getParent()).performClick();

        // The click goes to the text view's parent, the row; the chosen value must then be stored
        // as setting 4, returned in the RESULT_OK extra, and the list screen must finish.
        assertEquals("old", PrefsUtil.getSettingValueString(4));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("old", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_SELECTED_ELEMENT"));
        assertTrue(activity.isFinishing());
    }
}
