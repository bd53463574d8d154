/*
 * Exercises the story chat panel of StoryActivity under Robolectric: each test creates stories and
 * messages directly through BackendManager, switching the logged-in user with loginAs, then opens
 * the story screen, taps the chat icon and reads the chat RecyclerView. A story with co-authors
 * shows a chat titled "Chat" with a mute toggle for pushes, while a solo story shows "Story notes"
 * and hides that toggle. Asynchronous loads are waited out either with waitFor or with
 * backgroundDone. The shown helper turns the list's adapter positions into message texts, so every
 * assertion compares plain strings in list order.
 */
package com.garvolin.jobs;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.Story;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.story.StoryActivity;
import com.garvolin.utils.NavigationUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.garvolin.jobs.StoryLifecycleJobsTest.itemAt;
import static com.garvolin.jobs.StoryLifecycleJobsTest.openStory;
import static com.garvolin.jobs.StoryLifecycleJobsTest.toast;
import static com.garvolin.jobs.StoryLifecycleJobsTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends JobTestBase {

    /**
     * J35: a co-author opens the story chat (the last 20 messages), pulls older ones, sends one, gets a newer one
     * on the 30 s refresh, and mutes and unmutes chat pushes.
     */
    @Test
    public void storyChat() throws Exception {
        // The co-author only needs an account; the other user is created and logged in next, so
        // that it can name the co-author when creating the story.
        String a = newName("kim"), b = newName("lou");
        createAccount(b);
        loginAs(a, true);
        Story story = BackendManager.createStoryV020(users(b), "Harbour", "Ships came in.",
                null, null, false, null, "DRAMA");
        loginAs(b, false);
        // Twenty-one messages is one more than the first load shows. The panel opens with m2 to
        // m21, and the pull below must bring in exactly m1.
        for (int i = 1; i <= 21; i++) {
            BackendManager.sendChatMessage("m" + i, story.getId(), null);
        }
        // Back to the story's creator, who opens the chat and reads what the co-author sent.
        loginAs(a, false);
        StoryActivity activity = openStory(story.getId());
        activity.findViewById(R.id.ivChat).performClick();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.gridChat);
        waitFor("last messages", () -> shown(grid).size() == 20);
        assertEquals("m2", shown(grid).get(0));
        assertEquals("Chat", ((TextView) activity.findViewById(R.id.tvChatPanelTitle)).getText().toString());

        itemAt(grid, 0);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_MOVE whose two batched samples drag the finger from y=100 to y=200
        // within 20 ms. This downward drag on the top of the list is the pull that asks for older
        // messages.
        MotionEvent pull = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0);
        pull.addBatch(t + 10, 10, 150, 1, 1, 0);
        pull.addBatch(t + 20, 10, 200, 1, 1, 0);
        grid.dispatchTouchEvent(pull);
        waitFor("older messages", () -> shown(grid).size() == 21);
        assertEquals("m1", shown(grid).get(0));

        ((EditText) activity.findViewById(R.id.editChatMessage)).setText("Hello " + b);
        activity.findViewById(R.id.btnSend).performClick();
        waitFor("sent message", () -> shown(grid).contains("Hello " + b));
        // The server must still return the story when it is looked up with the co-author's name
        // after the send.
        assertTrue(server.story(story.getId(), b) != null);

        loginAs(b, false);
        BackendManager.sendChatMessage("Hi " + a, story.getId(), null);
        loginAs(a, false);
        // Advancing the main looper's clock by 30 s runs the scheduled chat refresh without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("newer message", () -> shown(grid).contains("Hi " + a));

        // The same icon toggles the mute; each click shows its toast and flips the stored
        // preference, checked after each click.
        activity.findViewById(R.id.ivEnablePushNotifications).performClick();
        toast("Chat notifications muted");
        assertTrue(CorePrefsUtil.areChatPushNotificationsMute());
        activity.findViewById(R.id.ivEnablePushNotifications).performClick();
        toast("Chat notifications on");
        assertFalse(CorePrefsUtil.areChatPushNotificationsMute());
    }

    /** J35: in a solo story the chat is the author's notes; an empty note is not sent, nor one for a deleted story. */
    @Test
    public void soloNotes() throws Exception {
        newLoggedInUser("max");
        Story story = BackendManager.createStorySingle("Diary", "Monday.", null, null, false, null, "DRAMA");
        StoryActivity activity = openStory(story.getId());
        activity.findViewById(R.id.ivChat).performClick();
        idle();
        assertEquals("Story notes", ((TextView) activity.findViewById(R.id.tvChatPanelTitle)).getText().toString());
        // Notes have no push toggle, so the icon is GONE rather than only disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.ivEnablePushNotifications).getVisibility());
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.gridChat);

        // A send with an empty field must not add a row; the exact one-item list checked after the
        // next send proves this.
        activity.findViewById(R.id.btnSend).performClick();
        ((EditText) activity.findViewById(R.id.editChatMessage)).setText("Call the plumber");
        activity.findViewById(R.id.btnSend).performClick();
        waitFor("note", () -> shown(grid).contains("Call the plumber"));
        assertEquals(List.of("Call the plumber"), shown(grid));

        // With the story cancelled at the server, the next send fails with the server's "No such
        // story" toast and leaves the shown notes unchanged.
        BackendManager.cancelStory(story.getId());
        ((EditText) activity.findViewById(R.id.editChatMessage)).setText("Buy milk");
        activity.findViewById(R.id.btnSend).performClick();
        toast("No such story");
        assertEquals(List.of("Call the plumber"), shown(grid));
    }

    /** J35: the open notes of a solo story are still shown when the screen is recreated (e.g. rotated). */
    @Test
    public void soloNotesAfterRecreation() throws Exception {
        newLoggedInUser("ida");
        Story story = BackendManager.createStorySingle("Log", "Tuesday.", null, null, false, null, "DRAMA");
        BackendManager.sendChatMessage("Water the plants", story.getId(), null);
        // Built through an ActivityController rather than launch, so that the same screen can be
        // recreated below.
        ActivityController<StoryActivity> screen = Robolectric.buildActivity(StoryActivity.class, NavigationUtil
                .prepareIntentForExistingStory(RuntimeEnvironment.getApplication(), BackendManager.loadStoryById(story.getId()))).setup();
        screen.get().findViewById(R.id.ivChat).performClick();
        waitFor("note", () -> shown((RecyclerView) screen.get().findViewById(R.id.gridChat)).contains("Water the plants"));
        // recreate replaces the activity instance, so the lambdas look the grid up again through
        // screen.get() instead of holding the old view.
        screen.recreate();
        waitFor("note again", () -> shown((RecyclerView) screen.get().findViewById(R.id.gridChat)).contains("Water the plants"));
    }

    /** J35: notes closed while they load are not fetched again every 30 s. */
    @Test
    public void hiddenNotesStopRefreshing() throws Exception {
        newLoggedInUser("ida");
        Story story = BackendManager.createStorySingle("Garden", "Spring.", null, null, false, null, "DRAMA");
        StoryActivity activity = openStory(story.getId());
        activity.findViewById(R.id.ivChat).performClick();
        // Tapping the background closes the panel right after it opened, while its first load is
        // still running.
        activity.findViewById(R.id.viewBackground).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first load finishes here, after the panel was hidden.
        backgroundDone();
        // This message is added only now, so it would show up only through a later refresh.
        BackendManager.sendChatMessage("Water the roses", story.getId(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        backgroundDone();
        // Zero items means neither the late first load nor a 30 s refresh filled the hidden panel.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.gridChat)).getAdapter().getItemCount());
    }

    /** Lets the tasks already started end and hand on their results. */
    private static void backgroundDone() throws Exception {
        // A marker task on the serial executor runs only after every task queued before it has
        // ended, since that executor runs tasks one at a time in order.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The wait is capped at 15 s, and its boolean result is ignored, so a timeout simply lets
        // the test go on to its assertions.
        done.await(15, TimeUnit.SECONDS);
        // Idling the main looper delivers the results the finished tasks posted to it.
        idle();
    }

    /** The message texts the chat list shows, oldest first. */
    private static List<String> shown(RecyclerView grid) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // itemAt gives the row view for an adapter position; rows without a tvMessage view are
            // skipped, so the returned list counts messages only.
            TextView message = (TextView) itemAt(grid, i).findViewById(R.id.tvMessage);
            if (message != null) {
                texts.add(message.getText().toString());
            }
        }
        return texts;
    }
}
