/*
 * Robolectric tests of the social screens: my stories and its tabs, the "your move" list and
 * badge, follower lists, other users' profiles, follow and unfollow, and the invite share. Each
 * test builds its data on the test server through BackendManager, logging in as several users in
 * turn. It then logs in as the viewing user, launches one activity and waits for shown texts.
 * Navigation is checked through the intent each click yields, and Robolectric does not start it,
 * so a test that goes on launches that intent itself. The static helpers texts and itemWithText
 * are package-visible and are also used by StoryLifecycleJobsTest.
 */
package com.garvolin.jobs;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.Services;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.gui.activity.MyStoriesActivity;
import com.garvolin.gui.activity.YourMoveActivity;
import com.garvolin.gui.activity.story.CreateStoryActivity;
import com.garvolin.gui.activity.story.StoryActivity;
import com.garvolin.gui.activity.profile.FollowingFollowersActivity;
import com.garvolin.gui.activity.profile.ProfileActivity;
import com.garvolin.gui.activity.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that the lists show all their items. */
@Config(qualifiers = "h2000dp")
public class SocialJobsTest extends JobTestBase {

    /** J38: my stories (running and published), my picture zoomed, then unlocked and liked ones; the gear opens Settings. */
    @Test
    public void myStoriesUnlockedAndLiked() throws Exception {
        // loginAs gets true the first time a name is used and false when that user comes back
        // later. Every BackendManager call acts as whoever logged in last, so Bob's two tales
        // belong to Bob, and the upvote and the two-author story come from Ann.
        String bob = newName("bob");
        loginAs(bob, true);
        Story liked = publishedSolo("Bob's liked tale");
        Story unlocked = publishedSolo("Bob's locked tale");
        String ann = newName("ann");
        loginAs(ann, true);
        publishedSolo("Ann's finished tale");
        BackendManager.createStoryV020(Arrays.asList(user(bob)), "Ann and Bob", "Once upon a time", null, null, false, null, null);
        BackendManager.upvoteStory(liked.getId());
        Services.getRestService().unlockStoryPublished(unlocked.getId(), bob).execute();
        // confirmAge logs Ann in again, so it has to come after all other setup and just before
        // the screen is launched.
        confirmAge(ann);

        MyStoriesActivity activity = launch(MyStoriesActivity.class, new Intent());
        // The list loads asynchronously, so the test first waits for a title that must appear.
        // Only then are the absences checked; before the load they would pass on an empty screen.
        waitFor("my stories", () -> texts(activity).contains("Ann's finished tale"));
        assertTrue(texts(activity).contains("Ann and Bob"));
        // Bob's liked tale is Bob's story, not Ann's, so it must stay out of the default tab until
        // the liked tab is chosen.
        assertFalse(texts(activity).contains("Bob's liked tale"));
        click(activity, R.id.ivProfilePicture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivExpandedImage).getVisibility());
        // Back here only closes the zoomed picture, and the activity stays open; the GONE check
        // right after proves it.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.ivExpandedImage).getVisibility());

        click(activity, R.id.btnUnlocked);
        waitFor("unlocked stories", () -> texts(activity).contains("Bob's locked tale"));
        assertFalse(texts(activity).contains("Ann's finished tale"));
        click(activity, R.id.btnLiked);
        waitFor("liked stories", () -> texts(activity).contains("Bob's liked tale"));
        // Each tab replaces the list rather than adding to it, so the previous tab's title must be
        // gone.
        assertFalse(texts(activity).contains("Bob's locked tale"));

        click(activity, R.id.ivIcon1);
        assertEquals(SettingsActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
    }

    /** J38 error: with a session the server no longer knows, my stories show an error instead of an empty list. */
    @Test
    public void myStoriesWithAnUnknownSessionShowAnError() throws Exception {
        String carol = newName("carol");
        loginAs(carol, true);
        confirmAge(carol);
        // The session is confirmed first and only then dropped on the server. The screen's request
        // therefore fails on the token and not on the age step.
        assertTrue(BackendManager.logout()); // the server drops the token, the app keeps its user
        launch(MyStoriesActivity.class, new Intent());
        // Only the arrival of a toast is checked here, not its text.
        waitForToast();
    }

