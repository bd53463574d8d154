/*
 * Drives the onboarding screens under Robolectric the way a user would, by tapping views, catching
 * the intent each screen starts and launching the next screen from that intent by hand. Each
 * screen only comes up once its predecessor's intent has been captured with next, so every step
 * depends on the one before. The tests cover the launcher's routing, the writing tutorial handing
 * over to the reading tutorial, the reading tutorial's final theme and sign-up controls, and the
 * skip dialog shown on back.
 */
package com.garvolin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.gui.activity.LoginActivity;
import com.garvolin.gui.activity.SignupActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;
import com.garvolin.gui.activity.intro.TutorialOnboardActivity;
import com.garvolin.gui.activity.intro.WelcomeActivity;
import com.garvolin.gui.activity.story.StoryActivity;
import com.garvolin.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingJobsTest extends JobTestBase {

    /** Launcher flow and J1: new install -> welcome -> writing tutorial -> reading tutorial; logged in -> home. */
    @Test
    public void welcomeAndWritingTutorial() throws Exception {
        // With no welcome shown yet and no stored user, the launcher must route to the welcome
        // screen.
        SignupActivity launcher = launch(SignupActivity.class, new Intent());
        WelcomeActivity welcome = launch(WelcomeActivity.class, next(launcher, WelcomeActivity.class));
        click(welcome, R.id.tvContinue);
        Intent intent = next(welcome, TutorialOnboardActivity.class);
        // The welcome flag is checked after the continue tap, once the tutorial intent has gone
        // out.
        assertTrue(PrefsUtil.hasShownWelcome());

        TutorialOnboardActivity onboard = launch(TutorialOnboardActivity.class, intent);
        assertTrue(shows(onboard, "The Lighthouse Cat"));
        StoryActivity story = launch(StoryActivity.class, tapStory(onboard));
        TextView submit = (TextView) story.findViewById(R.id.tvSubmit);
        // Submit stays disabled while the post field is empty; the idle after setText lets the
        // text change reach the screen before enabling is asserted.
        assertFalse(submit.isEnabled());
        ((EditText) story.findViewById(R.id.editPost)).setText("The cat swung the lantern and the boat turned away.");
        idle();
        assertTrue(submit.isEnabled());
        submit.performClick();
        intent = next(story, TutorialOnboardActivity.class);
        // The writing tutorial hands over by reopening the tutorial screen with
        // EXTRA_IS_STORY_TO_READ set, which then shows the second story.
        assertTrue(intent.getBooleanExtra(TutorialOnboardActivity.EXTRA_IS_STORY_TO_READ, false));
        assertTrue(shows(launch(TutorialOnboardActivity.class, intent), "The Clockmaker's Key"));

        // a logged-in user starts at home; a stored user whose session is not validated yet at the login screen
        loginAs(newName("eve"), true);
        next(launch(SignupActivity.class, new Intent()), BookshelfActivity.class);
        BackendManager.clearForTest();
        next(launch(SignupActivity.class, new Intent()), LoginActivity.class);
    }

    /** J2: the reading tutorial reveals the posts one by one, then offers the theme switch and "sign up". */
    @Test
    public void readingTutorial() throws Exception {
        // The cast picks the Parcelable overload of putExtra for the tutorial story.
        Intent intent = new Intent()
                .putExtra(TutorialOnboardActivity.EXTRA_TUTORIAL_STORY, (android.os.Parcelable) BackendManager.findTutorialStoryToRead())
                .putExtra(TutorialOnboardActivity.EXTRA_IS_STORY_TO_READ, true);
        StoryActivity story = launch(StoryActivity.class, tapStory(launch(TutorialOnboardActivity.class, intent)));
        View next = story.findViewById(R.id.tvNext);
        View changeTheme = story.findViewById(R.id.ivChangeTheme);
        assertEquals(View.GONE, changeTheme.getVisibility());
        // Capped at ten taps, so a Next button that never hides ends the loop and fails the
        // asserts below instead of looping forever.
        for (int i = 0; i < 10 && next.getVisibility() == View.VISIBLE; i++) {
            click(story, R.id.tvNext);
        }
        TextView submit = (TextView) story.findViewById(R.id.tvSubmit);
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertEquals("Sign up", submit.getText().toString());
        // The theme switch, hidden at the start, appears only together with the final sign-up
        // button.
        assertEquals(View.VISIBLE, changeTheme.getVisibility());
        assertTrue(shows(story, "8/8"));

        boolean newTheme = PrefsUtil.isNewTheme();
        click(story, R.id.ivChangeTheme);
        assertEquals(!newTheme, PrefsUtil.isNewTheme());
        // Switching the theme starts a fresh story screen, and the test carries on with that new
        // screen.
        story = launch(StoryActivity.class, next(story, StoryActivity.class));
        click(story, R.id.tvSubmit);
        next(story, SignupActivity.class);
    }

    /** J3: back in the tutorial asks whether to skip it; "no" stays, "yes" opens the sign-up form. */
    @Test
    public void skipTutorial() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent());
        click(welcome, R.id.tvContinue);
        TutorialOnboardActivity onboard = launch(TutorialOnboardActivity.class, next(welcome, TutorialOnboardActivity.class));
        onboard.onBackPressed();
        answerSkipDialog(false);
        // Answering no must leave the tutorial with no new screen started.
        assertNull(shadowOf(onboard).getNextStartedActivity());

        StoryActivity story = launch(StoryActivity.class, tapStory(onboard));
        story.onBackPressed();
        answerSkipDialog(true);
        SignupActivity signup = launch(SignupActivity.class, next(story, SignupActivity.class));
        assertTrue(shows(signup, "Sign up"));
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    /**
     * Waits for the activity the given screen starts, fails unless it is the expected class, and
     * returns the intent so the caller can launch it.
     */
    private static Intent next(Activity activity, Class<?> expected) throws Exception {
        Intent intent = waitForNextActivity(activity);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent tapStory(TutorialOnboardActivity onboard) throws Exception {
        ((RecyclerView) onboard.findViewById(R.id.rvTutorial)).getChildAt(0).findViewById(R.id.root).performClick();
        return next(onboard, StoryActivity.class);
    }

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so a
        // partial title also counts.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Works on the most recently shown dialog, checks its question, taps yes or no, and after an
     * idle requires the dialog to be closed.
     */
    private static void answerSkipDialog(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Skip the tutorial and sign up?", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(yes ? R.id.tvYes : R.id.tvNo).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
