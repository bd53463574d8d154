package com.garvolin.jobs;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.ShopActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;
import com.garvolin.gui.activity.story.StoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import static com.garvolin.jobs.DiscoverJobsTest.confirmed;
import static com.garvolin.jobs.DiscoverJobsTest.home;
import static com.garvolin.jobs.DiscoverJobsTest.publish;
import static com.garvolin.jobs.DiscoverJobsTest.reader;
import static com.garvolin.jobs.DiscoverJobsTest.row;
import static com.garvolin.jobs.DiscoverJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 open a story, J18 unlock it, J19 read it, J20 upvote, J21 share, J22 report abuse. */
public class ReadJobsTest extends JobTestBase {

    /**
     * Every story is published and every home screen opened in this one locale, so the published
     * stories appear on that home.
     */
    private static final String LOCALE = "tr";

    /**
     * Waits until the home grid lists the title, because the list fills only after the stories
     * load.
     */
    private static RecyclerView list(BookshelfActivity home, String title) throws Exception {
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.gridBookshelf);
        waitFor("home lists " + title, () -> titles(rv).contains(title));
        return rv;
    }

    /** Taps the story on the home screen and opens the story screen the app starts. */
    private static StoryActivity open(String title) throws Exception {
        BookshelfActivity home = home(LOCALE);
        row(list(home, title), title).findViewById(R.id.root).performClick();
        // The story screen starts only after the app has asked the server (a private story starts
        // nothing), so the intent is awaited, not read at once.
        Intent next = waitForNextActivity(home);
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is only recorded, so the test launches the story screen with it
        // itself.
        StoryActivity story = launch(StoryActivity.class, next);
        RecyclerView posts = (RecyclerView) story.findViewById(R.id.gridPosts);
        // Waits for the posts, so later lookups in the list have rows to search.
        waitFor("posts", () -> posts.getAdapter().getItemCount() > 0);
        return story;
    }

    /** The first view with this id in the posts list, scrolled into view. */
    private static View inPosts(StoryActivity story, int id) {
        RecyclerView rv = (RecyclerView) story.findViewById(R.id.gridPosts);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A RecyclerView has a holder only for laid-out positions, so each row is scrolled to
            // and laid out before it is looked up.
            rv.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.findViewById(id) != null) {
                return h.itemView.findViewById(id);
            }
        }
        // Names the missing view by its resource entry, which is easier to read than the numeric
        // id.
        throw new AssertionError("no " + story.getResources().getResourceEntryName(id));
    }

    private static String text(StoryActivity story, int id) {
        return ((TextView) story.findViewById(id)).getText().toString();
    }

    private static void toast(String text) throws Exception {
        // Only the latest toast is compared. A toast with the same text from earlier in a test
        // would match too, hence the resets before repeated texts.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new reader who opened the story and unlocked it. */
    private static StoryActivity unlocked(String title) throws Exception {
        reader();
        StoryActivity story = open(title);
        inPosts(story, R.id.tvUnlockPrice).performClick();
        // A story of up to 4 posts is read whole on unlocking and has no Next, only the upvote, so
        // either view counts as unlocked.
        waitFor("unlocked", () -> story.findViewById(R.id.tvNext).isShown() || story.findViewById(R.id.tvUpvotes).isShown());
        return story;
    }

    private static String shared(StoryActivity story) throws Exception {
        click(story, R.id.tvShare);
        // Sharing starts a chooser, and the share intent with the text sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = waitForNextActivity(story);
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void yes() {
        // Confirms the latest dialog, which is the one the preceding tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        idle();
    }

    /** J17: a tap on a home story loads it and opens the story screen in its state: locked for a reader, with the unlock offer. */
    @Test
    public void openAStoryFromHome() throws Exception {
        String title = newName("Harbour");
        Story s = publish(LOCALE, "ADVENTURE", 5, title).get(0);
        reader();
        StoryActivity story = open(title);
        assertEquals(StoryActivity.STORY_STATE_LOCKED, story.getIntent().getIntExtra(StoryActivity.EXTRA_STORY_STATE, 0));
        assertEquals(s.getId(), ((Story) story.getIntent().getParcelableExtra(StoryActivity.EXTRA_STORY)).getId());
        assertEquals(title, ((TextView) inPosts(story, R.id.tvTitle)).getText().toString());
        assertEquals("Unlock for 5 #ASD#", ((TextView) inPosts(story, R.id.tvUnlockPrice)).getText().toString());
        assertEquals(View.VISIBLE, story.findViewById(R.id.tvStoryPostCount).getVisibility());
        // The task that loaded the story must stop listening for backend errors once it is done.
        waitFor("no task listening for errors", () -> !EventBus.getDefault().hasSubscriberForEvent(OnBackendErrorEvent.class));
    }

    /** J17 error: a story made private after the home was loaded isn't opened; the server's reason is shown. */
    @Test
    public void openingAStoryMadePrivateMeanwhileShowsAnError() throws Exception {
        String title = newName("Secret");
        Story s = publish(LOCALE, "MYSTERY", 2, title).get(0);
        String creator = s.getCreator();
        User me = reader();
        BookshelfActivity home = home(LOCALE);
        // The home is loaded while the story is still public, so its row is still there to tap.
        RecyclerView rv = list(home, title);
        // The flag can only be changed as the creator. The reader logs back in before tapping.
        loginAs(creator, false);
        assertTrue(BackendManager.changePrivateStoryFlag(s.getId(), true));
        loginAs(me.getUsername(), false);

        row(rv, title).findViewById(R.id.root).performClick();
        assertEquals("This story is private", waitForToast()); // the server's message
        // Nothing may be started after the refusal.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** J18: the locked post's price unlocks the story for 5 coins, also the last 5; the reader then reads from post 4. */
    @Test
    public void unlockAStoryWithCoins() throws Exception {
        String title = newName("Lantern");
        Story s = publish(LOCALE, "FANTASY", 6, title).get(0);
        User me = reader();
        BackendManager.buyBooster(Boosters.BOOM, 1);
        // Boom 10 + Extender 5 = 15, leaving exactly the price of 5.
        BackendManager.buyBooster(Boosters.EXTENDER, 1); // 15 of the 20 coins spent
        // Logs in again so the app's stored user holds the 5 coins left, not the 20 it had before.
        confirmed(loginAs(me.getUsername(), false));
        StoryActivity story = open(title);
        View price = inPosts(story, R.id.tvUnlockPrice);
        assertTrue(price.isShown());
        price.performClick();

        waitFor("unlocked", () -> story.findViewById(R.id.tvNext).isShown());
        assertTrue(server.story(s.getId(), me.getUsername()).get("unlocked").getAsBoolean());
        // 5 - 5 = 0, both on the server and in the app's stored user.
        assertEquals(0, server.user(me.getUsername()).get("coins").getAsInt());
        assertEquals(0, CorePrefsUtil.getLoggedInUser().getCoins());
        assertEquals("4/6", text(story, R.id.tvStoryPostCount));
    }

    /** J18 errors: coins spent elsewhere -> the server's refusal; too few coins known to the app -> the shop offer. */
    @Test
    public void unlockWithoutEnoughCoins() throws Exception {
        String title = newName("Vault");
        Story s = publish(LOCALE, "MYSTERY", 5, title).get(0);
        User me = reader();
        // Two Booms take all 20 coins on the server. The app's stored user still shows 20, so the
        // tap reaches the server and is refused there.
        BackendManager.buyBooster(Boosters.BOOM, 2); // 20 coins spent on the server, the app still thinks 20
        StoryActivity story = open(title);
        inPosts(story, R.id.tvUnlockPrice).performClick();
        toast("Not enough coins");
        assertFalse(server.story(s.getId(), me.getUsername()).get("unlocked").getAsBoolean());
        // After the refusal the story stays locked.
        assertFalse(story.findViewById(R.id.tvNext).isShown());

        // With 0 coins known to the app, the unlock shows the shop offer instead of asking the
        // server.
        confirmed(loginAs(me.getUsername(), false)); // now the app knows the 0 coins
        StoryActivity again = open(title);
        View red = inPosts(again, R.id.dialogRedContainer);
        assertEquals(View.VISIBLE, red.getVisibility());
        assertEquals("0", ((TextView) red.findViewById(R.id.tvRemainingCoins2)).getText().toString());
        red.findViewById(R.id.tvShop).performClick();
        assertEquals(ShopActivity.class.getName(), waitForNextActivity(again).getComponent().getClassName());
    }

    /** J19: Next reveals one post at a time (the server hears readnext), the place is kept, the last post ends the reading. */
    @Test
    public void readAStoryPostByPost() throws Exception {
        String title = newName("Orchard");
        Story s = publish(LOCALE, "ROMANCE", 7, title).get(0);
        StoryActivity story = unlocked(title);
        String me = CorePrefsUtil.getLoggedInUser().getUsername();
        // Awaited because the counter is set once the unlocked story is loaded. After that, Next
        // updates it at once.
        waitFor("4/7", () -> "4/7".equals(text(story, R.id.tvStoryPostCount)));
        click(story, R.id.tvNext);
        assertEquals("5/7", text(story, R.id.tvStoryPostCount));
        waitFor("readnext", () -> "IN_PROGRES".equals(server.story(s.getId(), me).get("readingState").getAsString()));

        // The place is kept on the server: opening the story again starts at post 5, not post 4.
        StoryActivity again = open(title); // read on later: the story continues at post 5
        assertEquals("5/7", text(again, R.id.tvStoryPostCount));
        row((RecyclerView) again.findViewById(R.id.gridPosts), title + " goes on 5.");
        click(again, R.id.tvNext);
        click(again, R.id.tvNext);
        assertEquals("7/7", text(again, R.id.tvStoryPostCount));
        // Reaching post 7 of 7 ends the reading. Next then disappears, and upvote and share take
        // its place.
        waitFor("finished", () -> "FINISHED".equals(server.story(s.getId(), me).get("readingState").getAsString()));
        assertFalse(again.findViewById(R.id.tvNext).isShown());
        assertTrue(again.findViewById(R.id.tvUpvotes).isShown());
        assertTrue(again.findViewById(R.id.tvShare).isShown());
    }

    /** J20: after reading, the upvote counts a vote for the story and a second tap takes it back. */
    @Test
    public void upvoteAStory() throws Exception {
        String title = newName("Comet");
        Story s = publish(LOCALE, "SCIFI", 4, title).get(0);
        StoryActivity story = unlocked(title); // 4 posts: read at once
        String me = CorePrefsUtil.getLoggedInUser().getUsername();
        click(story, R.id.tvUpvotes);
        // The count changes only once the server has answered.
        waitFor("1 vote", () -> "1".equals(text(story, R.id.tvUpvotes)));
        // The selected state marks the reader's own vote.
        assertTrue(story.findViewById(R.id.tvUpvotes).isSelected());
        assertTrue(server.story(s.getId(), me).get("voted").getAsBoolean());

        click(story, R.id.tvUpvotes);
        waitFor("0 votes", () -> "0".equals(text(story, R.id.tvUpvotes)));
        assertFalse(story.findViewById(R.id.tvUpvotes).isSelected());
        // Taking the vote back brings the server's total back to 0.
        assertEquals(0, server.story(s.getId(), me).get("votes").getAsInt());
    }

    /** J21: a reader shares the link of a story read to the end, the creator the link of the own published story. */
    @Test
    public void shareAStoryLink() throws Exception {
        String title = newName("Kite");
        Story s = publish(LOCALE, "COMEDY", 4, title).get(0);
        // The shared link is the server's address plus "story/" and the story id.
        String url = server.url() + "story/" + s.getId();
        assertEquals("Read this story on Garvolin: " + url, shared(unlocked(title)));

        confirmed(loginAs(s.getCreator(), false));
        StoryActivity own = open(title);
        // The creator opening the own story gets a different state, and with it a different share
        // text.
        assertEquals(StoryActivity.STORY_STATE_PUBLISHED_CREATOR, own.getIntent().getIntExtra(StoryActivity.EXTRA_STORY_STATE, 0));
        assertEquals(s.getCreator() + " invites you to read this story: " + url, shared(own));
    }

    /** J22: the three dots of a home story report the story; a post's author name offers to report the post. */
    @Test
    public void reportAbuseOnAStoryAndOnAPost() throws Exception {
        String title = newName("Rumour");
        Story s = publish(LOCALE, "HORROR", 5, title).get(0);
        reader();
        BookshelfActivity home = home(LOCALE);
        row(list(home, title), title).findViewById(R.id.ivThreeDots).performClick();
        // Confirms the report dialog opened by the three dots.
        yes();
        toast("Abuse reported. Thank you!");
        assertTrue(server.abuseReports().contains(s.getId()));

        // Clears the first toast, because the post report shows the same text.
        ShadowToast.reset();
        StoryActivity story = open(title);
        inPosts(story, R.id.tvPost).performClick(); // shows the author's name
        TextView author = (TextView) inPosts(story, R.id.tvAuthorLeft);
        assertEquals(View.VISIBLE, author.getVisibility());
        author.performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listElements);
        // Item 1 of the author's options is the report.
        assertEquals("Report abuse?", options.getAdapter().getItem(1));
        options.performItemClick(null, 1, 1);
        toast("Abuse reported. Thank you!");
        // A post is reported by the story id, "/" and the post's timestamp, here of the first
        // post.
        String firstPost = server.story(s.getId(), null).getAsJsonArray("posts").get(0).getAsJsonObject().get("timestamp").getAsString();
        assertTrue(server.abuseReports().contains(s.getId() + "/" + firstPost));
    }

    /** J20-J22 errors: on a story its creator deleted meanwhile, upvote, share and report show the server's message. */
    @Test
    public void actionsOnADeletedStoryShowTheServersMessage() throws Exception {
        String title = newName("Mirage");
        Story s = publish(LOCALE, "FANTASY", 4, title).get(0);
        StoryActivity story = unlocked(title);
        String me = CorePrefsUtil.getLoggedInUser().getUsername();
        // The creator deletes the story while the reader's story screen stays open on the old
        // data.
        loginAs(s.getCreator(), false);
        assertTrue(BackendManager.cancelStory(s.getId()));
        loginAs(me, false);

        click(story, R.id.tvUpvotes);
        toast("No such story");
        // After the refusal the vote count stays unchanged.
        assertEquals("0", text(story, R.id.tvUpvotes));
        // Each action shows the same text, so the toast is cleared between them.
        ShadowToast.reset();
        click(story, R.id.tvShare);
        toast("No such story");
        ShadowToast.reset();
        inPosts(story, R.id.tvPost).performClick();
        inPosts(story, R.id.tvAuthorLeft).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listElements)).performItemClick(null, 1, 1);
        toast("No such story");
    }
}