    /** J39: the bottom bar's badge tells Bob two stories wait for him; its "your move" item lists them. */
    @Test
    public void storiesWaitingForMyMove() throws Exception {
        String bob = newName("bob");
        loginAs(bob, true);
        loginAs(newName("ann"), true);
        BackendManager.createStoryV020(Arrays.asList(user(bob)), "First duet", "It was dark.", null, null, false, null, null);
        BackendManager.createStoryV020(Arrays.asList(user(bob)), "Second duet", "It was light.", null, null, false, null, null);
        // Both duets were created by Ann with Bob as co-author, which is why Bob has two stories
        // waiting on his turn.
        loginAs(bob, false);
        confirmAge(bob);

        MyStoriesActivity home = launch(MyStoriesActivity.class, new Intent());
        // The badge depends on loaded data, so the test waits for it to become VISIBLE rather than
        // reading it at once.
        waitFor("the badge", () -> home.findViewById(R.id.ivItem2Badge).getVisibility() == View.VISIBLE);
        click(home, R.id.ivItem2);
        Intent next = waitForNextActivity(home);
        assertEquals(YourMoveActivity.class.getName(), next.getComponent().getClassName());
        YourMoveActivity activity = launch(YourMoveActivity.class, next);
        waitFor("my move", () -> texts(activity).contains("First duet") && texts(activity).contains("Second duet"));
        // containerNoStories is the empty-list view, and it must stay GONE when stories are
        // listed.
        assertEquals(View.GONE, activity.findViewById(R.id.containerNoStories).getVisibility());
    }

    /** J39 with nothing to do: no badge, the empty screen's button leads to a new story. */
    @Test
    public void noStoryWaitingOffersANewOne() throws Exception {
        String carol = newName("carol");
        loginAs(carol, true);
        confirmAge(carol);

        YourMoveActivity activity = launch(YourMoveActivity.class, new Intent());
        waitFor("the empty list", () -> activity.findViewById(R.id.containerNoStories).getVisibility() == View.VISIBLE);
        // The check is "not VISIBLE", so both GONE and INVISIBLE pass.
        assertTrue(activity.findViewById(R.id.ivItem2Badge).getVisibility() != View.VISIBLE);
        click(activity, R.id.btnCreateStory);
        assertEquals(CreateStoryActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
    }

    /** J40: my profile header opens who follows me and whom I follow; a tap opens that user's profile. */
    @Test
    public void followersAndFollowingLists() throws Exception {
        String ann = newName("ann");
        String bob = newName("bob");
        String carol = newName("carol");
        String dave = newName("dave");
        loginAs(bob, true);
        loginAs(carol, true);
        loginAs(ann, true);
        loginAs(dave, true);
        // Dave logged in last, so Dave follows Ann. Ann then follows Bob and Carol, which gives
        // Ann following 2 and followers 1.
        BackendManager.addFriend(ann);
        loginAs(ann, false);
        BackendManager.addFriend(bob);
        BackendManager.addFriend(carol);
        confirmAge(ann);

        MyStoriesActivity profile = launch(MyStoriesActivity.class, new Intent());
        // Both counts come from the same load, so waiting on one lets the other be read directly.
        waitFor("my counts", () -> ((TextView) profile.findViewById(R.id.tvFollowingCount)).getText().toString().equals("2"));
        assertEquals("1", ((TextView) profile.findViewById(R.id.tvFollowersCount)).getText().toString());

        click(profile, R.id.containerFollowers);
        // The click only records the intent, so the followers screen is launched from that
        // recorded intent.
        FollowingFollowersActivity followers = launch(FollowingFollowersActivity.class, waitForNextActivity(profile));
        waitFor("followers", () -> texts(followers).contains(dave));
        assertTrue(texts(followers).contains("Followers"));
        // The click goes to the profile again, since that activity stays open behind the launched
        // lists.
        click(profile, R.id.containerFollowing);
        FollowingFollowersActivity following = launch(FollowingFollowersActivity.class, waitForNextActivity(profile));
        waitFor("following", () -> texts(following).contains(bob) && texts(following).contains(carol));
        // Dave follows Ann but Ann does not follow Dave, so Dave appears only among her followers.
        assertFalse(texts(following).contains(dave));

        itemWithText(following, carol).performClick();
        Intent next = waitForNextActivity(following);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile receives a whole User parcel under EXTRA_USER, and its username must be the
        // tapped name.
        assertEquals(carol, ((User) next.getParcelableExtra(ProfileActivity.EXTRA_USER)).getUsername());
    }

    /** J41: another user's profile shows the header and the user's running and published stories (one not unlocked opens locked); an unknown name the server's message. */
    @Test
    public void profileOfAnotherUser() throws Exception {
        String bob = newName("bob");
        loginAs(bob, true);
        publishedSolo("Bob's finished tale");
        // No final post is added, so this story stays running beside the published one.
        BackendManager.createStorySingle("Bob's running tale", "So far so good.", null, null, false, null, null);
        loginAs(newName("dave"), true);
        // Dave follows Bob, which makes the follower count of 1 asserted on Bob's profile.
        BackendManager.addFriend(bob);
        String ann = newName("ann");
        loginAs(ann, true);
        confirmAge(ann);

        ProfileActivity activity = launch(ProfileActivity.class, profileIntent(bob));
        waitFor("the profile", () -> texts(activity).contains("Bob's finished tale"));
        assertTrue(texts(activity).containsAll(Arrays.asList(bob, "Bob's running tale", "Follow")));
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvFollowersCount)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within half a second of the start are ignored
        itemWithText(activity, "Bob's finished tale").findViewById(R.id.root).performClick(); // published, and not unlocked by Ann
        // getIntExtra falls back to 0 when the extra is missing.
        assertEquals(StoryActivity.STORY_STATE_LOCKED, waitForNextActivity(activity).getIntExtra(StoryActivity.EXTRA_STORY_STATE, 0));

        // A second profile screen is opened for a name made from Bob's by adding a prefix; the
        // server's message arrives as a toast.
        launch(ProfileActivity.class, profileIntent("nobody-" + bob));
        assertEquals("No such user", waitForToast());
    }

