/*
 * Exercises sign-up and third-party log-in end to end against the test server. It covers sign-up
 * with username, e-mail, password and a camera photo, the live checks for taken names and e-mails,
 * sign-up through Facebook or Google followed by a chosen username, and log-in through Facebook or
 * Google. Tests fill the form and click through it, then wait for the next started activity, a
 * toast or a view state. They finish by checking the server's stored user and the locally saved
 * logged-in user. The sign-in providers are primed with tokens built from a prefix plus the
 * username, and createExternalAccount creates backend accounts with the same token strings, so a
 * later log-in matches them.
 */
package com.garvolin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.garvolin.App;
import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.Services;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.UserToCreate;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.LoginActivity;
import com.garvolin.gui.activity.SignupActivity;
import com.garvolin.gui.activity.SignupUsernameActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignupJobsTest extends JobTestBase {

    /** J4: photo from the camera, a password mistake, then the account is created and the user is home. */
    @Test
    public void signUpWithUsernameEmailPasswordAndPhoto() throws Exception {
        SignupActivity a = launch(SignupActivity.class, new Intent().putExtra(SignupActivity.EXTRA_COME_FROM_LOGIN, true));
        // Submitting with no photo chosen is refused first.
        click(a, R.id.btnSubmit);
        waitForToast("Please choose a profile photo.");
        Bitmap photo = pickPhoto(a);
        // The photo shown after picking is already square, though the camera picture was 1600 by
        // 1200.
        assertEquals(photo.getWidth(), photo.getHeight());

        String name = newName("sam");
        fill(a, name, "short", name + "@mail.test");
        click(a, R.id.btnSubmit);
        // A password under 6 characters only marks the field; clicking the mark shows the reason,
        // and nothing is started.
        click(a, R.id.ivWrongPassword);
        waitForToast("The password must have at least 6 characters");
        assertNull(shadowOf(a).getNextStartedActivity());

        fill(a, name, PASSWORD, name + "@mail.test");
        click(a, R.id.checkboxAcceptTerms);
        click(a, R.id.btnSubmit);
        assertEquals(BookshelfActivity.class.getName(), waitForNextActivity(a).getComponent().getClassName());
        JsonObject user = server.user(name);
        assertEquals(name + "@mail.test", user.get("email").getAsString());
        // The photo is uploaded with the account, and the stored URL points into the server's
        // photo storage, from which ImageIO fetches it back below.
        assertTrue(user.get("photo").getAsString().contains("/photos/"));
        // made square and fitted into 1000 x 1000
        java.awt.image.BufferedImage sent = javax.imageio.ImageIO.read(new java.net.URL(user.get("photo").getAsString()));
        assertEquals(750, sent.getWidth());
        assertEquals(750, sent.getHeight());
        assertEquals(name, CorePrefsUtil.getLoggedInUser().getUsername());
    }

    /** J4 rules: live availability checks, a taken e-mail blocks, the "Log in" link, username AND e-mail taken logs in. */
    @Test
    public void signUpWithTakenUsernameOrEmail() throws Exception {
        String taken = newName("tom");
        createAccount(taken);
        SignupActivity a = launch(SignupActivity.class, new Intent().putExtra(SignupActivity.EXTRA_COME_FROM_LOGIN, true));
        EditText username = (EditText) a.findViewById(R.id.signup_username);
        EditText email = (EditText) a.findViewById(R.id.signup_email);
        fill(a, taken, PASSWORD, taken + "@mail.test");
        // Focus moves username, e-mail, username, so each field loses focus once; the wait below
        // shows that both were checked against the server and marked taken.
        username.requestFocus();
        email.requestFocus();
        username.requestFocus();
        waitFor("both marked taken", () -> a.findViewById(R.id.ivWrongUsername).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.ivWrongEmail).getVisibility() == View.VISIBLE);
        click(a, R.id.ivWrongEmail);
        waitForToast("This email is already registered");

        pickPhoto(a);
        click(a, R.id.checkboxAcceptTerms);
        // A new username with the taken e-mail: the submit must be refused for the e-mail alone,
        // no user is created, and the username mark stays hidden.
        String name = newName("tim");
        username.setText(name);
        click(a, R.id.btnSubmit);
        waitFor("e-mail marked taken", () -> a.findViewById(R.id.ivWrongEmail).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ivWrongUsername).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(server.user(name));
        assertFalse(de.greenrobot.event.EventBus.getDefault().hasSubscriberForEvent(OnBackendErrorEvent.class)); // the sign-up let go
        // The Log in text carries a clickable span; its first span is invoked directly and must
        // start LoginActivity.
        TextView link = (TextView) a.findViewById(R.id.tvGoToLogin);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals(LoginActivity.class.getName(), waitForNextActivity(a).getComponent().getClassName());

        // The same activity is still in use: a username and an e-mail that are both taken act as a
        // log-in and lead to the bookshelf as that user.
        username.setText(taken);
        click(a, R.id.btnSubmit);
        assertEquals(BookshelfActivity.class.getName(), waitForNextActivity(a).getComponent().getClassName());
        assertEquals(taken, CorePrefsUtil.getLoggedInUser().getUsername());
    }

    /** J5 with Facebook: the chosen username is checked (a taken one is refused), then the account is created. */
    @Test
    public void signUpWithFacebookChoosingAUsername() throws Exception {
        String taken = newName("fay");
        createAccount(taken);
        String name = newName("fil");
        // Primes the Facebook login with token, id and e-mail for this name; the server must later
        // hold that token as facebookId.
        LoginManager.setAccount("fb-token-" + name, "fb-id-" + name, name + "@fb.test");
        SignupActivity a = launch(SignupActivity.class, new Intent().putExtra(SignupActivity.EXTRA_COME_FROM_LOGIN, true));
        clickText(a, "Facebook");
        Intent next = waitForNextActivity(a);
        assertEquals(SignupUsernameActivity.class.getName(), next.getComponent().getClassName());
        SignupUsernameActivity u = launch(SignupUsernameActivity.class, next);

        ((EditText) u.findViewById(R.id.editUsername)).setText(taken);
        click(u, R.id.checkboxAcceptTerms);
        click(u, R.id.btnSubmit);
        waitForToast("This username is already taken");
        assertEquals(View.VISIBLE, u.findViewById(R.id.ivWrongUsername).getVisibility());

        ((EditText) u.findViewById(R.id.editUsername)).setText(name);
        click(u, R.id.btnSubmit);
        assertEquals(BookshelfActivity.class.getName(), waitForNextActivity(u).getComponent().getClassName());
        JsonObject user = server.user(name);
        assertEquals("fb-token-" + name, user.get("facebookId").getAsString());
        assertEquals(name + "@fb.test", user.get("email").getAsString());
        assertEquals(name, CorePrefsUtil.getLoggedInUser().getUsername());
    }

    /** J5 with Google: a cancelled sign-in is reported; a successful one leads to the username and the account. */
    @Test
    public void signUpWithGoogleChoosingAUsername() throws Exception {
        String name = newName("gus");
        // The token and e-mail given here are what the server must later show as googleId and
        // email.
        GoogleSignInApi.setAccount("google-token-" + name, name + "@gmail.test");
        SignupActivity a = launch(SignupActivity.class, new Intent().putExtra(SignupActivity.EXTRA_COME_FROM_LOGIN, true));
        clickText(a, "Google");
        Intent signIn = startedForResult(a);
        // A cancelled result with no data must be reported by a toast.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        waitForToast("Google sign-in failed.");

        clickText(a, "Google");
        signIn = startedForResult(a);
        // For success the request intent itself is handed back as the result data.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, signIn);
        Intent next = waitForNextActivity(a);
        // This extra tells the username screen that the account came from Google.
        assertTrue(next.getBooleanExtra(SignupUsernameActivity.EXTRA_IS_GOOGLE_SIGN_IN, false));
        SignupUsernameActivity u = launch(SignupUsernameActivity.class, next);
        ((EditText) u.findViewById(R.id.editUsername)).setText(name);
        click(u, R.id.checkboxAcceptTerms);
        click(u, R.id.btnSubmit);
        assertEquals(BookshelfActivity.class.getName(), waitForNextActivity(u).getComponent().getClassName());
        JsonObject user = server.user(name);
        assertEquals("google-token-" + name, user.get("googleId").getAsString());
        assertEquals(name + "@gmail.test", user.get("email").getAsString());
    }

    /** J7: an unknown Facebook user gets the server's message and is signed out of Facebook; a known one goes home. */
    @Test
    public void logInWithFacebook() throws Exception {
        // newName makes the token unique, so no earlier account can match it and the server
        // refuses the log-in.
        LoginManager.setAccount("fb-token-unknown" + newName(""), "fb-id", "x@fb.test");
        LoginActivity a = launch(LoginActivity.class, new Intent());
        click(a, R.id.facebookButton);
        waitForToast("No account for this Facebook user");
        assertNull(AccessToken.getCurrentAccessToken());

        String name = newName("fred");
        // createExternalAccount registers the fb-token plus name token that setAccount then
        // supplies, so this log-in finds the account.
        createExternalAccount(name, true);
        LoginManager.setAccount("fb-token-" + name, "fb-id-" + name, name + "@fb.test");
        click(a, R.id.facebookButton);
        assertEquals(BookshelfActivity.class.getName(), waitForNextActivity(a).getComponent().getClassName());
        assertEquals(name, CorePrefsUtil.getLoggedInUser().getUsername());
    }

    /** J8: the Google sign-in result goes to the backend; cancelled or unknown accounts get a message. */
    @Test
    public void logInWithGoogle() throws Exception {
        GoogleSignInApi.setAccount("google-token-unknown" + newName(""), "x@gmail.test");
        LoginActivity a = launch(LoginActivity.class, new Intent());
        clickText(a, "Google");
        Intent signIn = startedForResult(a);
        shadowOf(a).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        waitForToast("Google sign-in failed.");
        clickText(a, "Google");
        signIn = startedForResult(a);
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitForToast("No account for this Google user");
        clickText(a, "Google"); // signed out again: the next try asks for an account
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
        // Also removes the same intent from the plain started list, as startedForResult does.
        shadowOf(a).getNextStartedActivity();

        String name = newName("gina");
        createExternalAccount(name, false);
        GoogleSignInApi.setAccount("google-token-" + name, name + "@gmail.test");
        a = launch(LoginActivity.class, new Intent());
        clickText(a, "Google");
        signIn = startedForResult(a);
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, signIn);
        assertEquals(BookshelfActivity.class.getName(), waitForNextActivity(a).getComponent().getClassName());
        assertEquals(name, CorePrefsUtil.getLoggedInUser().getUsername());
    }

    /** Takes a photo as the camera app would: the picker's camera item, then the picture file and RESULT_OK. */
    private static Bitmap pickPhoto(SignupActivity a) throws Exception {
        // Opening the photo control shows a picker dialog; item 0 of its list is the camera choice
        // that the rest of this method serves.
        click(a, R.id.signup_photoUpload);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.listElements)).performItemClick(null, 0, 0);
        idle();
        // Taken off both shadow lists, so later waits for the next activity don't see the camera
        // intent.
        Intent camera = startedForResult(a);
        // A solid 1600 by 1200 picture is written as JPEG at quality 90 into the app's temp
        // directory before RESULT_OK is delivered, so the file exists when the activity handles
        // the result.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(App.getTempDir() + "/tempImage.jpg")) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView view = (ImageView) a.findViewById(R.id.signup_photoUpload);
        // The image appears asynchronously; once the view holds a BitmapDrawable, its bitmap is
        // returned.
        waitFor("the photo shown", () -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** An activity started for a result, taken off both lists the shadow keeps. */
    private static Intent startedForResult(Activity a) {
        // The shadow records a for-result start on two lists; taking it off both keeps a later
        // getNextStartedActivity or waitForNextActivity from returning this intent instead of the
        // activity after it. If nothing was started for a result, .intent throws
        // NullPointerException.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        return intent;
    }

    private static void waitForToast(String text) throws Exception {
        // Polls until the latest toast's text equals the given text exactly; an earlier toast with
        // that text no longer counts once a newer one has shown.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sets all three fields at once; tests pass "short" or PASSWORD to choose whether the password
     * check fails.
     */
    private static void fill(Activity a, String username, String password, String email) {
        ((EditText) a.findViewById(R.id.signup_username)).setText(username);
        ((EditText) a.findViewById(R.id.signup_password)).setText(password);
        ((EditText) a.findViewById(R.id.signup_email)).setText(email);
    }

    private static void clickText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text containing the string, ignoring case, and the first
        // match is clicked; with no match get(0) throws.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** A Facebook / Google account at the backend, created as SignupUsernameActivity sends it. */
    private static void createExternalAccount(String username, boolean facebook) throws Exception {
        UserToCreate user = new UserToCreate();
        user.setUsername(username);
        user.setStoryLocale("en");
        if (facebook) {
            // These token strings match the ones the tests pass to LoginManager.setAccount and
            // GoogleSignInApi.setAccount, which lets those log-ins find this account.
            user.setFacebookAccessToken("fb-token-" + username);
            // The create call runs synchronously, and the test fails here if the server refuses
            // it.
            assertTrue(Services.getRestService().fbCreateAccount(user).execute().isSuccessful());
        } else {
            user.setGoogleAccessToken("google-token-" + username);
            assertTrue(Services.getRestService().googleCreateAccount(user).execute().isSuccessful());
        }
    }
}
