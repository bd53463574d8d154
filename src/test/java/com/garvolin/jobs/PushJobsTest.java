/*
 * Tests push handling from end to end without a real GCM connection. `deliver` plays GCM and the
 * system: it hands a built message intent to GcmBroadcastReceiver, takes the job the receiver
 * scheduled, and runs GcmJobService.onStartJob with parameters rebuilt for that job. Meanwhile the
 * test is registered on the default EventBus, so `onEvent` records each
 * OnPushNotificationReceivedEvent type in `received`. The tests then inspect the posted
 * notification, its tap intent, the pending jobs, or the call result when the backend URL points
 * to an unreachable address.
 */
package com.garvolin.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.garvolin.JobTestBase;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.Services;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.gcm.PushNotificationsHelper;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gcm.GcmBroadcastReceiver;
import com.garvolin.gcm.GcmJobService;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.activity.GcmActivity;
import com.garvolin.gui.activity.LoginActivity;
import com.garvolin.gui.activity.story.StoryActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends JobTestBase {

    /**
     * JUnit makes a new instance for each test, so the list starts empty in every test.
     */
    private final List<Integer> received = new ArrayList<>();

    /**
     * Found by name: greenrobot EventBus calls public onEvent methods of registered subscribers.
     * It is only registered during `deliver`.
     */
    public void onEvent(OnPushNotificationReceivedEvent event) {
        received.add(event.type);
    }

    /** Push: registration id sent at login; a "your move" push shows a story notification whose tap opens the story. */
    @Test
    public void yourMovePushOpensTheStory() throws Exception {
        // The registration token arrives asynchronously; logging in before it exists would send
        // nothing to compare.
        waitFor("GCM registration", () -> !PushNotificationsHelper.getRegistrationToken().isEmpty());
        User me = newLoggedInUser("pia");
        assertEquals(PushNotificationsHelper.getRegistrationToken(),
                server.user(me.getUsername()).get("pushNotificationToken").getAsString());
        Story story = BackendManager.createStorySingle("Night train", "It left at midnight.", null, null, false, null, "DRAMA");

        Notification notification = deliver(push("5", story.getId(), null));
        assertEquals("com.garvolin.CHANNEL_STORY", notification.getChannelId());
        assertEquals("Your move", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The event is posted when the job runs, so after one delivery the list holds exactly the
        // one type.
        assertEquals(List.of(5), received);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GcmActivity.class.getName(), tap.getComponent().getClassName());
        // GcmActivity only forwards: the activity it starts next is the story screen, carrying the
        // story as a parcelable extra.
        Intent next = waitForNextActivity(launch(GcmActivity.class, tap));
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(story.getId(), ((Story) next.getParcelableExtra("EXTRA_STORY")).getId());
    }

    /** Chat pushes show nothing for the story being read or while chat is muted; logged out, a push leads to login. */
    @Test
    public void chatPushRulesAndLoggedOutTarget() throws Exception {
        newLoggedInUser("quin");
        NotificationChannelsHelper.setActiveStoryId("s-open");
        // A chat push (type 29) for the story marked active should post nothing.
        deliver(push("29", "s-open", timeUuid()));
        // After this switch, even a chat push for another story posts nothing. Both pushes still
        // raise events, giving [29, 29].
        CorePrefsUtil.switchChatPushNotificationsState(true);
        deliver(push("29", "s-other", timeUuid()));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(List.of(29, 29), received);

        CorePrefsUtil.switchChatPushNotificationsState(false);
        // With no stored user, the same kind of push gets a tap intent that leads to the login
        // screen.
        CorePrefsUtil.removeLoggedInUser();
        Notification notification = deliver(push("5", "s-other", null));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A push that comes after the process restarted, while an earlier one still waits for its job, gets a job of its own. */
    @Test
    public void pushAfterARestartKeepsTheWaitingOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String storyId : new String[]{"s-first", "s-second"}) {
            // Resetting the counter before each message makes both receives start from the same
            // value, as two fresh processes would. JobScheduler replaces a pending job with the
            // same id, so a count of 2 means the second push did not take over the first one's
            // job.
            ReflectionHelpers.setStaticField(GcmBroadcastReceiver.class, "mJobId", 0); // a new process counts from 0
            new GcmBroadcastReceiver().onReceive(app, push("5", storyId, null));
        }
        assertEquals(2, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }

    /** Offline, sending the registration id reports a failure (as a connection error) instead of throwing. */
    @Test
    public void registrationIdUpdateOfflineFails() throws Exception {
        newLoggedInUser("oli");
        // Port 1 on the local host is expected to refuse the connection. The finally block
        // restores the real server so later tests are unaffected.
        useBackend("http://127.0.0.1:1/");
        try {
            assertFalse(BackendManager.callUpdateToken(false, "offline-token"));
        } finally {
            useBackend(server.url());
        }
    }

    private static void useBackend(String url) {
        System.setProperty("garvolin.backendUrl", url);
        // Clears the static Retrofit instance, the base URL and the service cache so nothing built
        // for the previous URL is reused.
        ReflectionHelpers.setStaticField(Services.class, "retrofit", null);
        ReflectionHelpers.setStaticField(Services.class, "baseUrl", null);
        Services.removeServices();
    }

    private static Intent push(String type, String storyId, String timestamp) {
        // Mimics a GCM message: the action the receiver listens for, with the extras it reads. The
        // alert text is always "Your move".
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("type", type);
        intent.putExtra("storyId", storyId);
        intent.putExtra("alert", "Your move");
        intent.putExtra("timestamp", timestamp);
        return intent;
    }

    private static String timeUuid() {
        // Builds a version-1 (time-based) UUID. The low 32 bits of the current millis fill the top
        // of the high word, 0x1000 sets the version nibble to 1, and the low word's leading bits
        // 10 mark the RFC 4122 variant.
        return new UUID((System.currentTimeMillis() & 0xffffffffL) << 32 | 0x1000, 0x8000000000000000L).toString();
    }

    /** As GCM and the system do: the receiver gets the message, the job scheduler runs the job it scheduled. */
    private Notification deliver(Intent message) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registered only around the delivery, so events from other code in the test are not
        // counted.
        EventBus.getDefault().register(this);
        new GcmBroadcastReceiver().onReceive(app, message);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // The newest pending job belongs to this message; cancelling it keeps it from being
        // counted as pending later.
        JobInfo job = jobs.get(jobs.size() - 1);
        scheduler.cancel(job.getId());
        // JobParameters has no public constructor, so reflection fills in the job's id and extras
        // and leaves the other arguments null, zero or false.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ReflectionHelpers.ClassParameter.from(android.os.IBinder.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, job.getId()),
                ReflectionHelpers.ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
                ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null),
                ReflectionHelpers.ClassParameter.from(android.content.ClipData.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(android.net.Uri[].class, null),
                ReflectionHelpers.ClassParameter.from(String[].class, null),
                ReflectionHelpers.ClassParameter.from(android.net.Network.class, null));
        // True from onStartJob means the service took the job on.
        assertTrue(Robolectric.setupService(GcmJobService.class).onStartJob(params));
        EventBus.getDefault().unregister(this);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Returns the most recently posted notification, or null when the push was suppressed.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
