package com.garvolin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvolin.JobTestBase;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.Story;
import com.garvolin.gui.activity.CongratulationActivity;
import com.garvolin.gui.activity.story.StoryActivity;
import com.garvolin.utils.NavigationUtil;
import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoryLifecycleJobsTest extends JobTestBase {

    /** J31: the creator of a solo story ends it with a last post, sees the congratulation, shares it and posts it on Facebook. */
    @Test
    public void endSoloStoryAndShareIt() throws Exception {
        String me = newLoggedInUser("ena").getUsername();
        Story story = BackendManager.createStorySingle("Quiet lake", "The lake was still.", null, null, false, null, "DRAMA");
        StoryActivity activity = openStory(story.getId());
        ((EditText) listView(activity, R.id.editPost)).setText("And then the ice broke.");
        View end = listView(activity, R.id.tvButton);
        assertEquals("End story", ((TextView) end).getText().toString());
        end.performClick();
        confirm(activity, "End the story with this post?");

        Intent next = waitForNextActivity(activity);
        assertEquals(CongratulationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.story(story.getId(), null).get("published").getAsBoolean());
        CongratulationActivity congrats = launch(CongratulationActivity.class, next);
        TextView message = (TextView) congrats.findViewById(R.id.tvCongratulationMsg);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("You won"));

        click(congrats, R.id.ivShare);
        Intent chooser = waitForNextActivity(congrats);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String url = server.url() + "story/" + story.getId();
        assertEquals(me + " invites you to read this story: " + url, send.getStringExtra(Intent.EXTRA_TEXT));
        click(congrats, R.id.ivFacebook);
        waitFor("facebook share", () -> ShareDialog.getLastShared() != null
                && url.equals(String.valueOf(ShareDialog.getLastShared().getContentUrl())));
        click(congrats, R.id.tvContinue);
        assertEquals("com.garvolin.gui.activity.bookshelf.BookshelfActivity",
                shadowOf(congrats).getNextStartedActivity().getComponent().getClassName());
    }

    private static StoryActivity openStory(String id) throws Exception {
        Story story = BackendManager.loadStoryById(id);
        StoryActivity activity = launch(StoryActivity.class,
                NavigationUtil.prepareIntentForExistingStory(RuntimeEnvironment.getApplication(), story));
        waitFor("posts", () -> ((RecyclerView) activity.findViewById(R.id.gridPosts)).getAdapter().getItemCount() > 0);
        return activity;
    }

    /** A view inside the story's list of posts, scrolled into sight. */
    private static View listView(Activity activity, int id) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.gridPosts);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View found = holder == null ? null : holder.itemView.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no " + activity.getResources().getResourceEntryName(id) + " in the list");
    }

    /** Answers yes to the question dialog showing the given text. */
    private static void confirm(Activity activity, String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("question " + question, dialog);
        assertEquals(question, ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        dialog.findViewById(R.id.tvYes).performClick();
        idle();
    }
}
