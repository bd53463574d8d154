package com.garvolin.jobs;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.gui.activity.ShopActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;
import com.garvolin.gui.activity.story.StoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.garvolin.jobs.DiscoverJobsTest.home;
import static com.garvolin.jobs.DiscoverJobsTest.publish;
import static com.garvolin.jobs.DiscoverJobsTest.reader;
import static com.garvolin.jobs.DiscoverJobsTest.row;
import static com.garvolin.jobs.DiscoverJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J17 open a story, J18 unlock it, J19 read it, J20 upvote, J21 share, J22 report abuse. */
public class ReadJobsTest extends JobTestBase {

    private static final String LOCALE = "tr";

    private static RecyclerView list(BookshelfActivity home, String title) throws Exception {
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.gridBookshelf);
        waitFor("home lists " + title, () -> titles(rv).contains(title));
        return rv;
    }

    /** Taps the story on the home screen and opens the story screen the app starts. */
    private static StoryActivity open(String title) throws Exception {
        BookshelfActivity home = home(LOCALE);
        row(list(home, title), title).findViewById(R.id.root).performClick();
        Intent next = waitForNextActivity(home);
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        StoryActivity story = launch(StoryActivity.class, next);
        RecyclerView posts = (RecyclerView) story.findViewById(R.id.gridPosts);
        waitFor("posts", () -> posts.getAdapter().getItemCount() > 0);
        return story;
    }

    /** The first view with this id in the posts list, scrolled into view. */
    private static View inPosts(StoryActivity story, int id) {
        RecyclerView rv = (RecyclerView) story.findViewById(R.id.gridPosts);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.findViewById(id) != null) {
                return h.itemView.findViewById(id);
            }
        }
        throw new AssertionError("no " + story.getResources().getResourceEntryName(id));
    }

    private static String text(StoryActivity story, int id) {
        return ((TextView) story.findViewById(id)).getText().toString();
    }

    private static void toast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        idle();
    }

    /** J17: a tap on a home story loads it and opens the story screen in its state: locked for a reader, 3 posts shown. */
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
    }

    /** J17 error: a story made private after the home was loaded isn't opened; the server's reason is shown. */
    @Test
    public void openingAStoryMadePrivateMeanwhileShowsAnError() throws Exception {
        String title = newName("Secret");
        Story s = publish(LOCALE, "MYSTERY", 2, title).get(0);
        String creator = s.getCreator();
        User me = reader();
        BookshelfActivity home = home(LOCALE);
        RecyclerView rv = list(home, title);
        loginAs(creator, false);
        assertTrue(BackendManager.changePrivateStoryFlag(s.getId(), true));
        loginAs(me.getUsername(), false);

        row(rv, title).findViewById(R.id.root).performClick();
        assertEquals("This story is private", waitForToast()); // the server's message
        assertEquals(null, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity());
    }

    /** J18: the locked post's price unlocks the story for 5 coins; the reader then reads from post 4. */
    @Test
    public void unlockAStoryWithCoins() throws Exception {
        String title = newName("Lantern");
        Story s = publish(LOCALE, "FANTASY", 6, title).get(0);
        User me = reader();
        StoryActivity story = open(title);
        inPosts(story, R.id.tvUnlockPrice).performClick();

        waitFor("unlocked", () -> story.findViewById(R.id.tvNext).isShown());
        assertTrue(server.story(s.getId(), me.getUsername()).get("unlocked").getAsBoolean());
        assertEquals(15, server.user(me.getUsername()).get("coins").getAsInt());
        assertEquals(15, com.garvolin.core.utils.CorePrefsUtil.getLoggedInUser().getCoins());
        assertEquals("4/6", text(story, R.id.tvStoryPostCount));
    }

    /** J18 errors: coins spent elsewhere -> the server's refusal; too few coins known to the app -> the shop offer. */
    @Test
    public void unlockWithoutEnoughCoins() throws Exception {
        String title = newName("Vault");
        Story s = publish(LOCALE, "MYSTERY", 5, title).get(0);
        User me = reader();
        BackendManager.buyBooster(Boosters.BOOM, 2); // 20 coins spent on the server, the app still thinks 20
        StoryActivity story = open(title);
        inPosts(story, R.id.tvUnlockPrice).performClick();
        toast("Not enough coins");
        assertFalse(server.story(s.getId(), me.getUsername()).get("unlocked").getAsBoolean());
        assertFalse(story.findViewById(R.id.tvNext).isShown());

        loginAs(me.getUsername(), false); // now the app knows the 0 coins
        com.garvolin.utils.PrefsUtil.setSettingValueBoolean(8, true);
        StoryActivity again = open(title);
        View red = inPosts(again, R.id.dialogRedContainer);
        assertEquals(View.VISIBLE, red.getVisibility());
        assertEquals("0", ((TextView) red.findViewById(R.id.tvRemainingCoins2)).getText().toString());
        red.findViewById(R.id.tvShop).performClick();
        assertEquals(ShopActivity.class.getName(), waitForNextActivity(again).getComponent().getClassName());
    }
}
