/*
 * Drives the story creation flows: the create screen and its five ways of starting, the title
 * screen for solo, co-authored and random stories, choosing co-authors by username, by followed
 * friends or by Facebook friends, taking turns with posts and boosters, and editing one's last
 * post. Each test builds its accounts and stories directly through BackendManager or the REST
 * service, logs in as the acting user with as(), launches a screen, drives its views by id, and
 * checks the intent that screen starts and the JSON that server.story and server.user return. The
 * list helpers at the end all rely on layOut, which idles and then lays a RecyclerView out at a
 * fixed 1000×8000 size so that its rows exist to be searched.
 */
package com.garvolin.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gui.activity.create.CreateFacebookActivity;
import com.garvolin.gui.activity.create.WriteTitleActivity;
import com.garvolin.gui.activity.create.random.CreateRandomActivity;
import com.garvolin.gui.activity.create.username.CreateUsernameActivity;
import com.garvolin.gui.activity.story.CreateStoryActivity;
import com.garvolin.gui.activity.story.StoryActivity;
import com.garvolin.utils.PrefsUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateStoryJobsTest extends JobTestBase {

    /** J23: each way of creating opens its screen; the writing language (pref 6) follows the popular one (pref 1). */
    @Test
    public void createScreenOpensEachWayOfCreating() throws Exception {
        // Passing true to as() creates the account before logging in; false only switches to an
        // existing one.
        as(newName("cara"), true);
        // Setting pref 1 before the launch lets the screen read "pl" as the popular language.
        PrefsUtil.setSettingValueString(1, "pl");
        CreateStoryActivity activity = launch(CreateStoryActivity.class, new Intent());
        // The two arrays run in parallel. Both the username and the friends entry open
        // CreateUsernameActivity and are told apart only by EXTRA_SHOW_FRIENDS, which the loop
        // expects to be true for tvCreateFriends alone.
        int[] ids = {R.id.tvCreateSingle, R.id.tvCreateRandom, R.id.tvCreateUsername, R.id.tvCreateFriends, R.id.tvCreateFacebook};
        Class<?>[] screens = {WriteTitleActivity.class, CreateRandomActivity.class, CreateUsernameActivity.class,
                CreateUsernameActivity.class, CreateFacebookActivity.class};
        // The create screen stays in place, so each click is checked against the one intent it
        // starts.
        for (int i = 0; i < ids.length; i++) {
            click(activity, ids[i]);
            Intent next = waitForNextActivity(activity);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(ids[i] == R.id.tvCreateFriends, next.getBooleanExtra("EXTRA_SHOW_FRIENDS", false));
            // Only the solo way (index 0) carries single mode and the initial locale taken from
            // pref 1.
            if (i == 0) {
                assertTrue(next.getBooleanExtra(WriteTitleActivity.EXTRA_IS_SINGLE_MODE, false));
                assertEquals("pl", next.getStringExtra(WriteTitleActivity.EXTRA_INITIAL_LOCALE));
            }
        }
        // Opening the solo way has copied pref 1 into the writing language, pref 6.
        assertEquals("pl", PrefsUtil.getSettingValueString(6));
    }

    /** J23 rule: with five running stories and no upgrade, creating shows the story limit dialog; its link leads to the shop. */
    @Test
    public void sixthStoryShowsTheStoryLimitDialog() throws Exception {
        String name = newName("dora");
        as(name, true);
        // Five running stories is the limit the dialog names. Calling as() again afterwards drops
        // the inventory cache before the screen opens.
        for (int i = 0; i < 5; i++) {
            assertNotNull(BackendManager.createStorySingle("Limit " + i, "Post " + i, null, null, false, null, "COMEDY"));
        }
        as(name, false);
        CreateStoryActivity activity = launch(CreateStoryActivity.class, new Intent());
        click(activity, R.id.tvCreateUsername);

        // With no activity started, the limit dialog shows in place of the next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView msg = (TextView) dialog.findViewById(R.id.tvCreateStoryMsg);
        assertEquals("You can play up to 5 stories at once. Remove the limit in the shop.", msg.getText().toString());
        android.text.Spanned text = (android.text.Spanned) msg.getText();
        // The message's first ClickableSpan is the "shop" link; calling its onClick stands in for
        // a tap on that word.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(msg); // "shop"
        idle();
        assertEquals(com.garvolin.gui.activity.ShopActivity.class.getName(),
                waitForNextActivity(activity).getComponent().getClassName());
        // Leaving for the shop also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    /** J24: title, first post, genre, language (flag) and a cover photo create a solo story, which then opens. */
    @Test
    public void writeTitleCreatesASoloStory() throws Exception {
        String name = newName("emil");
        as(name, true);
        assertTrue(BackendManager.confirmAge()); // the toolbar (the flag) works once the age is confirmed
        as(name, false);
        WriteTitleActivity activity = launch(WriteTitleActivity.class, new Intent()
                .putExtra(WriteTitleActivity.EXTRA_IS_SINGLE_MODE, true)
                .putExtra(WriteTitleActivity.EXTRA_INITIAL_LOCALE, "en"));
        String title = newName("Moon ");
        ((EditText) activity.findViewById(R.id.editStoryTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.editPost)).setText("  a fox found the moon in a well.  ");
        // Unticking the box is what makes the story's withoutIntroduction true.
        click(activity, R.id.checkboxOnceUponATime); // without "Once upon a time"
        chooseGenre(activity, "Horror");
        waitFor("flag", () -> activity.findViewById(R.id.ivFlag).getVisibility() == View.VISIBLE);
        click(activity, R.id.ivFlag);
        // The language list shows each language in its own name, so Swedish is matched through
        // Locale("sv") displayed in Swedish. The view id 0 clicks the row itself.
        clickRow(activity, R.id.hiddenList, new java.util.Locale("sv").getDisplayLanguage(new java.util.Locale("sv")), 0);
        click(activity, R.id.ivCoverBorder);
        android.widget.ListView options = (android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listElements);
        // The cover dialog's first option is taking a photo.
        options.performItemClick(null, 0, 0); // take a photo
        // The for-result record of the camera start is kept so that receiveResult can answer it
        // below.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        // The JPEG is written to the file this test expects the screen to read back after a
        // RESULT_OK from the camera.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(com.garvolin.App.getTempDir() + "/tempImage.jpg")) {
            android.graphics.Bitmap.createBitmap(400, 500, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        // Both conditions are needed: the cover border is clickable again once the photo has been
        // handled, and the image view then holds a drawable.
        waitFor("cover", () -> activity.findViewById(R.id.ivCoverBorder).isClickable()
                && ((android.widget.ImageView) activity.findViewById(R.id.ivCover)).getDrawable() != null);
        click(activity, R.id.tvSubmit);

        Intent next = waitForNextActivity(activity);
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(StoryActivity.EXTRA_USER_CHANGE, false));
        // A null user looks the story up by its title alone.
        JsonObject story = server.story(title, null);
        assertEquals("SOLO", story.get("type").getAsString());
        assertEquals("HORROR", story.get("genre").getAsString());
        assertEquals("sv", story.get("locale").getAsString());
        assertEquals("sv", PrefsUtil.getSettingValueString(6));
        assertTrue(story.get("withoutIntroduction").getAsBoolean());
        assertTrue(story.has("coverPhoto"));
        assertEquals("a fox found the moon in a well.", story.getAsJsonArray("posts").get(0).getAsJsonObject()
                .get("text").getAsString());
        // The new solo story counts as the user's only running story.
        assertEquals(1, server.user(name).get("currentStoriesCount").getAsInt());
    }

    /** J24 mistakes: missing genre and first post are named; a story the server refuses (sixth running) shows its reason. */
    @Test
    public void missingFieldsAndARefusedStoryCreateNothing() throws Exception {
        String name = newName("finn");
        as(name, true);
        WriteTitleActivity activity = launch(WriteTitleActivity.class,
                new Intent().putExtra(WriteTitleActivity.EXTRA_INITIAL_LOCALE, "en"));
        ((EditText) activity.findViewById(R.id.editStoryTitle)).setText("Half a story");
        // Submitting with a title alone yields one toast that names the missing genre and first
        // post, in that order, joined by ", ".
        click(activity, R.id.tvSubmit);
        assertEquals("Missing: " + activity.getString(R.string.genre) + ", " + activity.getString(R.string.first_post),
                waitForToast());

        // These five stories are created while the screen is open, so the screen's own checks pass
        // and the refusal comes from the server instead.
        for (int i = 0; i < 5; i++) {
            assertNotNull(BackendManager.createStorySingle("Other " + i, "Post " + i, null, null, false, null, "COMEDY"));
        }
        ((EditText) activity.findViewById(R.id.editPost)).setText("It will not be told.");
        chooseGenre(activity, "Mystery");
        click(activity, R.id.tvSubmit);
        waitFor("refusal", () -> "You already take part in 5 running stories".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing was stored: no story with this title exists for the user.
        assertNull(server.story("Half a story", name));
    }

    /** J25: two co-authors found by username go on to the title screen and into the created story. */
    @Test
    public void coAuthorsChosenByUsernameJoinTheNewStory() throws Exception {
        String ann = newName("anna"), ben = newName("bert"), me = newName("carl");
        createAccount(ann);
        createAccount(ben);
        as(me, true);
        CreateUsernameActivity activity = launch(CreateUsernameActivity.class, new Intent());
        // Continue stays disabled until at least one co-author is ticked.
        assertFalse(activity.findViewById(R.id.tvContinue).isEnabled());
        for (String name : new String[]{ann, ben}) {
            ((EditText) activity.findViewById(R.id.editSearch)).setText(name);
            clickRow(activity, R.id.listUsernames, name, R.id.checkboxUser);
            // Moving the clock 600 ms ahead lets delayed work from the search run before the next
            // name is typed.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        }
        // The counter reads chosen authors over the allowed number: two of two.
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString());
        click(activity, R.id.tvContinue);

        Intent next = waitForNextActivity(activity);
        // The two chosen users travel in EXTRA_AUTHORS. The title screen is then launched with
        // this same intent, because started activities are only recorded, not run.
        java.util.ArrayList<User> authors = next.getParcelableArrayListExtra(WriteTitleActivity.EXTRA_AUTHORS);
        assertEquals(2, authors.size());
        String title = newName("Duo ");
        createStory(launch(WriteTitleActivity.class, next), title);
        JsonObject story = server.story(title, null);
        assertEquals("USERNAME", story.get("type").getAsString());
        // The authors are compared as sets, so their order at the server is not checked.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(me, ann, ben)),
                new java.util.HashSet<>(usernames(story.getAsJsonArray("authors"))));
    }

    /** J25 from friends: only followed users are listed, filtered by prefix; invite shares the app; three are one too many. */
    @Test
    public void friendsListFiltersAndRefusesTooManyCoAuthors() throws Exception {
        // A shared prefix keeps this test's names apart from others, and lets the search "p + i"
        // match exactly two friends.
        String p = newName("fr");
        String[] friends = {p + "ida", p + "ivo", p + "ola"};
        for (String f : friends) {
            createAccount(f);
        }
        // This account exists but is never added as a friend, so the list must hold only the three
        // friends.
        createAccount(p + "stranger");
        as(newName("gus"), true);
        for (String f : friends) {
            assertNotNull(BackendManager.addFriend(f));
        }
        CreateUsernameActivity activity = launch(CreateUsernameActivity.class,
                new Intent().putExtra(CreateUsernameActivity.EXTRA_SHOW_FRIENDS, true));
        waitFor("friends", () -> rows(activity, R.id.listUsernames).size() == 3);
        ((EditText) activity.findViewById(R.id.editSearch)).setText(p + "i");
        // The prefix filter keeps ida and ivo and drops ola.
        assertEquals(java.util.Arrays.asList(p + "ida", p + "ivo"), rows(activity, R.id.listUsernames));
        ((EditText) activity.findViewById(R.id.editSearch)).setText("");
        // The search is cleared first so that all three rows are present to tick.
        for (String f : friends) {
            clickRow(activity, R.id.listUsernames, f, R.id.checkboxUser);
        }
        // Three ticked against a limit of two, which the continue step below refuses.
        assertEquals("3/2", ((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString());
        click(activity, R.id.tvShare); // invite
        // Invite goes through a chooser, so the shared text sits in the intent carried in
        // EXTRA_INTENT.
        Intent invite = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.invite_message), invite.getStringExtra(Intent.EXTRA_TEXT));
        click(activity, R.id.tvContinue);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No more authors can join. Extend the limit in the shop.", errorText());
    }

    /** J26: after the Facebook sign-in only friends with an account are listed; the chosen ones go on to the title screen. */
    @Test
    public void facebookFriendsWithAnAccountCanBeChosen() throws Exception {
        String p = newName("fb");
        // Each entry has the shape of a Graph friend: an id, a name and picture.data.url.
        org.json.JSONArray graph = new org.json.JSONArray();
        for (String f : new String[]{"hal", "ines", "jon"}) {
            graph.put(new org.json.JSONObject().put("id", p + f + "-id").put("name", f.toUpperCase() + " Graph")
                    .put("picture", new org.json.JSONObject().put("data", new org.json.JSONObject().put("url", "http://127.0.0.1:1/" + f))));
            // The third friend gets no account, so only two of the three may be listed.
            if (!f.equals("jon")) {
                com.garvolin.core.model.UserToCreate u = new com.garvolin.core.model.UserToCreate();
                u.setUsername(p + f);
                // The account's Facebook token is the friend's graph id.
                u.setFacebookAccessToken(p + f + "-id");
                assertTrue(com.garvolin.core.backend.Services.getRestService().fbCreateAccount(u).execute().isSuccessful());
            }
        }
        // The friends list built above is handed to GraphRequest for the screen's friends query.
        com.facebook.GraphRequest.setFriends(graph);
        com.facebook.login.LoginManager.getInstance().logOut();
        com.garvolin.core.backend.FacebookHelper.needFriendsReset(); // no friends cached from an earlier sign-in
        as(newName("kim"), true);
        CreateFacebookActivity activity = launch(CreateFacebookActivity.class, new Intent());

        waitFor("friends", () -> rows(activity, R.id.listUsernames).size() == 2);
        // Rows show the Graph names, while clickRow below finds a row through its username text.
        assertEquals(java.util.Arrays.asList("HAL Graph", "INES Graph"), rows(activity, R.id.listUsernames));
        clickRow(activity, R.id.listUsernames, p + "ines", R.id.checkboxUser);
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString());
        click(activity, R.id.tvShare);
        // Sharing goes through the Facebook ShareDialog, whose last shared content carries the
        // app's download link.
        assertEquals("garvolin.co/download", com.facebook.share.widget.ShareDialog.getLastShared().getContentUrl().toString());
        click(activity, R.id.tvContinue);

        Intent next = waitForNextActivity(activity);
        assertEquals(WriteTitleActivity.class.getName(), next.getComponent().getClassName());
        java.util.ArrayList<User> authors = next.getParcelableArrayListExtra(WriteTitleActivity.EXTRA_AUTHORS);
        assertEquals(p + "ines", authors.get(0).getUsername());
        assertEquals(1, authors.size());
    }

    /** J26: no Facebook friends is no error; friends on the Graph API's second page (1000 a page) are listed too. */
    @Test
    public void facebookFriendsPastTheFirstPageAndNone() throws Exception {
        facebookFriends(java.util.Collections.emptyList());
        as(newName("lia"), true);
        launch(CreateFacebookActivity.class, new Intent());
        // The friends search is done once its dialog closes; with no friends, no toast may follow.
        waitFor("the friends search", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        String p = newName("fp");
        java.util.List<String> ids = new java.util.ArrayList<>();
        // The loop makes 1001 ids, 0 to 1000. At 1000 a page, id p+1000 lands on the second page;
        // only the first and the last are registered, so both pages must be read to list two rows.
        for (int i = 0; i <= 1000; i++) {
            ids.add(p + i);
        }
        facebookFriends(ids, p + 0, p + 1000);
        CreateFacebookActivity activity = launch(CreateFacebookActivity.class, new Intent());
        waitFor("friends", () -> rows(activity, R.id.listUsernames).size() == 2);
        assertEquals(java.util.Arrays.asList(p + 0, p + 1000), rows(activity, R.id.listUsernames));
    }

    /** J26 rule: three friends are one too many; backing out of the shop that message links to keeps the friends screen. */
    @Test
    public void backFromTheShopKeepsTheFacebookFriends() throws Exception {
        String p = newName("fs");
        // All three friends are registered, so three rows show and ticking all of them passes the
        // limit of two.
        facebookFriends(java.util.Arrays.asList(p + "lea", p + "max", p + "ned"), p + "lea", p + "max", p + "ned");
        as(newName("lou"), true);
        CreateFacebookActivity activity = launch(CreateFacebookActivity.class, new Intent());
        waitFor("friends", () -> rows(activity, R.id.listUsernames).size() == 3);
        for (String f : rows(activity, R.id.listUsernames)) {
            clickRow(activity, R.id.listUsernames, f, R.id.checkboxUser);
        }
        click(activity, R.id.tvContinue);
        TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvErrorMessage);
        android.text.Spanned text = (android.text.Spanned) msg.getText();
        // The first ClickableSpan of the error message is its "shop" link.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(msg); // "shop"
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult shop = shadowOf(activity).getNextStartedActivityForResult();
        // The shop is started for a result with request code 10.
        assertEquals(10, shop.requestCode);
        // A cancelled return from the shop must leave the friends screen open.
        shadowOf(activity).receiveResult(shop.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
    }

    /** The stand-in's Facebook friends, each id shown as its name; the registered ones get an account of that name. */
    private static void facebookFriends(java.util.List<String> ids, String... registered) throws Exception {
        // Each id serves as the friend's name and, for the registered ones, as username and
        // Facebook token.
        org.json.JSONArray graph = new org.json.JSONArray();
        for (String id : ids) {
            graph.put(new org.json.JSONObject().put("id", id).put("name", id)
                    .put("picture", new org.json.JSONObject().put("data", new org.json.JSONObject().put("url", "http://127.0.0.1:1/"))));
        }
        for (String id : registered) {
            com.garvolin.core.model.UserToCreate u = new com.garvolin.core.model.UserToCreate();
            u.setUsername(id);
            u.setFacebookAccessToken(id);
            assertTrue(com.garvolin.core.backend.Services.getRestService().fbCreateAccount(u).execute().isSuccessful());
        }
        com.facebook.GraphRequest.setFriends(graph);
        // Clears the friends kept from an earlier search, so the screen queries the new list.
        com.garvolin.core.backend.FacebookHelper.needFriendsReset();
    }

    /** J27: two authors take turns; the co-author posts 280 characters with an EXTENDER (which can't be dropped then), the creator a plain post. */
    @Test
    public void authorsTakeTurnsWithAndWithoutABooster() throws Exception {
        String ann = newName("ada"), bob = newName("bo");
        createAccount(bob);
        as(ann, true);
        // The story starts with its creator's post, so after the two posts below there are three
        // and it is the co-author's turn.
        com.garvolin.core.model.Story duo = duoStory(bob);
        String id = duo.getId();
        as(bob, false);
        assertNotNull(BackendManager.createPost("Gulls cried.", id, null, null, false));
        as(ann, false);
        assertNotNull(BackendManager.createPost("The boat came in.", id, null, null, false));
        as(bob, false);
        // The co-author buys one EXTENDER, which the post below uses up.
        assertNotNull(BackendManager.buyBooster(com.garvolin.core.model.enums.Boosters.EXTENDER, 1));
        StoryActivity story = StoryLifecycleJobsTest.openFromYourMove(duo.getTitle()); // 3 posts, my turn
        type(story, ""); // once the post to compose shows
        // Row 2 of the booster list is the EXTENDER; its first line is the toggle.
        clickAt(story, R.id.listBooster, 2, R.id.firstLine); // EXTENDER
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Thirty times "The sea. " is 270 characters, 269 once trimmed; with " Now! Gone." (11)
        // the post is 280, as asserted below.
        String longPost = new String(new char[30]).replace("\0", "The sea. ").trim() + " Now! Gone.";
        type(story, longPost);
        // The second click tries to drop the EXTENDER, which a 280-character post may not do.
        clickAt(story, R.id.listBooster, 2, R.id.firstLine); // EXTENDER off: refused for 280 characters
        assertEquals(story.getString(R.string.deselect_extender_error), errorText());
        ShadowDialog.getLatestDialog().dismiss();
        click(story, R.id.tvSubmit);
        // Submission is awaited at the server: the fourth post must appear.
        waitFor("the post", () -> server.story(id, null).getAsJsonArray("posts").size() == 4);

        JsonObject post = lastPost(id);
        assertEquals(bob, post.get("creatorUsername").getAsString());
        assertEquals(longPost, post.get("text").getAsString());
        assertEquals(280, longPost.length());
        assertEquals("EXTENDER", post.get("boosterId").getAsString());
        // The single EXTENDER bought is used up by the post.
        assertEquals(0, server.user(bob).getAsJsonObject("boosters").get("EXTENDER").getAsInt());
        waitFor("submit hidden", () -> story.findViewById(R.id.tvSubmit).getVisibility() != View.VISIBLE);

        as(ann, false);
        StoryActivity mine = StoryLifecycleJobsTest.openFromYourMove(duo.getTitle());
        type(mine, "Then the tide came back.");
        click(mine, R.id.tvSubmit);
        waitFor("the fifth post", () -> server.story(id, null).getAsJsonArray("posts").size() == 5);
        assertFalse(lastPost(id).has("boosterId"));
        // After the creator's plain post, the turn goes back to the co-author.
        assertEquals(bob, server.story(id, null).get("usernameOnTurn").getAsString());
    }

    /** J27 mistakes: a booster I lack is refused; a blank post can't be sent or end the story; a post after my turn gets the server's refusal. */
    @Test
    public void blankAndOutOfTurnPostsAreRefused() throws Exception {
        String ann = newName("eva"), bob = newName("ugo");
        createAccount(bob);
        as(ann, true);
        // Creator's post plus the co-author's post below makes it the creator's turn, with two
        // posts.
        String id = duoStory(bob).getId();
        as(bob, false);
        assertNotNull(BackendManager.createPost("Bob writes.", id, null, null, false));
        as(ann, false);
        StoryActivity story = openStory(id);
        // Whitespace alone counts as blank, so submit stays disabled.
        type(story, "   ");
        assertFalse(story.findViewById(R.id.tvSubmit).isEnabled());
        // Row 1 is BOOM, which this user does not own.
        clickAt(story, R.id.listBooster, 1, R.id.firstLine); // BOOM, not owned
        assertEquals("You have no booster of this kind. Get more in the shop.", errorText());
        // The button in the posts grid's compose row is refused with a toast while the post is
        // blank.
        layOut(story, R.id.gridPosts).findViewById(R.id.tvButton).performClick();
        assertEquals("No edited text for this post", waitForToast());

        // Posting through the API uses the user's turn, so the post typed on the screen next comes
        // out of turn.
        assertNotNull(BackendManager.createPost("Ann writes elsewhere.", id, null, null, false));
        type(story, "Ann writes here too.");
        click(story, R.id.tvSubmit);
        waitFor("refusal", () -> "It is not your turn".equals(ShadowToast.getTextOfLatestToast()));
        // The refused post leaves three posts at the server: the creator's, the co-author's and
        // the API post.
        assertEquals(3, server.story(id, null).getAsJsonArray("posts").size());
    }

    /** J28: a random story in another language shows up after switching the flag; joining it makes it my turn. */
    @Test
    public void randomStoryFoundByLanguageIsJoined() throws Exception {
        String ann = newName("rae"), bob = newName("sid");
        createAccount(bob);
        as(ann, true);
        // With the locale set to "pl", the story created without co-authors is a random story in
        // Polish.
        assertTrue(BackendManager.updateLocale("pl"));
        String title = newName("Las ");
        String id = BackendManager.createStoryV020(null, title, "W lesie stal dom.", null, null, false, null, "FANTASY").getId();
        as(bob, false);
        assertTrue(BackendManager.confirmAge()); // the toolbar (the flag) works once the age is confirmed
        as(bob, false);
        CreateRandomActivity random = launch(CreateRandomActivity.class, new Intent());
        // The list in the default language must load at least two rows, and the Polish story must
        // not be among them.
        waitFor("random list", () -> layOut(random, R.id.listStories).getChildCount() >= 2);
        assertFalse(rows(random, R.id.listStories).contains(title));
        waitFor("flag", () -> random.findViewById(R.id.ivFlag).getVisibility() == View.VISIBLE);
        click(random, R.id.ivFlag);
        // Rows of the language list are matched by the language's own name, here Polish in Polish.
        clickRow(random, R.id.hiddenList, new java.util.Locale("pl").getDisplayLanguage(new java.util.Locale("pl")), 0);
        clickRow(random, R.id.listStories, title, R.id.root);

        Intent next = waitForNextActivity(random);
        // The story opens in the state for checking a random story, which offers Join instead of
        // Submit.
        assertEquals(StoryActivity.STORY_STATE_USER_CHECKING_RANDOM, next.getIntExtra(StoryActivity.EXTRA_STORY_STATE, 0));
        StoryActivity story = launch(StoryActivity.class, next);
        TextView submit = (TextView) story.findViewById(R.id.tvSubmit);
        assertEquals("Join", submit.getText().toString());
        click(story, R.id.tvSubmit);
        // The button turns to Submit once the join has gone through.
        waitFor("joined", () -> "Submit".equals(submit.getText().toString()));
        JsonObject joined = server.story(id, null);
        assertEquals(java.util.Arrays.asList(ann, bob), usernames(joined.getAsJsonArray("authors")));
        // The joiner is appended after the creator and is now on turn.
        assertEquals(bob, joined.get("usernameOnTurn").getAsString());
    }

    /** J28 rule: with five running stories, joining shows the story limit dialog and the story stays as it was. */
    @Test
    public void joiningASixthStoryShowsTheStoryLimitDialog() throws Exception {
        String ann = newName("tea"), bob = newName("ulf");
        createAccount(bob);
        as(ann, true);
        // A random story with its creator as its only author.
        String id = BackendManager.createStoryV020(null, newName("Full "), "Alone.", null, null, false, null, "MYSTERY").getId();
        as(bob, false);
        for (int i = 0; i < 5; i++) {
            assertNotNull(BackendManager.createStorySingle("Busy " + i, "Post " + i, null, null, false, null, "COMEDY"));
        }
        as(bob, false);
        // Bob opens it the way a random story to join is opened.
        StoryActivity story = launch(StoryActivity.class, com.garvolin.utils.NavigationUtil
                .prepareIntentForRandomStoryToJoin(RuntimeEnvironment.getApplication(), BackendManager.loadStoryById(id)));
        click(story, R.id.tvSubmit);

        TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvCreateStoryMsg);
        assertTrue(msg.getText().toString(), msg.getText().toString().startsWith("You can join up to 5 stories at once."));
        // The refused join leaves the story with its one author.
        assertEquals(1, server.story(id, null).getAsJsonArray("authors").size());
    }

    /** J29: from an empty random list (or the toolbar's +) a new random story is written in the list's language. */
    @Test
    public void newRandomStoryStartsFromTheRandomList() throws Exception {
        String me = newName("vic");
        as(me, true);
        // Pref 2 sets the random list's language, which the new story is then written in.
        PrefsUtil.setSettingValueString(2, "nl");
        CreateRandomActivity random = launch(CreateRandomActivity.class, new Intent());
        click(random, R.id.ivCreateNew);
        assertEquals(WriteTitleActivity.class.getName(), waitForNextActivity(random).getComponent().getClassName());
        // A null text clicks the button in the first row that shows btnCreateStory, which the
        // empty list offers.
        clickRow(random, R.id.listStories, null, R.id.btnCreateStory);

        Intent next = waitForNextActivity(random);
        assertEquals("nl", next.getStringExtra(WriteTitleActivity.EXTRA_INITIAL_LOCALE));
        // With no authors passed, the title screen creates a random story.
        assertNull(next.getParcelableArrayListExtra(WriteTitleActivity.EXTRA_AUTHORS));
        assertEquals("nl", PrefsUtil.getSettingValueString(6));
        String title = newName("Toeval ");
        createStory(launch(WriteTitleActivity.class, next), title);
        JsonObject story = server.story(title, null);
        assertEquals("RANDOM", story.get("type").getAsString());
        assertEquals("nl", story.get("locale").getAsString());
        assertEquals(java.util.Collections.singletonList(me), usernames(story.getAsJsonArray("authors")));
    }

    /** J30: my last post opens for editing with its text; cancel keeps it, submit replaces it at the server. */
    @Test
    public void myLastPostIsEdited() throws Exception {
        String bob = newName("wes");
        createAccount(bob);
        as(newName("xia"), true);
        String id = duoStory(bob).getId();
        StoryActivity story = openStory(id);
        // A null text finds the row whose edit icon is visible, which is the user's last post.
        clickRow(story, R.id.gridPosts, null, R.id.ivEditPost);
        assertEquals("It began at the harbour.", editText(story));
        type(story, "Something else entirely.");
        // tvEdit here cancels the edit; the compose field goes away and the server keeps the old
        // text.
        click(story, R.id.tvEdit); // cancel
        assertNull(layOut(story, R.id.gridPosts).findViewById(R.id.editPost));
        assertEquals("It began at the harbour.", lastPost(id).get("text").getAsString());

        clickRow(story, R.id.gridPosts, null, R.id.ivEditPost);
        type(story, "It began at the old harbour.");
        click(story, R.id.tvSubmit);
        waitFor("edited", () -> "It began at the old harbour.".equals(lastPost(id).get("text").getAsString()));
        // Editing replaces the post: the story still has one post.
        assertEquals(1, server.story(id, null).getAsJsonArray("posts").size());
        waitFor("shown", () -> layOut(story, R.id.gridPosts).findViewById(R.id.editPost) == null);
        assertEquals("It began at the old harbour.", ((TextView) layOut(story, R.id.gridPosts).findViewById(R.id.tvPost))
                .getText().toString());
    }

    /** J30 mistake: once the co-author has posted, my edit of the older post gets the server's refusal. */
    @Test
    public void editingAfterTheNextPostIsRefused() throws Exception {
        String ann = newName("yan"), bob = newName("zoe");
        createAccount(bob);
        as(ann, true);
        String id = duoStory(bob).getId();
        StoryActivity story = openStory(id);
        // Editing is opened before the co-author posts, so the submit below edits a post that is
        // no longer the last.
        clickRow(story, R.id.gridPosts, null, R.id.ivEditPost);
        as(bob, false);
        assertNotNull(BackendManager.createPost("Zoe was quicker.", id, null, null, false));
        as(ann, false);
        type(story, "Too late now.");
        click(story, R.id.tvSubmit);

        waitFor("refusal", () -> "Only your last post can be edited".equals(ShadowToast.getTextOfLatestToast()));
        // The server refused the edit, so the first post keeps its original text.
        assertEquals("It began at the harbour.", server.story(id, null).getAsJsonArray("posts").get(0).getAsJsonObject()
                .get("text").getAsString());
    }

    // helpers

    /** Logs in as another user, dropping the inventory cache as logging out does. */
    private static User as(String name, boolean create) throws Exception {
        // Cleared first so that inventory cached for the previous user is not carried over.
        InventoryManager.resetUserInventory();
        return loginAs(name, create);
    }

    private static void chooseGenre(final android.app.Activity activity, final String genre) throws Exception {
        // The genres arrive asynchronously; the genre picker is opened only once at least one is
        // loaded.
        waitFor("genres", () -> com.garvolin.utils.SelectableElementHelper.getInstance().getGenres().size() > 0);
        click(activity, R.id.tvGenre);
        clickRow(activity, R.id.hiddenList, genre, 0);
    }

    private static void createStory(WriteTitleActivity activity, String title) throws Exception {
        ((EditText) activity.findViewById(R.id.editStoryTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.editPost)).setText("The first post of " + title);
        chooseGenre(activity, "Comedy");
        click(activity, R.id.tvSubmit);
        // Waiting for the next screen makes sure the story exists at the server before the caller
        // reads it.
        waitForNextActivity(activity);
    }

    /**
     * Builds a story with one co-author given by username; the creator's first post is the text
     * the edit tests check.
     */
    private static com.garvolin.core.model.Story duoStory(String coAuthor) {
        User u = new User();
        u.setUsername(coAuthor);
        com.garvolin.core.model.Story story = BackendManager.createStoryV020(java.util.Collections.singletonList(u),
                newName("Duo "), "It began at the harbour.", null, null, false, null, "ADVENTURE");
        assertNotNull(story);
        return story;
    }

    /** Opens the story as the lists do (NavigationUtil.prepareIntentForExistingStory). */
    private static StoryActivity openStory(String id) {
        return launch(StoryActivity.class, com.garvolin.utils.NavigationUtil.prepareIntentForExistingStory(
                RuntimeEnvironment.getApplication(), BackendManager.loadStoryById(id)));
    }

    /** Clicks the view in the row at the position of a list shown among the story's posts. */
    private static void clickAt(android.app.Activity activity, int listId, int position, int viewId) throws Exception {
        // A view holder exists only after layout, and inPosts lays the posts grid out again on
        // each call, so the condition is retried until the row is bound.
        waitFor("row " + position, () -> inPosts(activity, listId) != null
                && inPosts(activity, listId).findViewHolderForAdapterPosition(position) != null);
        inPosts(activity, listId).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        idle();
    }

    private static RecyclerView inPosts(android.app.Activity activity, int listId) {
        // These lists sit inside a row of the posts grid, so they are found through that grid
        // after it is laid out.
        return (RecyclerView) layOut(activity, R.id.gridPosts).findViewById(listId);
    }

    private static void type(StoryActivity activity, String text) throws Exception {
        // The compose field only appears once the posts have loaded and it is the user's move.
        waitFor("post to compose", () -> layOut(activity, R.id.gridPosts).findViewById(R.id.editPost) != null);
        ((EditText) layOut(activity, R.id.gridPosts).findViewById(R.id.editPost)).setText(text);
        // Idling lets the screen react to the new text, such as enabling or disabling submit.
        idle();
    }

    private static String editText(StoryActivity activity) throws Exception {
        waitFor("post to compose", () -> layOut(activity, R.id.gridPosts).findViewById(R.id.editPost) != null);
        return ((EditText) layOut(activity, R.id.gridPosts).findViewById(R.id.editPost)).getText().toString();
    }

    private static String errorText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvErrorMessage)).getText().toString();
    }

    private static JsonObject lastPost(String id) {
        com.google.gson.JsonArray posts = server.story(id, null).getAsJsonArray("posts");
        // The last element of the server's posts array is taken as the newest post.
        return posts.get(posts.size() - 1).getAsJsonObject();
    }

    private static java.util.List<String> usernames(com.google.gson.JsonArray users) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Names are kept in the server's order, so callers can check the order of authors.
        for (com.google.gson.JsonElement u : users) {
            names.add(u.getAsJsonObject().get("username").getAsString());
        }
        return names;
    }

    /** The texts (R.id.tvText, R.id.tvTitle) of the list's rows, after laying it out. */
    private static java.util.List<String> rows(android.app.Activity activity, int listId) {
        RecyclerView list = layOut(activity, listId);
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Only laid-out children are read, so rows that fall outside the 8000-pixel height are
        // left out; a row showing both views adds two texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.tvText, R.id.tvTitle}) {
                View tv = list.getChildAt(i).findViewById(id);
                if (tv instanceof TextView) {
                    texts.add(((TextView) tv).getText().toString());
                }
            }
        }
        return texts;
    }

    private static RecyclerView layOut(android.app.Activity activity, int listId) {
        // Idling first applies pending adapter updates before the list is measured.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // An exact 1000×8000 size makes the RecyclerView create child views for as many rows as
        // fit, even without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list;
    }

    /** Clicks the view (the row itself for 0) in the list row showing the text (any row showing the view for null). */
    private static void clickRow(android.app.Activity activity, int listId, String text, int viewId) throws Exception {
        // The row is searched again after the wait, since each layOut may rebind the rows.
        waitFor("row " + text, () -> findRow(layOut(activity, listId), text, viewId) != null);
        View row = findRow(layOut(activity, listId), text, viewId);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        idle();
    }

    private static View findRow(RecyclerView list, String text, int viewId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // With no text, the first row whose requested view is visible is returned.
            if (text == null) {
                View v = row.findViewById(viewId);
                if (v != null && v.getVisibility() == View.VISIBLE) {
                    return row;
                }
                continue;
            }
            // Otherwise a row matches when its tvText, tvUsername or tvTitle equals the text
            // exactly; null is returned if none does.
            for (int id : new int[]{R.id.tvText, R.id.tvUsername, R.id.tvTitle}) {
                View tv = row.findViewById(id);
                if (tv instanceof TextView && text.equals(((TextView) tv).getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }
}
