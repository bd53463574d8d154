package com.garvolin.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnFindStoriesBySearchEvent;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;
import com.garvolin.gui.activity.bookshelf.SearchActivity;
import com.garvolin.gui.activity.profile.ProfileActivity;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.utils.PrefsUtil;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 browse the home, J15 filter it by language / genre, J16 search stories and authors. */
public class DiscoverJobsTest extends JobTestBase {

    /** A new writer, writing in the locale, publishes SOLO stories of that many posts (ended by the writer). */
    static List<Story> publish(String locale, String genre, int posts, String... titles) throws Exception {
        // Each call logs in a fresh writer, so stories from separate calls have separate authors,
        // and that writer stays logged in afterwards.
        newLoggedInUser("writer");
        // The stories take the writer's locale, which is how they land under that language on the
        // home.
        assertTrue(BackendManager.updateLocale(locale));
        List<Story> list = new ArrayList<>();
        for (String title : titles) {
            Story s = BackendManager.createStorySingle(title, "Once " + title + " began.", null, null, false, null, genre);
            // The first post comes from createStorySingle, so counting starts at 2; with posts 1
            // the loop is skipped and no post is passed true.
            for (int i = 2; i <= posts; i++) {
                // Only the last post passes true, which ends the story; s moves on to the story
                // each post returns.
                s = BackendManager.createPost(title + " goes on " + i + ".", s.getId(), null, null, i == posts);
            }
            assertNotNull(title, s);
            // Returned in the order the titles were given.
            list.add(s);
        }
        return list;
    }

    /** A new reader / the logged-in user, who confirmed the age (J10's call) and has seen the theme info. */
    static User reader() throws Exception {
        return confirmed(newLoggedInUser("reader"));
    }

    static User confirmed(User u) throws Exception {
        // Confirmed on the server first, then mirrored in the stored user, which the home reads.
        assertTrue(BackendManager.confirmAge());
        u.setAgeConfirmed(true);
        CorePrefsUtil.setLoggedInUser(u);
        // acceptPrivacyPolicy shows ThemeInfoActivity leaving this setting true after its
        // continue, so setting it here keeps the home from opening that screen again.
        PrefsUtil.setSettingValueBoolean(8, true);
        return u;
    }

    /** The home screen showing the stories of the language last chosen with the flag. */
    static BookshelfActivity home(String locale) {
        // The same setting the flag's list writes, as filterHomeByLanguageAndGenre checks.
        PrefsUtil.setSettingValueString(1, locale);
        return launch(BookshelfActivity.class, new Intent());
    }

