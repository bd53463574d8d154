/*
 * Robolectric tests drive the account screens against the test `server`: password recovery,
 * privacy-policy acceptance and refusal, logout, profile photo upload and password change. Each
 * test clicks through real activities and dialogs, then checks both the app's stored state
 * (CorePrefsUtil, PrefsUtil) and the server's record of the user. `waitForDialog`, `clickRow` and
 * `withText` find views by their visible text. The helpers search the view tree because dialogs
 * and list rows have no fixed id for their text.
 */
package com.garvolin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolin.App;
import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.LoginActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;
import com.garvolin.gui.activity.bookshelf.ThemeInfoActivity;
import com.garvolin.gui.activity.settings.ChangePasswordActivity;
import com.garvolin.gui.activity.settings.SettingsActivity;
import com.garvolin.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileAccountJobsTest extends JobTestBase {

    /** J9: the forgot-password dialog checks the e-mail, then asks the server to send a reset mail. */
    @Test
    public void recoverPassword() throws Exception {
        String name = newName("rec");
        // The successful reset at the end uses name + "@mail.test", so the account created here
        // must own that address.
        createAccount(name);
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.forgot_password)).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.email);

        // A malformed address is refused in the dialog itself: the field shows an error and no
        // toast appears.
        email.setText("not-an-email");
        dialog.findViewById(R.id.tvYes).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A well-formed address with no account gets the server's message as a toast, and the
        // dialog stays open for another try.
        email.setText("nobody-" + name + "@mail.test");
        dialog.findViewById(R.id.tvYes).performClick();
        assertEquals("No account with this e-mail", waitForToast());
        assertTrue(dialog.isShowing());

        // Clears the earlier toast so the next check can only match a toast from this click.
        ShadowToast.reset();
        email.setText(name + "@mail.test");
        dialog.findViewById(R.id.tvYes).performClick();
        assertEquals(activity.getString(R.string.password_reset_successful), waitForToast());
        assertFalse(dialog.isShowing());
    }

    /** J10: a new user accepts the privacy policy on the home screen; the server keeps the confirmation. */
    @Test
    public void acceptPrivacyPolicy() throws Exception {
        String name = newLoggedInUser("age").getUsername();
        BookshelfActivity activity = launch(BookshelfActivity.class, new Intent());
        // The dialog is recognised by the prefix resource formatted with the user's name.
        Dialog dialog = waitForDialog(activity.getString(R.string.privacy_info_msg_prefix, name));
        dialog.findViewById(R.id.tvYes).performClick();

        // The local user is updated asynchronously, so this polls instead of asserting at once.
        waitFor("age confirmed", () -> CorePrefsUtil.getLoggedInUser().isAgeConfirmed());
        assertTrue(server.user(name).get("ageConfirmed").getAsBoolean());
        Intent themeInfo = waitForNextActivity(activity);
        assertEquals(ThemeInfoActivity.class.getName(), themeInfo.getComponent().getClassName());
        click(launch(ThemeInfoActivity.class, themeInfo), R.id.tvContinue);
        assertTrue(PrefsUtil.getSettingValueBoolean(8)); // shown once
    }

    /** J10 refused: closing the privacy question logs out and the login screen says why. */
    @Test
    public void refusePrivacyPolicyLogsOut() throws Exception {
        String name = newLoggedInUser("ref").getUsername();
        BookshelfActivity activity = launch(BookshelfActivity.class, new Intent());
        waitForDialog(activity.getString(R.string.privacy_info_msg_prefix, name)).findViewById(R.id.tvNo).performClick();

        Intent next = waitForNextActivity(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(CorePrefsUtil.getLoggedInUser());
        // Refusing must leave the server's flag false, unlike acceptance in the test above.
        assertFalse(server.user(name).get("ageConfirmed").getAsBoolean());
        // Launching with the very intent the app started lets the login screen read whatever
        // reason the app attached.
        LoginActivity login = launch(LoginActivity.class, next);
        waitForDialog(login.getString(R.string.privacy_policy_rejected));
    }

    /** J11: Settings -> log out -> confirm -> login screen, no stored user; an expired session shows the server's message. */
    @Test
    public void logOutFromSettings() throws Exception {
        newLoggedInUser("out");
        SettingsActivity activity = launch(SettingsActivity.class, new Intent());
        // Keeps the real token so it can be restored after the failing attempt.
        String token = CorePrefsUtil.getXAuthToken();
        // With an unknown token the server rejects the logout; the toast shows its message and the
        // user stays stored.
        CorePrefsUtil.setXAuthToken("expired");
        clickRow(activity, R.string.settings_logout);
        waitForDialog(activity.getString(R.string.confirm_log_out)).findViewById(R.id.tvYes).performClick();
        assertEquals("Missing or unknown X-AUTH-TOKEN", waitForToast());
        assertNotNull(CorePrefsUtil.getLoggedInUser());

        CorePrefsUtil.setXAuthToken(token);
        clickRow(activity, R.string.settings_logout);
        waitForDialog(activity.getString(R.string.confirm_log_out)).findViewById(R.id.tvYes).performClick();
        Intent next = waitForNextActivity(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(CorePrefsUtil.getLoggedInUser());
    }

    /** J12: the profile picture in Settings -> camera -> the taken photo is uploaded and becomes the user's photo;
     * a camera result without a picture is refused with a toast. */
    @Test
    public void changeProfilePhoto() throws Exception {
        String name = newLoggedInUser("pic").getUsername();
        // The old value is kept so that a change on the server can be detected later.
        String oldPhoto = server.user(name).get("photo").getAsString();
        SettingsActivity activity = launch(SettingsActivity.class, new Intent());
        activity.findViewById(R.id.ivProfilePicture).performClick();
        idle();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listElements);
        // The first option starts an activity for result; its intent is captured so camera results
        // can be delivered to it.
        shadowOf(options).performItemClick(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;

        File taken = new File(App.getTempDir(), "tempImage.jpg");
        // With the file deleted, the camera answers RESULT_OK and null data but there is no
        // picture to take over.
        taken.delete();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.image_takeover_failed_dialog_title), waitForToast());
        assertEquals(oldPhoto, server.user(name).get("photo").getAsString());

        try (FileOutputStream out = new FileOutputStream(taken)) {
            // A 1600 x 1200 picture is not square, so a square upload shows that it was cropped
            // and scaled.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        waitFor("new photo", () -> !oldPhoto.equals(server.user(name).get("photo").getAsString()));
        waitFor("photo stored", () -> server.user(name).get("photo").getAsString().equals(CorePrefsUtil.getLoggedInUser().getPhoto()));
        // made square and fitted into the desired 1000 x 1000, not the preview
        java.awt.image.BufferedImage sent = javax.imageio.ImageIO.read(new java.net.URL(CorePrefsUtil.getLoggedInUser().getPhoto()));
        assertEquals(750, sent.getWidth());
        assertEquals(750, sent.getHeight());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: bytes that are no picture don't decode
        try (FileOutputStream out = new FileOutputStream(taken)) {
            // Three bytes that are no image make decoding fail, which must end in the loading
            // error toast.
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor("error shown", () -> activity.getString(R.string.error_loading_photo).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** J13: Settings -> change password; a too-short or wrong entry changes nothing, then the new password logs in. */
    @Test
    public void changePassword() throws Exception {
        String name = newLoggedInUser("pwd").getUsername();
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        clickRow(settings, R.string.settings_password);
        Intent next = waitForNextActivity(settings);
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        ChangePasswordActivity activity = launch(ChangePasswordActivity.class, next);
        EditText oldPassword = (EditText) activity.findViewById(R.id.editOldPassword);
        EditText newPassword = (EditText) activity.findViewById(R.id.editPassword);

        oldPassword.setText(PASSWORD);
        newPassword.setText("abc");
        click(activity, R.id.btnSubmit);
        // The too-short check happens locally, so no request is needed for the error to appear.
        assertEquals(activity.getString(R.string.error_password_to_short), newPassword.getError().toString());

        oldPassword.setText("not-my-password");
        newPassword.setText("new-secret");
        // The old password is wrong, so the server refuses; the next assertion shows the stored
        // password is unchanged.
        click(activity, R.id.btnSubmit);
        assertEquals("Wrong password", waitForToast());
        assertEquals(PASSWORD, server.user(name).get("password").getAsString());

        oldPassword.setText(PASSWORD);
        // Clears the "Wrong password" toast so that only the success toast can match.
        ShadowToast.reset();
        click(activity, R.id.btnSubmit);
        assertEquals(activity.getString(R.string.password_changed), waitForToast());
        assertTrue(activity.isFinishing());
        // Clearing the backend state and logging in from scratch shows that the server accepts the
        // new password.
        BackendManager.clearForTest();
        BackendManager.doFirstLogin(name, "new-secret");
        assertTrue(BackendManager.hasLoggedIn());
    }

    /**
     * Polls until the latest dialog is showing and contains a view with this exact text, then
     * returns it. Only the latest dialog is checked, so an older dialog underneath never matches.
     */
    static Dialog waitForDialog(String text) throws Exception {
        waitFor("dialog " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the Settings row showing this text, scrolling the list to it. */
    static void clickRow(Activity activity, int text) {
        // RecyclerView binds views only for rows near the visible range, so each pass scrolls to
        // position i and forces a 480 x 800 measure and layout before searching. The loop stops at
        // the first match. If no row has the text, row stays null and the parent walk fails.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listSettings);
        View row = null;
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            row = withText(list, activity.getString(text));
        }
        // The match is a TextView inside the row; climbing to the list's direct child gives the
        // item view that receives the click.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first TextView in pre-order whose text equals `text` as
     * characters, or null when none matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
