package com.garvolin.jobs;

import android.content.Intent;
import android.widget.EditText;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.LoginActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends JobTestBase {

    /** J6: the login screen logs a registered user in and goes home. */
    @Test
    public void logInWithUsernameAndPassword() throws Exception {
        String name = newName("ann");
        createAccount(name);
        // createAccount only registers the user; the login itself is made through the screen.
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.editUsername)).setText(name);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(PASSWORD);
        click(activity, R.id.btnLogin);

        Intent next = waitForNextActivity(activity);
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, CorePrefsUtil.getLoggedInUser().getUsername());
    }

    /** J6 error path: a wrong password stays on the login screen with the server's message (its ErrorResponse). */
    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String name = newName("bob");
        createAccount(name);
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.editUsername)).setText(name);
        ((EditText) activity.findViewById(R.id.editPassword)).setText("wrong-password");
        click(activity, R.id.btnLogin);

        // The toast is the server's own message, not an app string, so it follows the backend's
        // ErrorResponse text.
        assertEquals("Wrong username or password", waitForToast());
        assertFalse(BackendManager.hasLoggedIn());
        // The refused login starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** J6, a returning user: the stored session is validated (users/validateToken) and the user goes home; an expired one is refused. */
    @Test
    public void returningUserIsLoggedInByTheStoredToken() throws Exception {
        String name = newName("cy");
        loginAs(name, true);
        BackendManager.clearForTest(); // a new process: only the stored user and token remain
        // With a stored token the screen needs no input; it starts the next screen by itself.
        Intent next = waitForNextActivity(launch(LoginActivity.class, new Intent()));
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(BackendManager.hasLoggedIn());

        BackendManager.clearForTest();
        // A token the server doesn't know is refused the way an expired one is; the server's
        // message is shown and no screen opens.
        CorePrefsUtil.setXAuthToken("expired");
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        assertEquals("Missing or unknown X-AUTH-TOKEN", waitForToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