    static List<String> titles(RecyclerView rv) {
        GeneralAdapter a = (GeneralAdapter) rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Items without a story, such as the top padding row, are skipped, so the result can
            // be shorter than getItemCount().
            if (a.getItem(i).story != null) {
                out.add(a.getItem(i).story.getTitle());
            }
        }
        return out;
    }

    /** The row of a list showing the text, scrolled into view. */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A holder exists only for a laid-out position, so each position is scrolled to and
            // idled before it is looked up.
            rv.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && shows(h.itemView, text)) {
                return h.itemView;
            }
        }
        throw new AssertionError("no row showing " + text);
    }

    private static boolean shows(View v, String text) {
        // Only a whole, exact text matches; a part of it does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps a toolbar control that opens the hidden list and taps the entry showing the text. */
    private static void choose(Activity a, int control, String text) {
        click(a, control);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list slides in
        row((RecyclerView) a.findViewById(R.id.hiddenList), text).performClick();
        idle();
    }

    /** J14: the home lists the popular published stories of the language, newest first, 20 a page, more on scrolling. */
    @Test
    public void browsePopularStoriesPageByPage() throws Exception {
        // 25 is one full page of 20 plus 5, so the second page is needed to see them all.
        String[] names = new String[25];
        for (int i = 0; i < names.length; i++) {
            names[i] = newName("Tale");
        }
        publish("hi", "FANTASY", 2, names);
        reader();
        BookshelfActivity home = home("hi");
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.gridBookshelf);
        // Published last, names[24] is the newest and must come first.
        waitFor("first page", () -> titles(rv).contains(names[24]));
        assertEquals(20, titles(rv).size());
        assertEquals(names[24], titles(rv).get(0));

        // Scrolling to the last item asks for the next page, which brings the oldest, names[0].
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        waitFor("second page", () -> titles(rv).contains(names[0]));
        List<String> expected = new ArrayList<>(Arrays.asList(names));
        Collections.reverse(expected);
        // Reversed publishing order: names[24] first, names[0] 25th.
        assertEquals(expected, titles(rv).subList(0, 25));
        // The row shows the first post, not the second one.
        assertEquals("Once " + names[24] + " began.", ((TextView) row(rv, names[24]).findViewById(R.id.tvContent)).getText().toString());
    }

    /** J14 error: with a session the server no longer knows, the home shows the server's message. */
    @Test
    public void homeWithAnUnknownSessionShowsTheServersMessage() throws Exception {
        reader();
        assertTrue(BackendManager.logout()); // the server drops the token, the app keeps its user
        home("en");
        // The text is the server's own, shown unchanged.
        assertEquals("Missing or unknown X-AUTH-TOKEN", waitForToast());
    }

    /** J14: leaving the home while its stories load lets go of the load. */
    @Test
    public void leavingTheHomeWhileItLoads() throws Exception {
        reader();
        PrefsUtil.setSettingValueString(1, "en");
        // The latch blocks AsyncTask's serial executor, so the load the home queues cannot run
        // until the activity has been destroyed.
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slow.await(); } catch (InterruptedException e) { } });
        Robolectric.buildActivity(BookshelfActivity.class, new Intent()).setup().pause().stop().destroy();
        // Released only after destroy; the queued load then runs for an activity that is gone.
        slow.countDown();
        // Once the load is let go, the home's subscriber must be unregistered.
        waitFor("the load let go", () -> !EventBus.getDefault().hasSubscriberForEvent(OnBackendErrorEvent.class));
    }

    /** J15: the flag's list switches the home to another language, the genre list narrows it to one genre. */
    @Test
    public void filterHomeByLanguageAndGenre() throws Exception {
        String horror = newName("Crypt"), comedy = newName("Clown");
        publish("nl", "HORROR", 2, horror);
        publish("nl", "COMEDY", 2, comedy);
        reader();
        // Launched without choosing a language, so the home shows its default one, where the Dutch
        // stories must not appear.
        BookshelfActivity home = launch(BookshelfActivity.class, new Intent());
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.gridBookshelf);
        waitFor("lists loaded", () -> home.findViewById(R.id.tvGenre).getVisibility() == View.VISIBLE);
        assertEquals("Popular stories", ((TextView) home.findViewById(R.id.tvGenre)).getText().toString());
        assertFalse(titles(rv).contains(horror));

        choose(home, R.id.ivFlag, "Nederlands");
        waitFor("Dutch stories", () -> titles(rv).containsAll(Arrays.asList(horror, comedy)));
        // The flag's choice is kept in setting 1.
        assertEquals("nl", PrefsUtil.getSettingValueString(1));

        choose(home, R.id.tvGenre, "Horror");
        waitFor("horror only", () -> !titles(rv).contains(comedy));
        assertTrue(titles(rv).contains(horror));
        assertEquals("Horror", ((TextView) home.findViewById(R.id.tvGenre)).getText().toString());
        // The genre is stored under its upper-case name.
        assertEquals("HORROR", CorePrefsUtil.getBookshelfGenre());
    }

    /** J16: the search screen finds stories by a part of the title, authors by username (tab), clears; a user tap opens the profile. */
    @Test
    public void searchStoriesByTitleAndAuthorsByUsername() throws Exception {
        String key = newName("Moon");
        publish("en", "SCIFI", 2, key + " rising", "Under the " + key);
        // Read before reader(), since publish leaves the writer logged in.
        String author = CorePrefsUtil.getLoggedInUser().getUsername();
        reader();
        BookshelfActivity home = home("en");
        click(home, R.id.ivSearch);
        SearchActivity search = launch(SearchActivity.class, waitForNextActivity(home));
        RecyclerView rv = (RecyclerView) search.findViewById(R.id.gridElements);
        EditText edit = (EditText) search.findViewById(R.id.editSearch);
        Thread.sleep(300); // the screen's token check
        idle();

        // Lower case still finds both titles, so the search ignores case.
        edit.setText(key.toLowerCase());
        waitFor("stories found", () -> titles(rv).size() == 2);
        assertEquals(Arrays.asList(key + " rising", "Under the " + key), titles(rv));
        edit.setText("no such title " + key);
        waitFor("nothing found", () -> titles(rv).isEmpty());
        // Flips when the search answer reaches the bus, whichever screen handles it.
        boolean[] answered = {false};
        EventBus.getDefault().register(new Object() {
            public void onEvent(OnFindStoriesBySearchEvent e) { answered[0] = true; }
        });
        edit.setText(key);
        // Cleared while the answer is on its way; the late answer must not fill the list, which
        // keeps only the padding row.
        click(search, R.id.ivDeleteSearch); // before the answer comes
        waitFor("the answer", () -> answered[0]);
        assertEquals(1, rv.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        click(search, R.id.tvAuthors);
        edit.setText(author.toUpperCase());
        // More than 1, because the padding row is always there.
        waitFor("author found", () -> rv.getAdapter().getItemCount() > 1);
        row(rv, author).performClick();
        Intent profile = waitForNextActivity(search);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(author, ((User) profile.getParcelableExtra("EXTRA_USER")).getUsername());

        click(search, R.id.ivDeleteSearch);
        assertEquals("", edit.getText().toString());
        assertEquals(1, rv.getAdapter().getItemCount()); // only the top padding
    }
}
