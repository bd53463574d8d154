/*
 * Shows the options for starting a new story: a single-author story, or a story whose co-authors
 * are picked at random, through Facebook, by username or from friends. One click listener serves
 * all five options. It first checks the user's running story count against the upgrade-dependent
 * limit, then either copies the popular-story locale into the write-story locale and opens the
 * next screen, or shows a story-limit dialog. The dialog reference is shared by the click
 * listener, back handling and link events, and the dialog's close callback clears it. Each resume
 * and five kinds of push notification re-run the inherited checkMyStories.
 */
package com.garvolin.gui.activity.story;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.model.enums.Upgrades;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.activity.create.CreateFacebookActivity;
import com.garvolin.gui.activity.create.random.CreateRandomActivity;
import com.garvolin.gui.activity.create.username.CreateUsernameActivity;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IStoryLimitDialog;

public class CreateStoryActivity extends EventBusActivity {

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;
    private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";

    private int lastThemeChange;
    private View explanationContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_story);

        checkActionBarT2(R.layout.toolbar_t2_bottom);
        setCurrentActionbarComponent(ACTIONBAR_T2_NEW_STORY);

        // These lookups must come after setContentView, because before it the layout holds no
        // views and findViewById returns null.
        tvCreateRandom = (TextView) findViewById(R.id.tvCreateRandom);
        tvCreateFacebook = (TextView) findViewById(R.id.tvCreateFacebook);
        tvCreateUsername = (TextView) findViewById(R.id.tvCreateUsername);
        tvCreateFriends = (TextView) findViewById(R.id.tvCreateFriends);
        tvCreateSingle = (TextView) findViewById(R.id.tvCreateSingle);

        // The same listener is attached to all five options, and it tells them apart only by the
        // clicked view's id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                Class<?> activityClass = null;
                // dialogChecked records that the click matched one of the five known options, so a
                // click on any other id never shows the limit dialog.
                boolean dialogChecked = false;
                boolean maxStoriesCount = false;

                // Without the upgrade only five stories may run at once
                int storyCount = CorePrefsUtil.getLoggedInUser().getCurrentStoriesCount();
                // With no upgrade, a count of 4 still allows a new story and a count of 5 or more
                // blocks it. Owning the REMOVE_STORY_LIMIT upgrade allows any count.
                if (storyCount >= 5 && !InventoryManager.hasUpgrade(Upgrades.REMOVE_STORY_LIMIT.name())) {
                    maxStoriesCount = true;
                }

                // The locale is read before branching but is written to PREF_WRITE_STORY_LOCALE
                // only on a path that actually navigates. A blocked click leaves that setting
                // unchanged.
                String storyLocale = PrefsUtil.getSettingValueString(PrefsUtil.PREF_POPULAR_STORY_LOCALE);

                // A single-author story skips the activityClass lookup and navigates directly,
                // passing the locale to NavigationUtil.
                if (id == R.id.tvCreateSingle) {
                    dialogChecked = true;
                    if (!maxStoriesCount) {
                        PrefsUtil.setSettingValue(PrefsUtil.PREF_WRITE_STORY_LOCALE, storyLocale);
                        NavigationUtil.toWriteTitleSingle(CreateStoryActivity.this, storyLocale);
                        navigatingToOtherScreen = true;
                    }
                } else {
                    if (id == R.id.tvCreateRandom) {
                        activityClass = CreateRandomActivity.class;
                    } else if (id == R.id.tvCreateFacebook) {
                        activityClass = CreateFacebookActivity.class;
                    } else if (id == R.id.tvCreateUsername) {
                        activityClass = CreateUsernameActivity.class;
                    } else if (id == R.id.tvCreateFriends) {
                        activityClass = CreateUsernameActivity.class;
                    }
                    // An unrecognised id leaves activityClass null, so this click neither
                    // navigates nor shows a dialog.
                    dialogChecked = activityClass != null;

                    if (activityClass != null && !maxStoriesCount) {
                        PrefsUtil.setSettingValue(PrefsUtil.PREF_WRITE_STORY_LOCALE, storyLocale);
                        Intent intent = new Intent(CreateStoryActivity.this, activityClass);
                        if (id == R.id.tvCreateFriends) {
                            intent.putExtra(CreateUsernameActivity.EXTRA_SHOW_FRIENDS, true);
                        }
                        startActivity(intent);
                        navigatingToOtherScreen = true;
                    }
                }

                // The customDialog == null check stops repeated taps while over the limit from
                // stacking a second dialog on top of the first.
                if (dialogChecked && maxStoriesCount && customDialog == null) {
                    // The listener is built once, on the first blocked click, and reused for every
                    // later dialog.
                    if (createNewStoryDialogListener == null) {
                        createNewStoryDialogListener = new ICustomDialog.Listener() {

                            @Override
                            public boolean onClickPositiveButton() {
                                return false;
                            }

                            @Override
                            public void onCloseDialog() {
                                // Clearing the reference lets the next blocked click show a new
                                // dialog, and lets back fall through to the normal behaviour.
                                customDialog = null;
                            }
                        };
                    }

                    customDialog = CustomDialogsFactory.showStoryLimitDialog(CreateStoryActivity.this, customDialogContainer,
                            R.string.no_more_stories_msg, createNewStoryDialogListener);
                }
            }
        };

        tvCreateRandom.setOnClickListener(onClickListener);
        tvCreateFacebook.setOnClickListener(onClickListener);
        tvCreateUsername.setOnClickListener(onClickListener);
        tvCreateFriends.setOnClickListener(onClickListener);
        tvCreateSingle.setOnClickListener(onClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so story state is refreshed whenever the screen comes back into
        // view.
        checkMyStories();

        // The screen name must be set on the tracker before sending, so the screen-view hit
        // carries that name.
        mTracker.setScreenName("Create Story Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public int getNavigationBarColorResource() {
        return PrefsUtil.isNewTheme() ? R.color.t2_navigationBar : R.color.blue_light;
    }

    @Override
    public void onBackPressed() {
        // While a limit dialog is open, back only closes it. The activity is left only once the
        // reference has been cleared.
        if (customDialog != null) {
            customDialog.closeDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any open limit dialog is closed through the Runnable handed to checkClickEvent. The flag
     * below is then set whatever checkClickEvent did.
     */
    public void onEvent(OnClickLinkEvent event) {
        NavigationUtil.checkClickEvent(CreateStoryActivity.this, event, new Runnable() {
            @Override
            public void run() {
                if (customDialog != null) {
                    customDialog.closeDialog();
                }
            }
        }, false);

        navigatingToOtherScreen = true;
    }

    private TextView tvCreateRandom;
    private TextView tvCreateFacebook;
    private TextView tvCreateUsername;
    private TextView tvCreateSingle;
    private TextView tvCreateFriends;
    private ICustomDialog.Listener createNewStoryDialogListener;
    private IStoryLimitDialog customDialog;

    /**
     * Delivered on the main thread. Each of the five listed notification types re-runs
     * checkMyStories, and all other types are ignored.
     */
    public void onEventMainThread(OnPushNotificationReceivedEvent event) {
        if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE) {
            checkMyStories();
        } else if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED) {
            checkMyStories();
        } else if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED_INFO) {
            checkMyStories();
        } else if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_MISSED_TURN) {
            checkMyStories();
        } else if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE) {
            checkMyStories();
        }
    }
}
