/*
 * Robolectric tests of the actions that end or change a story: ending it with a last post,
 * rejecting, leaving, kicking a co-author, cancelling, forcing a random story on, making it
 * private and deleting it. Each test builds the story on the test server through BackendManager,
 * switching users with loginAs so posts land in turn order. It then opens StoryActivity, taps the
 * action, answers the question dialog with confirm and waits for a toast. Afterwards it checks the
 * server's state and the next activity. Most tests then repeat the same tap on the same view to
 * see the server's refusal. listView, itemAt and storyItem force the RecyclerViews to lay out so
 * that list items exist as views.
 */
package com.garvolin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.gui.activity.CongratulationActivity;
import com.garvolin.gui.activity.MyStoriesActivity;
import com.garvolin.gui.activity.YourMoveActivity;
import com.garvolin.gui.activity.story.StoryActivity;
import com.garvolin.utils.NavigationUtil;
import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoryLifecycleJobsTest extends JobTestBase {

    /**
     * J31: the creator of a story, at her turn after four posts, ends it with a last post (not without one), sees the
     * congratulation, shares it and posts it on Facebook.
     */
    @Test
    public void endStoryAndShareIt() throws Exception {
        // Posts alternate: ena's opening, ole, ena, ole. After those four posts the turn is back
        // with ena, the creator, which is the state in which "End story" is offered.
        String me = newName("ena"), co = newName("ole");
        createAccount(co);
        loginAs(me, true);
        Story story = BackendManager.createStoryV020(users(co), "Quiet lake", "The lake was still.",
                null, null, false, null, "DRAMA");
        loginAs(co, false);
        BackendManager.createPost("Birds came.", story.getId(), null, null, false);
        loginAs(me, false);
        BackendManager.createPost("Snow fell.", story.getId(), null, null, false);
        loginAs(co, false);
        BackendManager.createPost("The ice grew thick.", story.getId(), null, null, false);
        loginAs(me, false);
        StoryActivity activity = openFromYourMove("Quiet lake");
        // The "End story" control is a shown text view inside a post item of the list, not a fixed
        // button of the activity.
        View end = listView(activity, R.id.tvButton, "End story");
        end.performClick();
        // The first tap is made with an empty post field, so the story may not end without a last
        // post.
        toast("No edited text for this post");
        ((EditText) listView(activity, R.id.editPost)).setText("And then the ice broke.");
        // The same view is tapped again after the post text is set, and this time the question
        // dialog appears.
        end.performClick();
        confirm("End the story with this post?");

        Intent next = waitForNextActivity(activity);
        assertEquals(CongratulationActivity.class.getName(), next.getComponent().getClassName());
        // The server has already marked the story published by the time the congratulation screen
        // is requested.
        assertTrue(server.story(story.getId(), null).get("published").getAsBoolean());
        CongratulationActivity congrats = launch(CongratulationActivity.class, next);
        TextView message = (TextView) congrats.findViewById(R.id.tvCongratulationMsg);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("You won"));

        click(congrats, R.id.ivShare);
        Intent chooser = waitForNextActivity(congrats);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected link is built from the test server's base URL and the story id, and it must
        // match both the shared text and the Facebook content URL.
        String url = server.url() + "story/" + story.getId();
        assertEquals(me + " invites you to read this story: " + url, send.getStringExtra(Intent.EXTRA_TEXT));
        // The Facebook share is checked through ShareDialog.getLastShared, which is polled until
        // its content URL equals the story link.
        click(congrats, R.id.ivFacebook);
        waitFor("facebook share", () -> ShareDialog.getLastShared() != null
                && url.equals(String.valueOf(ShareDialog.getLastShared().getContentUrl())));
        click(congrats, R.id.tvContinue);
        // The tap's target is read with getNextStartedActivity directly, without waiting.
        assertEquals(BOOKSHELF,
                shadowOf(congrats).getNextStartedActivity().getComponent().getClassName());
    }

    /** J32: an invited co-author rejects the invitation and goes home; rejecting again shows the server's refusal. */
    @Test
    public void rejectInvitation() throws Exception {
        String a = newName("ari"), b = newName("bea");
        createAccount(b);
        loginAs(a, true);
        Story story = BackendManager.createStoryV020(users(b), "Red kite", "A kite rose.",
                null, null, false, null, "DRAMA");
        loginAs(b, false);
        StoryActivity activity = openStory(story.getId());
        // Bea is invited but has not written, which is the state in which "Reject" is offered.
        View reject = listView(activity, R.id.tvButton, "Reject");
        reject.performClick();
        confirm("Reject this invitation?");
        toast("Invitation rejected");
        assertEquals(BOOKSHELF, waitForNextActivity(activity).getComponent().getClassName());
        // After the rejection only the creator remains among the authors, so the list holds
        // exactly one.
        assertEquals(1, server.story(story.getId(), a).getAsJsonArray("authors").size());

        // The old activity and view still exist in the test, so the same view can be tapped again.
        // The server now refuses, because Bea is no longer invited.
        reject.performClick();
        confirm("Reject this invitation?");
        toast("You cannot reject this invitation");
    }

    /** J32: a co-author who has written leaves the story; leaving again shows the server's refusal. */
    @Test
    public void leaveStory() throws Exception {
        String a = newName("ali"), b = newName("ben");
        createAccount(b);
        loginAs(a, true);
        Story story = BackendManager.createStoryV020(users(b), "Old mill", "The wheel turned.",
                null, null, false, null, "DRAMA");
        loginAs(b, false);
        // Ben writes a post before opening the story, since leaving is offered to a co-author who
        // has already written.
        BackendManager.createPost("Flour everywhere.", story.getId(), null, null, false);
        StoryActivity activity = openStory(story.getId());
        View leave = listView(activity, R.id.tvButton, "Leave");
        leave.performClick();
        confirm("Leave this story?");
        toast("You left the story");
        assertEquals(BOOKSHELF, waitForNextActivity(activity).getComponent().getClassName());
        // The authors array is turned into a string and searched for Ben's name.
        assertFalse(server.story(story.getId(), a).getAsJsonArray("authors").toString().contains(b));

        leave.performClick();
        confirm("Leave this story?");
        toast("You cannot leave this story");
    }

    /** J33: the creator taps a co-author's post and kicks them out; kicking again shows the server's refusal. */
    @Test
    public void kickCoAuthor() throws Exception {
        String a = newName("abe"), b = newName("bo"), c = newName("cy");
        createAccount(b);
        createAccount(c);
        loginAs(a, true);
        Story story = BackendManager.createStoryV020(users(b, c), "Long road", "They walked.",
                null, null, false, null, "DRAMA");
        loginAs(b, false);
        BackendManager.createPost("And walked.", story.getId(), null, null, false);
        loginAs(a, false);
        StoryActivity activity = openStory(story.getId());
        // Tapping the author name on Bo's post opens a dialog list whose third entry, index 2, is
        // the kick action. The loop does it twice: the first pass kicks Bo, and the second meets
        // the server's refusal.
        View author = listView(activity, R.id.tvAuthorLeft, b);
        for (int i = 0; i < 2; i++) {
            author.performClick();
            idle();
            ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listElements);
            assertEquals("Kick out of story", items.getAdapter().getItem(2));
            items.performItemClick(null, 2, 2);
            idle();
            // On the second pass Bo is already out, and the server answers with the message meant
            // for a user who may not kick.
            toast(i == 0 ? b + " was kicked out of the story"
                    : "Only the creator can kick out one of the story's co-authors");
        }
        assertFalse(server.story(story.getId(), a).getAsJsonArray("authors").toString().contains(b));
    }

    /** J34: the creator of a random story nobody joined cancels it; cancelling again shows the server's answer. */
    @Test
    public void cancelRandomStory() throws Exception {
        // No co-authors are passed, so the story is a random one that nobody has joined yet.
        newLoggedInUser("cal");
        Story story = BackendManager.createStoryV020(null, "Lost key", "Nobody found it.",
                null, null, false, null, "DRAMA");
        StoryActivity activity = openStory(story.getId());
        TextView cancel = (TextView) activity.findViewById(R.id.tvSubmit);
        // With nobody joined, the submit control reads "Cancel story" and not "Continue".
        assertEquals("Cancel story", cancel.getText().toString());
        cancel.performClick();
        confirm("Cancel this story?");
        toast("Story cancelled");
        assertEquals(BOOKSHELF, waitForNextActivity(activity).getComponent().getClassName());
        // Once cancelled, the server no longer returns the story at all, so the second cancel gets
        // "No such story".
        assertNull(server.story(story.getId(), null));

        cancel.performClick();
        confirm("Cancel this story?");
        toast("No such story");
    }

    /** J34: the creator forces a random story with one joined author to continue; refused while it had left. */
    @Test
    public void forceRandomStoryToContinue() throws Exception {
        String a = newName("fay"), b = newName("gus");
        createAccount(b);
        loginAs(a, true);
        Story story = BackendManager.createStoryV020(null, "Night bus", "It came late.",
                null, null, false, null, "DRAMA");
        loginAs(b, false);
        BackendManager.joinRandomStory(story.getId());
        loginAs(a, false);
        StoryActivity activity = openStory(story.getId());
        TextView submit = (TextView) activity.findViewById(R.id.tvSubmit);
        // With one joined author, the submit control offers to continue.
        assertEquals("Continue", submit.getText().toString());

        // Gus leaves after the screen has loaded, so it still shows "Continue" while the server
        // has no joined author to go on with.
        loginAs(b, false);
        BackendManager.leaveStory(story.getId());
        loginAs(a, false);
        submit.performClick();
        confirm("Continue the story without the missing authors?");
        toast("The story cannot continue before an author joins");

        // Gus rejoins, so the second attempt succeeds. The story's type turns to RANDOM_CLOSED and
        // the screen hides the submit control.
        loginAs(b, false);
        BackendManager.joinRandomStory(story.getId());
        loginAs(a, false);
        submit.performClick();
        confirm("Continue the story without the missing authors?");
        waitFor("closed story", () -> "RANDOM_CLOSED".equals(
                server.story(story.getId(), null).get("type").getAsString())
                && submit.getVisibility() != View.VISIBLE);
    }

    /** J36: the creator of a published story makes it private and public again; refused once the story is gone. */
    @Test
    public void makePublishedStoryPrivateAndPublic() throws Exception {
        newLoggedInUser("ida");
        Story story = publishedStory("Paper boat");
        StoryActivity activity = openStory(story.getId());
        // The lock toggles privateStory on the server, and its activated state mirrors that value
        // on screen.
        View lock = activity.findViewById(R.id.ivLock);
        assertTrue(lock.isShown());
        lock.performClick();
        toast("The story is private now");
        assertTrue(server.story(story.getId(), null).get("privateStory").getAsBoolean() && lock.isActivated());
        lock.performClick();
        toast("The story is public now");
        assertFalse(server.story(story.getId(), null).get("privateStory").getAsBoolean() || lock.isActivated());

        // Cancelling removes even a published story, so the next lock tap reaches a story the
        // server no longer has.
        BackendManager.cancelStory(story.getId());
        lock.performClick();
        toast("No such story");
    }

    /** J37: a long press on a published story in My stories deletes it (not a running one); refused if gone. */
    @Test
    public void deletePublishedStory() throws Exception {
        newLoggedInUser("jo");
        Story gone = publishedStory("Glass bird");
        Story kept = publishedStory("Iron fish");
        BackendManager.createStorySingle("Open door", "It creaked.", null, null, false, null, "DRAMA");
        MyStoriesActivity activity = launch(MyStoriesActivity.class, new Intent());
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.gridStories);
        waitFor("my stories", () -> grid.getAdapter().getItemCount() > 6);

        // A long press on a running story must open no dialog, so the latest dialog must be the
        // very same object as before.
        Dialog before = ShadowDialog.getLatestDialog();
        storyItem(activity, "Open door").performLongClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // Glass bird is removed on the server but still listed on screen, so the delete is
        // refused.
        BackendManager.cancelStory(gone.getId());
        storyItem(activity, "Glass bird").performLongClick();
        confirm("Delete this story?");
        toast("No such story");

        storyItem(activity, "Iron fish").performLongClick();
        confirm("Delete this story?");
        toast("Story deleted");
        assertNull(server.story(kept.getId(), null));
        // Items without a title view give null here, and they are allowed.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TextView title = (TextView) itemAt(grid, i).findViewById(R.id.tvTitle);
            assertTrue(title == null || !"Iron fish".contentEquals(title.getText()));
        }
    }

    private static final String BOOKSHELF = "com.garvolin.gui.activity.bookshelf.BookshelfActivity";

    /**
     * Loads the story from the backend and opens it with the same intent NavigationUtil builds for
     * an existing story. It waits until the post list has at least one item.
     */
    static StoryActivity openStory(String id) throws Exception {
        Story story = BackendManager.loadStoryById(id);
        StoryActivity activity = launch(StoryActivity.class,
                NavigationUtil.prepareIntentForExistingStory(RuntimeEnvironment.getApplication(), story));
        waitFor("posts", () -> ((RecyclerView) activity.findViewById(R.id.gridPosts)).getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Opens the story as a user does: its row in Your move (NavigationUtil.toComposeStoryForExistingStory). */
    static StoryActivity openFromYourMove(String title) throws Exception {
        YourMoveActivity list = launch(YourMoveActivity.class, new Intent());
        waitFor("story " + title, () -> SocialJobsTest.texts(list).contains(title));
        SocialJobsTest.itemWithText(list, title).performClick();
        StoryActivity activity = launch(StoryActivity.class, waitForNextActivity(list));
        waitFor("posts", () -> ((RecyclerView) activity.findViewById(R.id.gridPosts)).getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the list scrolls to my post
        return activity;
    }

    /**
     * With no text given, it returns the first item holding a view with that id.
     */
    private static View listView(Activity activity, int id) throws Exception {
        return listView(activity, id, null);
    }

    /** A view in the story's list of posts (a shown text view containing the text, if given), scrolled into sight. */
    static View listView(Activity activity, int id, String text) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.gridPosts);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View found = itemAt(list, i).findViewById(id);
            // When text is given, the view must be shown, be a TextView and contain the text, not
            // equal it. Items are searched in adapter order.
            if (found != null && (text == null || found.isShown()
                    && ((TextView) found).getText().toString().contains(text))) {
                return found;
            }
        }
        // The message uses the resource's entry name, so a failure names the view that was sought.
        throw new AssertionError("no " + activity.getResources().getResourceEntryName(id) + " in the list");
    }

    /** The item view at a position of a list, scrolled into sight (an empty view if none). */
    static View itemAt(RecyclerView list, int position) {
        // Scrolling alone does not bind views in the test, so a fixed 480×800 measure and layout
        // is forced. After it, findViewHolderForAdapterPosition can return the holder for the
        // position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // The empty View has no id, so findViewById on it returns null, and callers treat that the
        // same as an item without the view.
        return holder == null ? new View(list.getContext()) : holder.itemView;
    }

    /** A solo story of the logged-in user, ended by its second post. */
    private static Story publishedStory(String title) {
        // Unlike publishedSolo, it returns the story from createStorySingle, not the result of the
        // final post.
        Story story = BackendManager.createStorySingle(title, "Once.", null, null, false, null, "DRAMA");
        BackendManager.createPost("The end.", story.getId(), null, null, true);
        return story;
    }

    private static View storyItem(Activity activity, String title) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.gridStories);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TextView found = (TextView) itemAt(grid, i).findViewById(R.id.tvTitle);
            if (found != null && title.contentEquals(found.getText())) {
                // The title's parent is returned because it is the view that takes the long click.
                return (View) found.getParent();
            }
        }
        throw new AssertionError("no story " + title);
    }

    static List<User> users(String... names) {
        List<User> list = new ArrayList<>();
        for (String name : names) {
            User user = new User();
            user.setUsername(name);
            list.add(user);
        }
        return list;
    }

    static void toast(String text) throws Exception {
        // Only the latest toast is compared, so an identical toast from an earlier step would
        // already satisfy the wait.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers yes to the question dialog showing the given text. */
    static void confirm(String question) {
        // Works on the most recent dialog: it checks that the message equals the question and taps
        // tvYes. It then idles so the answer's handler runs before the test goes on.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("question " + question, dialog);
        assertEquals(question, ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.tvYes).performClick();
        idle();
    }
}
