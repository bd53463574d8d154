/*
 * Gives Robolectric tests one local backend stub and helpers to sign up and log in through the
 * app's own RestService and BackendManager, launch screens, click views and poll the main looper
 * until background work shows a result; after each test, static state is wiped by reflection and
 * SDK sign-outs.
 */
package com.garvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.Services;
import com.garvolin.core.model.User;
import com.garvolin.core.model.UserToCreate;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.stubs.BackendServer;
import com.garvolin.utils.PrefsUtil;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement in stubs/ (one server per JVM), each test
 * starting as a freshly started process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected static final String PASSWORD = "secret12";
    protected static BackendServer server;
    private static int counter;

    @BeforeClass
    public static void startServer() {
        // The static server survives across test classes, so only the first class starts it and
        // publishes its url as a system property.
        if (server == null) {
            server = BackendServer.start();
            System.setProperty("garvolin.backendUrl", server.url());
        }
    }

    /** What a new process would not have kept: the singletons App.onCreate installs, other static caches. */
    @After
    public void resetProcess() throws Exception {
        // first let the screens' background work end: a late post would make a new default bus
        CountDownLatch queued = new CountDownLatch(1);
        // The runnable runs only after every task queued earlier on AsyncTask's serial executor; a
        // timeout just moves on, as the await result is ignored.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        queued.await(15, TimeUnit.SECONDS);
        // Then results those tasks posted to the main looper are handled before the bus is
        // dropped.
        Thread.sleep(200);
        idle();
        // With the field null, the next EventBus.getDefault() builds a new bus, so this test's
        // subscribers get no later events.
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(PrefsUtil.class, "hasShownWelcome", false);
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        BackendManager.clearForTest();
        InventoryManager.clearForTest();
        Services.removeServices();
        LoginManager.getInstance().logOut();
        Auth.GoogleSignInApi.signOut(null);
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Works on private statics too; a wrong field name throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static String newName(String prefix) {
        // Example: the third call with nanoTime ending in 04821 gives prefix + "34821"; the
        // counter alone keeps names of one run apart.
        return prefix + (++counter) + Long.toString(System.nanoTime() % 10000);
    }

    /** Creates an account at the backend through the app's RestService, as the sign-up form sends it. */
    protected static void createAccount(String username) throws Exception {
        UserToCreate newUser = new UserToCreate();
        newUser.setUsername(username);
        newUser.setPassword(PASSWORD);
        newUser.setEmail(username + "@mail.test");
        newUser.setStoryLocale("en");
        RequestBody file = RequestBody.create(MediaType.parse("image/*"), new byte[]{1, 2, 3});
        RequestBody json = RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(newUser));
        // The call runs on the test thread; any non-success HTTP status fails the test.
        if (!Services.getRestService().createAccount(file, json).execute().isSuccessful()) {
            fail("account not created: " + username);
        }
    }

    /** Logs in as the login screen does (BackendManager.doFirstLogin); a new account unless it exists. */
    protected static User loginAs(String username, boolean create) throws Exception {
        // Resetting the backend manager and the stored user and token first makes the later
        // assertion prove that doFirstLogin itself stored a user.
        BackendManager.clearForTest();
        BackendManager.initialize(RuntimeEnvironment.getApplication());
        CorePrefsUtil.removeLoggedInUser();
        if (create) {
            createAccount(username);
        }
        BackendManager.doFirstLogin(username, PASSWORD);
        assertNotNull("login of " + username, CorePrefsUtil.getLoggedInUser());
        return CorePrefsUtil.getLoggedInUser();
    }

    protected static User newLoggedInUser(String prefix) throws Exception {
        return loginAs(newName(prefix), true);
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // what those callbacks posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s, idling the looper before each check; null or false
        // keeps waiting, and an exception from the condition ends the wait.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static Intent waitForNextActivity(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("next activity from " + activity.getClass().getSimpleName(), () -> {
            // getNextStartedActivity removes the intent it returns, so the array keeps it for the
            // caller.
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    protected static String waitForToast() throws Exception {
        // A toast shown earlier in the same test also satisfies this, since only the latest text
        // is read.
        waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view fails with its resource entry name; idle then handles what the click
        // listener posted.
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }
}
