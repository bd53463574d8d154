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
import org.robolectric.shadows.ShadowDialog;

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
        as(newName("cara"), true);
        PrefsUtil.setSettingValueString(1, "pl");
        CreateStoryActivity activity = launch(CreateStoryActivity.class, new Intent());
        int[] ids = {R.id.tvCreateSingle, R.id.tvCreateRandom, R.id.tvCreateUsername, R.id.tvCreateFriends, R.id.tvCreateFacebook};
        Class<?>[] screens = {WriteTitleActivity.class, CreateRandomActivity.class, CreateUsernameActivity.class,
                CreateUsernameActivity.class, CreateFacebookActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(activity, ids[i]);
            Intent next = waitForNextActivity(activity);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(ids[i] == R.id.tvCreateFriends, next.getBooleanExtra("EXTRA_SHOW_FRIENDS", false));
            if (i == 0) {
                assertTrue(next.getBooleanExtra(WriteTitleActivity.EXTRA_IS_SINGLE_MODE, false));
                assertEquals("pl", next.getStringExtra(WriteTitleActivity.EXTRA_INITIAL_LOCALE));
            }
        }
        assertEquals("pl", PrefsUtil.getSettingValueString(6));
    }

    /** J23 rule: with five running stories and no upgrade, creating shows the story limit dialog instead. */
    @Test
    public void sixthStoryShowsTheStoryLimitDialog() throws Exception {
        String name = newName("dora");
        as(name, true);
        for (int i = 0; i < 5; i++) {
            assertNotNull(BackendManager.createStorySingle("Limit " + i, "Post " + i, null, null, false, null, "COMEDY"));
        }
        as(name, false);
        CreateStoryActivity activity = launch(CreateStoryActivity.class, new Intent());
        click(activity, R.id.tvCreateUsername);

        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String msg = ((TextView) dialog.findViewById(R.id.tvCreateStoryMsg)).getText().toString();
        assertTrue(msg, msg.startsWith("You can play up to 5 stories at once."));
    }

    /** J24: title, first post and genre create a solo story at the server, which then opens for writing. */
    @Test
    public void writeTitleCreatesASoloStory() throws Exception {
        String name = newName("emil");
        as(name, true);
        WriteTitleActivity activity = launch(WriteTitleActivity.class, new Intent()
                .putExtra(WriteTitleActivity.EXTRA_IS_SINGLE_MODE, true)
                .putExtra(WriteTitleActivity.EXTRA_INITIAL_LOCALE, "sv"));
        String title = newName("Moon ");
        ((EditText) activity.findViewById(R.id.editStoryTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.editPost)).setText("  a fox found the moon in a well.  ");
        chooseGenre(activity, "Horror");
        click(activity, R.id.tvSubmit);

        Intent next = waitForNextActivity(activity);
        assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(StoryActivity.EXTRA_USER_CHANGE, false));
        JsonObject story = server.story(title, null);
        assertEquals("SOLO", story.get("type").getAsString());
        assertEquals("HORROR", story.get("genre").getAsString());
        assertEquals("sv", story.get("locale").getAsString());
        assertEquals("a fox found the moon in a well.", story.getAsJsonArray("posts").get(0).getAsJsonObject()
                .get("text").getAsString());
        assertEquals(1, server.user(name).get("currentStoriesCount").getAsInt());
    }

    /** J24 mistake: submitting without genre and first post names them and creates nothing. */
    @Test
    public void missingFieldsAreNamedAndNothingIsCreated() throws Exception {
        String name = newName("finn");
        as(name, true);
        WriteTitleActivity activity = launch(WriteTitleActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.editStoryTitle)).setText("Half a story");
        click(activity, R.id.tvSubmit);

        String toast = waitForToast();
        assertTrue(toast, toast.contains(activity.getString(R.string.genre)));
        assertTrue(toast, toast.contains(activity.getString(R.string.first_post)));
        assertFalse(toast, toast.contains(activity.getString(R.string.title)));
        assertNull(server.story("Half a story", name));
    }

    // helpers

    /** Logs in as another user, dropping the inventory cache as logging out does. */
    private static User as(String name, boolean create) throws Exception {
        InventoryManager.resetUserInventory();
        return loginAs(name, create);
    }

    private static void chooseGenre(final android.app.Activity activity, final String genre) throws Exception {
        waitFor("genres", () -> com.garvolin.utils.SelectableElementHelper.getInstance().getGenres().size() > 0);
        click(activity, R.id.tvGenre);
        clickItem((RecyclerView) activity.findViewById(R.id.hiddenList), genre);
    }

    /** Lays the list out and clicks the row showing the text. */
    private static void clickItem(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView tv = (TextView) row.findViewById(R.id.tvText);
            if (tv != null && text.equals(tv.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