    /** J42: Follow, then Unfollow, on the profile; the server keeps who follows whom. */
    @Test
    public void followAndUnfollow() throws Exception {
        String bob = newName("bob");
        loginAs(bob, true);
        String ann = newName("ann");
        loginAs(ann, true);
        confirmAge(ann);

        ProfileActivity activity = launch(ProfileActivity.class, profileIntent(bob));
        waitFor("the profile", () -> texts(activity).contains("Follow"));
        click(activity, R.id.btnFollow);
        assertEquals("Friend added", waitForToast());
        // The server's counts are read directly after the toast, so the assertions check the
        // stored follow and not only the screen.
        assertEquals(1, server.user(ann).get("followingCount").getAsInt());
        assertEquals(1, server.user(bob).get("followersCount").getAsInt());
        assertTrue(texts(activity).contains("Unfollow"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvFollowersCount)).getText().toString());

        // The same btnFollow toggles; its label now reads Unfollow.
        click(activity, R.id.btnFollow);
        waitFor("unfollowed", () -> "Friend removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.user(ann).get("followingCount").getAsInt());
        assertTrue(texts(activity).contains("Follow"));
    }

    /** J42 error: unfollowing someone no longer followed (stopped on another device) shows the server's message. */
    @Test
    public void unfollowAfterUnfollowingElsewhere() throws Exception {
        String bob = newName("bob");
        loginAs(bob, true);
        String ann = newName("ann");
        loginAs(ann, true);
        BackendManager.addFriend(bob);
        confirmAge(ann);

        ProfileActivity activity = launch(ProfileActivity.class, profileIntent(bob));
        waitFor("the profile", () -> texts(activity).contains("Unfollow"));
        // The follow is removed behind the screen's back after it has shown Unfollow. The tap
        // therefore asks the server to drop a follow that no longer exists.
        BackendManager.removeFriend(bob);
        click(activity, R.id.btnFollow);
        assertEquals("You do not follow this user", waitForToast());
    }

    /** J43: Settings' "Invite friends" hands the invitation text to the system's share chooser. */
    @Test
    public void inviteFriendsToTheApp() throws Exception {
        String ann = newName("ann");
        loginAs(ann, true);
        confirmAge(ann);

        SettingsActivity activity = launch(SettingsActivity.class, new Intent());
        itemWithText(activity, "Invite friends").performClick();
        Intent chooser = waitForNextActivity(activity);
        // The share goes through a chooser, and the actual ACTION_SEND intent is wrapped in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.invite_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Only the username is passed, so the profile screen has to look the user up by name. That
     * lookup is how an unknown name reaches the server's refusal.
     */
    private static Intent profileIntent(String username) {
        return new Intent().putExtra(ProfileActivity.EXTRA_USERNAME, username);
    }

    /**
     * Creates a solo story and adds a post whose last argument is true, which the callers treat as
     * ending and publishing it. It returns the Story that createPost gives back, and tests use its
     * id.
     */
    private static Story publishedSolo(String title) {
        Story story = BackendManager.createStorySingle(title, "The first line of " + title, null, null, false, null, null);
        return BackendManager.createPost("The end.", story.getId(), null, null, true);
    }

    /**
     * Sets only the username, which is all that the co-author list passed to createStoryV020
     * carries here.
     */
    private static User user(String name) {
        User user = new User();
        user.setUsername(name);
        return user;
    }

    /** The age question answered (J10), so that the bottom bar works; then logged in afresh. */
    static User confirmAge(String name) throws Exception {
        // The age is confirmed for the current session, and the new login then returns the User
        // the screens will see.
        BackendManager.confirmAge();
        return loginAs(name, false);
    }

    /** The list item (a RecyclerView's child) that shows the text. */
    static View itemWithText(android.app.Activity activity, String text) {
        // find returns the first view in depth-first order whose whole text equals the given one.
        // The loop climbs from it until the parent is a RecyclerView, so the result is the list's
        // direct child that receives item clicks. The text must therefore sit inside a
        // RecyclerView item.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Matches the whole text exactly and ignores visibility, unlike collect, which only takes
     * shown views.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a plain leaf view skips the loop and
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> texts(android.app.Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Texts come in depth-first order. Buttons are TextViews, so labels such as "Follow" and
     * "Unfollow" are included.
     */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A TextView's own text is taken and its children are not visited. A hidden TextView is
        // skipped, and so is anything under a view that is not shown, because isShown checks the
        // ancestors.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
