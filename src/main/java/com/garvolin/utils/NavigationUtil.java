/*
 * Central navigation for the app's screens. Each to* method builds an Intent with the extras its
 * target screen reads, then hands it to a private navigateToActivity variant, which starts the
 * activity, plays a slide animation and pushes that slide's code onto a static transition stack.
 * popLastTransition later pops this stack to play the reverse slide. Profile and story opens also
 * push their intent onto a static queue, which onNavigateBack pops to reopen the previous entry.
 * Both stacks are shared process-wide and are emptied by toHome, backToHome and a task-clearing
 * toLogin, while LoadStoryTask fetches a story from the backend before opening it.
 */
package com.garvolin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;

import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.core.model.SelectableElement;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.gui.activity.CongratulationActivity;
import com.garvolin.gui.activity.LoginActivity;
import com.garvolin.gui.activity.MyStoriesActivity;
import com.garvolin.gui.activity.ShopActivity;
import com.garvolin.gui.activity.SignupActivity;
import com.garvolin.gui.activity.SignupUsernameActivity;
import com.garvolin.gui.activity.YourMoveActivity;
import com.garvolin.gui.activity.bookshelf.BookshelfActivity;
import com.garvolin.gui.activity.bookshelf.SearchActivity;
import com.garvolin.gui.activity.bookshelf.ThemeInfoActivity;
import com.garvolin.gui.activity.create.WriteTitleActivity;
import com.garvolin.gui.activity.instructions.InstructionsActivity;
import com.garvolin.gui.activity.intro.TutorialOnboardActivity;
import com.garvolin.gui.activity.intro.WelcomeActivity;
import com.garvolin.gui.activity.profile.FollowingFollowersActivity;
import com.garvolin.gui.activity.profile.ProfileActivity;
import com.garvolin.gui.activity.settings.ChangePasswordActivity;
import com.garvolin.gui.activity.settings.CheckedElementActivity;
import com.garvolin.gui.activity.settings.InformationActivity;
import com.garvolin.gui.activity.settings.LicensesActivity;
import com.garvolin.gui.activity.settings.SettingsActivity;
import com.garvolin.gui.activity.story.CreateStoryActivity;
import com.garvolin.gui.activity.story.StoryActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * this class refactors all calls to navigate to new activities in the GUI
 * for central use
 */
public class NavigationUtil {
  private static final boolean VERBOSE = false;
  private static final boolean DEBUG_VERBOSE = true;

  public static final int TRANSITION_UNKNOWN = 0;
  public static final int TRANSITION_LEFT_TO_RIGHT = 1;
  public static final int TRANSITION_RIGHT_TO_LEFT = 2;
  /**
   * Stack of transition codes, one pushed per recorded navigation. Forward slides push
   * TRANSITION_LEFT_TO_RIGHT, up or from-left moves push TRANSITION_RIGHT_TO_LEFT, and plain
   * for-result opens push TRANSITION_UNKNOWN. toSignup also reads its size to decide direction.
   */
  private static List<Integer> navigationTransitions = new ArrayList<>();
  /**
   * Stack of profile and story intents, fed by checkQueue and popped by onNavigateBack to replay
   * the previous screen's intent.
   */
  private static List<NavigationQueueItem> navigationQueue = new ArrayList<>();
  /**
   * Time in milliseconds of the last accepted user-picture click; it starts at 0, so the first
   * click always passes the debounce.
   */
  private static long lastPictureClick;

  /** Applies the reverse transition of the popped activity */
  public static void popLastTransition(Activity activity) {
    // On an empty stack nothing is popped and no animation is set. The popped entry is removed
    // even when it is TRANSITION_UNKNOWN, which plays nothing but keeps later pops aligned with
    // earlier pushes.
    if (navigationTransitions != null && navigationTransitions.size() > 0) {
      Integer lastTransition = navigationTransitions.remove(navigationTransitions.size() - 1);
      // The opposite slide is played, so a screen entered sliding in from the right leaves sliding
      // out to the right.
      if (TRANSITION_LEFT_TO_RIGHT == lastTransition) {
        transitionRightToLeft(activity);
      }
      else if (TRANSITION_RIGHT_TO_LEFT == lastTransition) {
        transitionLeftToRight(activity);
      }
    }
  }

  /** The incoming activity comes from left and the current view shifts to right */
  public static void transitionRightToLeft(Activity activity) {
    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  /** The incoming activity comes from right and the current view shifts to left */
  private static void transitionLeftToRight(Activity activity) {
    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  /**
   * Request codes passed to startActivityForResult; the calling activity's onActivityResult
   * receives the same value back to tell which screen answered.
   */
  public static final int REQUEST_SHOP = 10;
  public static final int REQUEST_LANGUAGE = 12;
  public static final int REQUEST_GENRE = 14;
  public static final int REQUEST_THEME = 16;

  /**
   * With up set, NavUtils.navigateUpTo returns to the intent's activity instead of pushing a new
   * one, and a right-to-left slide is recorded. Otherwise the intent is started forward with a
   * left-to-right slide. The code pushed always matches the slide played.
   */
  private static void navigateToActivity(Activity activity, boolean up, Intent intent) {
    if (up) {
      NavUtils.navigateUpTo(activity, intent);
      navigationTransitions.add(TRANSITION_RIGHT_TO_LEFT);
      transitionRightToLeft(activity);
    }
    else {
      activity.startActivity(intent);
      navigationTransitions.add(TRANSITION_LEFT_TO_RIGHT);
      transitionLeftToRight(activity);
    }
  }

  /**
   * Same recording as the variant above, but the activity is always started rather than navigated
   * up to, and only the slide direction depends on startFromLeft.
   */
  private static void navigateToActivity(Activity activity, Intent intent, boolean startFromLeft) {
    activity.startActivity(intent);
    if (startFromLeft) {
      navigationTransitions.add(TRANSITION_LEFT_TO_RIGHT);
      transitionLeftToRight(activity);
    }
    else {
      navigationTransitions.add(TRANSITION_RIGHT_TO_LEFT);
      transitionRightToLeft(activity);
    }
  }

  private static void navigateToActivityForResult(Activity activity, Intent intent, int requestCode) {
    // TRANSITION_UNKNOWN is pushed and no animation is overridden, so a later popLastTransition
    // consumes this entry without playing a slide.
    navigationTransitions.add(TRANSITION_UNKNOWN);
    activity.startActivityForResult(intent, requestCode);
  }

  private static void navigateToActivityForResult(Activity activity, Intent intent, int requestCode, boolean startFromLeft) {
    activity.startActivityForResult(intent, requestCode);
    if (startFromLeft) {
      navigationTransitions.add(TRANSITION_LEFT_TO_RIGHT);
      transitionLeftToRight(activity);
    }
    else {
      navigationTransitions.add(TRANSITION_RIGHT_TO_LEFT);
      transitionRightToLeft(activity);
    }
  }

  /**
   * Starts from a fragment so the result goes back to it; nothing is pushed on the transition
   * stack.
   */
  private static void navigateToActivityForResultFromFragment(Fragment fragment, Intent intent, int requestCode) {
    fragment.startActivityForResult(intent, requestCode);
  }

  // navigation logic
  // ------------------------------------------------------------------------------------------------------------------

  /** welcome screen in a fresh task */
  public static void toWelcome(Activity activity) {
    Intent i = new Intent(activity, WelcomeActivity.class);
    // NEW_TASK with CLEAR_TASK drops every activity in the current task before the welcome screen
    // starts. The transition stack is not cleared here, only pushed.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(i);
    navigationTransitions.add(TRANSITION_RIGHT_TO_LEFT);
    transitionRightToLeft(activity);
  }

  /** signup screen */
  public static void toSignup(Activity activity, boolean showBackButton, boolean comeFromLogin) {
    Intent i = new Intent(activity, SignupActivity.class);
    i.putExtra("EXTRA_COME_FROM_LOGIN", comeFromLogin);
    if (showBackButton) {
      i.putExtra("EXTRA_SHOW_BACK_BUTTON", true);
    }
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    // The move counts as backward only when more than one transition has been recorded and the
    // caller came from login. For example, with two recorded entries and comeFromLogin true,
    // navigateUpTo is used with a right-to-left slide. With zero or one entry, or comeFromLogin
    // false, it is a normal forward start.
    boolean isBackward = navigationTransitions.size() > 1 && comeFromLogin;
    // if a user already logged out once and clicked on login, a signup from login is backward,
    // if the user did not log out on purpose, and the login screen pops up automatically,
    // the navigation is always forward

    navigateToActivity(activity, isBackward, i);
  }

  /** username screen after signup */
  public static void toSignupUsername(Activity activity, boolean isGoogleSignIn) {
    Intent i = new Intent(activity, SignupUsernameActivity.class);
    i.putExtra("EXTRA_IS_GOOGLE_SIGN_IN", isGoogleSignIn);
    navigateToActivity(activity, false, i);
  }

  /** instructions screen */
  public static void toInstructions(Activity activity, boolean showNextButton) {
    Intent i = new Intent(activity, InstructionsActivity.class);
    if (showNextButton) {
      i.putExtra("EXTRA_SHOW_NEXT_BUTTON", true);
    }
    navigateToActivity(activity, false, i);
  }

  /** tutorial onboarding screen */
  public static void toTutorialOnboard(Activity activity, Story tutorialStory, boolean isStoryToRead) {
    Intent i = new Intent(activity, TutorialOnboardActivity.class);
    i.putExtra("EXTRA_TUTORIAL_STORY", (Parcelable) tutorialStory);
    i.putExtra("EXTRA_IS_STORY_TO_READ", isStoryToRead);
    navigateToActivity(activity, false, i);
  }

  /** login screen */
  public static void toLogin(Activity activity, boolean clearTask) {toLogin(activity, clearTask, false);}

  /** login screen */
  public static void toLogin(Activity activity, boolean clearTask, boolean forcedFromPrivacyDialog) {
    Intent i = new Intent(activity, LoginActivity.class);
    // EXTRA_BACK_TO_CHOICE is the inverse of clearTask: a login that clears the task reports it
    // cannot go back.
    i.putExtra("EXTRA_BACK_TO_CHOICE", !clearTask);
    i.putExtra("EXTRA_FORCED_LOGOUT_AFTER_PRIVACY_DIALOG", forcedFromPrivacyDialog);
    if (clearTask) {
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      // Both stacks are emptied before navigating, so afterwards the transition stack holds only
      // the login screen's own entry.
      navigationQueue.clear();
      navigationTransitions.clear();
    }
    navigateToActivity(activity, false, i);
  }

  /** home screen, SIDE EFFECT: clears navigation stack */
  public static void toHome(Activity activity) {
    Intent intent = new Intent(activity, BookshelfActivity.class);
    // clears all other activities from stack
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    navigateToActivity(activity, false, intent);
    // Clearing runs after navigateToActivity, so even the entry just pushed is removed and both
    // stacks end empty, matching the fresh task.
    navigationTransitions.clear();
    navigationQueue.clear();
  }

  /** home screen, optionally with a right to left transition */
  public static void toHome(Activity activity, int pendingTransition) {
    Intent intent = new Intent(activity, BookshelfActivity.class);
    // clears all other activities from stack
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    navigateToActivity(activity, false, intent);
    // navigateToActivity has already set a left-to-right slide. A second overridePendingTransition
    // call replaces it with right-to-left only when TRANSITION_RIGHT_TO_LEFT is passed; any other
    // value keeps the forward slide.
    if (pendingTransition == TRANSITION_RIGHT_TO_LEFT) {
      transitionRightToLeft(activity);
    }
    navigationTransitions.clear();
    navigationQueue.clear();
  }

  /** home screen */
  public static void backToHome(Activity activity) {
    Intent intent = new Intent(activity, BookshelfActivity.class);
    // clears all other activities from stack
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Unlike toHome, nothing is pushed before the stacks are cleared, and the slide is always
    // right-to-left.
    activity.startActivity(intent);
    transitionRightToLeft(activity);
    navigationTransitions.clear();
    navigationQueue.clear();
  }

  /** my stories screen */
  public static void toMyStories(Activity activity, boolean startFromLeft) {
    Intent intent = new Intent(activity, MyStoriesActivity.class);
    navigateToActivity(activity, intent, startFromLeft);
  }

  /** your move screen */
  public static void toYourMove(Activity activity, boolean startFromLeft) {
    Intent intent = new Intent(activity, YourMoveActivity.class);
    navigateToActivity(activity, intent, startFromLeft);
  }

  /** settings screen */
  public static void toSettings(Activity activity) {
    Intent intent = new Intent(activity, SettingsActivity.class);
    navigateToActivity(activity, false, intent);
  }

  /** shop screen */
  public static void toShop(Activity activity) {
    Intent intent = new Intent(activity, ShopActivity.class);
    // The shop is opened for a result under REQUEST_SHOP and always with a left-to-right slide,
    // without the bottom-bar extra.
    navigateToActivityForResult(activity, intent, REQUEST_SHOP, true);
  }

  /** shop screen from the bottom bar */
  public static void toShop(Activity activity, boolean startFromLeft) {
    Intent intent = new Intent(activity, ShopActivity.class);
    intent.putExtra("EXTRA_FROM_BOTTOM_BAR", true);
    // Only this overload sets EXTRA_FROM_BOTTOM_BAR; the slide direction follows startFromLeft.
    navigateToActivityForResult(activity, intent, REQUEST_SHOP, startFromLeft);
  }

  /** write a title */
  public static void toWriteTitle(Activity activity, ArrayList<User> otherAuthors, String initialLocale) {
    Intent intent = new Intent(activity, WriteTitleActivity.class);
    intent.putParcelableArrayListExtra("EXTRA_AUTHORS", otherAuthors);
    intent.putExtra("EXTRA_INITIAL_LOCALE", initialLocale);
    navigateToActivity(activity, false, intent);
  }

  /** write a title */
  public static void toWriteTitleSingle(Activity activity, String initialLocale) {
    Intent intent = new Intent(activity, WriteTitleActivity.class);
    intent.putExtra("EXTRA_IS_SINGLE_MODE", true);
    intent.putExtra("EXTRA_INITIAL_LOCALE", initialLocale);
    navigateToActivity(activity, false, intent);
  }

  /** compose a tutorial story and handle edge case of second tutorial step */
  public static void toComposeStoryForTutorial(Activity activity, Story tutorialStory, boolean isFirstTutorialStep) {
    Intent intent = new Intent(activity, StoryActivity.class);
    // The first tutorial step opens the story for reading. Any later step opens it in the user's
    // writing turn, with the matching tutorial-mode extra.
    if (isFirstTutorialStep) {
      intent.putExtra("EXTRA_STORY_STATE", StoryActivity.STORY_STATE_READING);
      intent.putExtra("EXTRA_IS_TUTORIAL", StoryActivity.EXTRA_IS_TUTORIAL_READING);
    }
    else {
      intent.putExtra("EXTRA_STORY_STATE", StoryActivity.STORY_STATE_USER_TURN);
      intent.putExtra("EXTRA_IS_TUTORIAL", StoryActivity.EXTRA_IS_TUTORIAL_WRITING);
    }
    intent.putExtra("EXTRA_STORY", (Parcelable) tutorialStory);
    navigateToActivity(activity, false, intent);
  }

  /** loads the story asynchronously before opening it */
  public static void toComposeStoryForNewlyCreatedStory(BaseActivity activity, Story createdStory) {
    // This constructor marks the story as new, so the opened intent carries EXTRA_USER_CHANGE. Its
    // initialState stays at the int default of 0.
    new LoadStoryTask(activity, createdStory).execute();
  }

  /** loads the story asynchronously before opening it */
  public static void toComposeStoryForExistingStory(BaseActivity activity, Story story) {
    // Passing -1 matches neither special state in doPostExecute, so the story's state is derived
    // from the loaded story by findStoryState.
    new LoadStoryTask(activity, story, -1).execute();
  }

  /** loads the story asynchronously before opening it */
  public static void toComposeStoryForExistingStory(BaseActivity activity, String storyId, boolean finishActivity) {
    // Loads by id alone; with finishActivity true the current activity is finished once the story
    // screen starts, or when the task is cancelled.
    new LoadStoryTask(activity, storyId, -1, finishActivity).execute();
  }

  /** intent for an existing story in its current state */
  public static Intent prepareIntentForExistingStory(Context context, Story story) {
    Intent intent = new Intent(context, StoryActivity.class);
    // The state extra is not fixed but computed from the story itself, so the same method serves
    // stories in any stage.
    intent.putExtra("EXTRA_STORY_STATE", StoryActivity.findStoryState(story));
    intent.putExtra("EXTRA_STORY", (Parcelable) story);
    return intent;
  }

  /** loads the story asynchronously before opening it */
  public static void toPublishedStory(BaseActivity activity, Story story) {
    new LoadStoryTask(activity, story, StoryActivity.STORY_STATE_PUBLISHED).execute();
  }

  /** intent for a published story */
  public static Intent prepareIntentForPublishedStory(Context context, Story story) {
    Intent intent = new Intent(context, StoryActivity.class);
    intent.putExtra("EXTRA_STORY_STATE", StoryActivity.STORY_STATE_PUBLISHED);
    intent.putExtra("EXTRA_STORY", (Parcelable) story);
    return intent;
  }

  /** loads the story asynchronously before opening it */
  public static void toComposeStoryToJoinRandom(BaseActivity activity, Story story) {
    new LoadStoryTask(activity, story, StoryActivity.STORY_STATE_USER_CHECKING_RANDOM).execute();
  }

  /** intent for a random story to join */
  public static Intent prepareIntentForRandomStoryToJoin(Context context, Story story) {
    Intent intent = new Intent(context, StoryActivity.class);
    intent.putExtra("EXTRA_STORY_STATE", StoryActivity.STORY_STATE_USER_CHECKING_RANDOM);
    intent.putExtra("EXTRA_STORY", (Parcelable) story);
    return intent;
  }

  /** information activity */
  public static void toInformation(Activity activity) {
    Intent intent = new Intent(activity, InformationActivity.class);
    navigateToActivity(activity, false, intent);
  }

  /** license activity */
  public static void toLicenses(Activity activity) {
    Intent intent = new Intent(activity, LicensesActivity.class);
    navigateToActivity(activity, false, intent);
  }

  /** change password activity */
  public static void toChangePassword(Activity activity) {
    Intent intent = new Intent(activity, ChangePasswordActivity.class);
    navigateToActivity(activity, false, intent);
  }

  /** congratulations screen */
  public static void toCongratulation(Activity activity, String storyId, String storyTitle, String winner, String booster) {
    Intent intent = new Intent(activity, CongratulationActivity.class);
    intent.putExtra("EXTRA_STORY_ID", storyId);
    intent.putExtra("EXTRA_STORY_WINNER", winner);
    intent.putExtra("EXTRA_STORY_BOOSTER", booster);
    intent.putExtra("EXTRA_STORY_TITLE", storyTitle);
    navigateToActivity(activity, false, intent);
  }

  /** congratulations screen */
  public static void toDummyCongratulation(Activity activity, String storyId, String storyTitle, String winner, String booster) {
    Intent intent = new Intent(activity, CongratulationActivity.class);
    intent.putExtra("EXTRA_STORY_ID", storyId);
    intent.putExtra("EXTRA_STORY_WINNER", winner);
    intent.putExtra("EXTRA_STORY_BOOSTER", booster);
    intent.putExtra("EXTRA_STORY_TITLE", storyTitle);
    navigateToActivity(activity, false, intent);
  }

  /** user profile */
  public static void toUserProfile(Activity activity, User user) {
    Intent intent = new Intent(activity, ProfileActivity.class);
    intent.putExtra("EXTRA_USER", (Parcelable) user);
    // CLEAR_TOP brings an existing ProfileActivity in the back stack forward and removes the
    // activities above it, instead of stacking a second copy. The intent is queued before
    // navigation so onNavigateBack can replay it.
    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    checkQueue(ProfileActivity.class, intent);
    navigateToActivity(activity, false, intent);
  }

  /** user profile */
  public static void toUserProfile(Activity activity, String username) {
    Intent intent = new Intent(activity, ProfileActivity.class);
    intent.putExtra("EXTRA_USERNAME", username);
    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    checkQueue(ProfileActivity.class, intent);
    navigateToActivity(activity, false, intent);
  }


  // other screens
  // ----------------------------------

  /** bookshelf screen */
  public static void toBookshelf(Activity activity, boolean startFromLeft) {
    Intent intent = new Intent(activity, BookshelfActivity.class);
    navigateToActivity(activity, intent, startFromLeft);
  }

  /** search screen */
  public static void toSearch(Activity activity) {
    Intent intent = new Intent(activity, SearchActivity.class);
    navigateToActivity(activity, false, intent);
  }

  /** following / followers screen */
  public static void toFollowingFollowers(Activity activity, boolean isFollowers) {
    Intent intent = new Intent(activity, FollowingFollowersActivity.class);
    intent.putExtra("EXTRA_GET_FOLLOWERS", isFollowers);
    navigateToActivity(activity, false, intent);
  }

  /** create a new story screen */
  public static void toCreateNewStory(Activity activity, boolean startFromLeft) {
    Intent intent = new Intent(activity, CreateStoryActivity.class);
    navigateToActivity(activity, intent, startFromLeft);
  }

  /** theme information screen */
  public static void toThemeInformation(BaseActivity activity) {
    // Uses fab animations instead of slides and records nothing on the transition stack, so
    // popLastTransition is unaffected by this screen.
    activity.startActivity(new Intent(activity, ThemeInfoActivity.class));
    activity.overridePendingTransition(R.anim.fab_in_slow, R.anim.fab_out_slow);
  }

  public static void toThemeSelection(Activity activity) {
    Intent intent = new Intent(activity, CheckedElementActivity.class);
    intent.putExtra("EXTRA_PREFERENCE_ID", PrefsUtil.PREF_CURRENT_THEME);
    intent.putExtra("EXTRA_ANALYTICS_ACTION", "update theme");
    intent.putExtra("EXTRA_ANALYTICS_SCREEN_NAME", "theme screen");
    // CheckedElementActivity is generic: the preference id, analytics labels, title, options and
    // current selection all arrive as extras.
    intent.putExtra("EXTRA_TITLE", activity.getString(R.string.view_modus_header));

    List<SelectableElement> themeElements = new ArrayList<>();
    themeElements.add(createSelectableElement("old", activity.getString(R.string.view_modus_old), -1));
    themeElements.add(createSelectableElement("new", activity.getString(R.string.view_modus_new), -1));
    // The stored theme code is passed as the preselected element id. It is compared against the
    // option ids "old" and "new" set just above.
    String selectedThemeCode = PrefsUtil.getSettingValueString(PrefsUtil.PREF_CURRENT_THEME);
    intent.putExtra("EXTRA_SELECTED_ELEMENT", selectedThemeCode);

    // The raw ArrayList cast resolves to putExtra's Serializable overload, so the option list
    // travels serialized in the intent.
    intent.putExtra("EXTRA_INPUT_ELEMENTS", (ArrayList) themeElements);
    // This uses the for-result variant that records TRANSITION_UNKNOWN and plays no slide; the
    // choice returns under REQUEST_THEME.
    navigateToActivityForResult(activity, intent, REQUEST_THEME);
  }

  private static SelectableElement createSelectableElement(String value, String title, int imageResourceId) {
    SelectableElement element = new SelectableElement();
    element.setId(value);
    element.setText(title);
    // Only a positive resource id is applied; the -1 used for theme options leaves the element
    // without an image.
    if (imageResourceId > 0) {
      element.setImageResourceId(imageResourceId);
    }
    return element;
  }


  // general operations
  // ----------------------------------

  public static boolean checkClickEvent(Activity activity, OnClickLinkEvent event, Runnable runnable, boolean startFromLeft) {
    boolean clickEventHandled = false;
    // Only internal links with one of four exact URLs (LOGIN, SIGNUP, SHOP, LICENSES) are handled,
    // and the caller learns this from the returned flag. In each handled case the optional
    // runnable runs before navigation, so callers can dismiss dialogs or similar first.
    if (event.isInternal() && event.getInternalUrl().equals("LOGIN")) {
      if (runnable != null) {
        runnable.run();
      }
      // A login link opens login without clearing the task, so the navigation stacks stay intact
      // and the login screen can go back.
      NavigationUtil.toLogin(activity, false);
      clickEventHandled = true;
    }
    else if (event.isInternal() && event.getInternalUrl().equals("SIGNUP")) {
      if (runnable != null) {
        runnable.run();
      }
      // comeFromLogin is passed as true, so toSignup treats this as backward whenever more than
      // one transition is recorded.
      NavigationUtil.toSignup(activity, false, true);
      clickEventHandled = true;
    }
    else if (event.isInternal() && event.getInternalUrl().equals("SHOP")) {
      if (runnable != null) {
        runnable.run();
      }
      // Both branches slide in from the right. startFromLeft true opens the plain shop, while
      // false opens it marked as coming from the bottom bar.
      if (startFromLeft) {
        NavigationUtil.toShop(activity);
      }
      else {
        NavigationUtil.toShop(activity, true);
      }
      clickEventHandled = true;
    }
    else if (event.isInternal() && event.getInternalUrl().equals("LICENSES")) {
      if (runnable != null) {
        runnable.run();
      }
      NavigationUtil.toLicenses(activity);
      clickEventHandled = true;
    }
    return clickEventHandled;
  }

  /** ignores repeated clicks within 500 ms */
  public static void onClickedUserPicture(User user, Activity activity) {
    long currentTime = System.currentTimeMillis();
    // A click is accepted only when more than 500 ms have passed since the last accepted one. For
    // example, a click at 1000 is followed by one at 1300, a gap of 300, which is ignored, while
    // one at 1501 is accepted. Ignored clicks do not update the timestamp, so they do not extend
    // the window.
    if (currentTime - lastPictureClick > 500) {
      // Usernames decide the target: the logged-in user's own picture leads to their stories
      // screen with a from-left slide, and any other user's picture leads to that user's profile.
      if (CorePrefsUtil.getLoggedInUser().getUsername().equals(user.getUsername())) {
        NavigationUtil.toMyStories(activity, true);
      }
      else {
        NavigationUtil.toUserProfile(activity, user);
      }
      lastPictureClick = currentTime;
    }
  }

  public static boolean onNavigateBack(Activity activity) {
    boolean restoredQueue = false;
    if (navigationQueue != null && navigationQueue.size() > 0) {
      // The top entry belongs to the screen being left and is dropped first.
      navigationQueue.remove(navigationQueue.size() - 1);
      // If an entry remains, its intent is started again and the reverse of the last slide is
      // played, returning true. For example, with queue [A, B], B is dropped, A is restarted and
      // the result is true. With queue [A], A is dropped, the queue is empty and the result is
      // false, leaving the back press to the caller.
      if (navigationQueue.size() > 0) {
        int lastIndex = navigationQueue.size() - 1;
        activity.startActivity(navigationQueue.get(lastIndex).intent);
        popLastTransition(activity);
        restoredQueue = true;
      }
    }
    return restoredQueue;
  }

  private static void checkQueue(Class className, Intent intent) {
    // avoid queuing the same story twice in a row
    boolean okToAddItem = true;
    if (navigationQueue.size() > 0) {
      NavigationQueueItem previous = navigationQueue.get(navigationQueue.size() - 1);
      // Duplicates are checked only between two consecutive StoryActivity entries; profile intents
      // and mixed pairs are always queued.
      if (previous.className.equals(className) && className.equals(StoryActivity.class))  {
        // A story's id is read from EXTRA_STORY_ID, falling back to the parcelled EXTRA_STORY, for
        // both the new and the previous intent.
        String currentId = intent.getStringExtra("EXTRA_STORY_ID");
        if (currentId == null) {
          Story currentStory = intent.getParcelableExtra("EXTRA_STORY");
          if (currentStory != null) {
            currentId = currentStory.getId();
          }
        }
        String previousId = previous.intent.getStringExtra("EXTRA_STORY_ID");
        if (previousId == null) {
          Story previousStory = previous.intent.getParcelableExtra("EXTRA_STORY");
          if (previousStory != null) {
            previousId = previousStory.getId();
          }
        }
        // The entry is skipped only when both ids are known and equal. If either id is null, the
        // intent is queued even if it shows the same story.
        if (currentId != null && previousId != null && currentId.equals(previousId)) {
          okToAddItem = false;
        }
      }
    }
    if (okToAddItem) {
      NavigationQueueItem item = new NavigationQueueItem(className, intent);
      navigationQueue.add(item);
    }
  }

  /**
   * Holds the target class, used for the duplicate check, and the intent that onNavigateBack
   * restarts.
   */
  private static class NavigationQueueItem {
    Class className;
    Intent intent;
    public NavigationQueueItem(Class className, Intent intent) {
      this.className = className;
      this.intent = intent;
    }
  }

  /**
   * load Asynchronously
   */
  private static class LoadStoryTask extends DialogAsynTask<Void, Void, Story> {
    /**
     * Keeps the int default of 0 when the new-story constructor is used, which matches neither
     * state checked in doPostExecute.
     */
    private int initialState;
    private final String storyId;
    private boolean finishActivity;
    private boolean isNewStory;
    /**
     * Set by onEvent from a backend error posted while the task is registered with EventBus, and
     * read only when the load returns null.
     */
    private OnBackendErrorEvent errorResponse;

    public LoadStoryTask(BaseActivity activity, Story story) {
      super(activity);
      this.storyId = story.getId();
      // Each constructor registers the task with EventBus so backend errors raised during the load
      // reach onEvent. doPostExecute and onCancelled unregister it.
      EventBus.getDefault().register(this);
      isNewStory = true;
    }

    public LoadStoryTask(BaseActivity activity, Story story, int atState) {
      super(activity);
      this.storyId = story.getId();
      this.initialState = atState;
      EventBus.getDefault().register(this);
    }

    public LoadStoryTask(BaseActivity activity, String storyId, int atState, boolean finishActivity) {
      super(activity);
      this.storyId = storyId;
      this.initialState = atState;
      this.finishActivity = finishActivity;
      EventBus.getDefault().register(this);
    }

    @Override
    protected Story doInBackground(Void... nothing) {
      // The token is checked before the request so the story load runs with a valid session, then
      // the story is fetched by id on the background thread.
      BackendManager.checkTokenValidationIfNecessary();
      return BackendManager.loadStoryById(storyId);
    }

    @Override
    protected void doPostExecute(Story loadedStory) {
      // Unregistering first stops later backend errors, unrelated to this load, from reaching this
      // finished task.
      EventBus.getDefault().unregister(this);
      if (loadedStory != null) {
        Intent intent;
        // Only the random-join state gets its own intent; every other initialState, including -1
        // and 0, builds the intent through prepareIntentForExistingStory, whose state extra comes
        // from findStoryState.
        if (initialState == StoryActivity.STORY_STATE_USER_CHECKING_RANDOM) {
          intent = prepareIntentForRandomStoryToJoin(activity, loadedStory);
        }
        else if (initialState == StoryActivity.STORY_STATE_PUBLISHED) {
          intent = prepareIntentForExistingStory(activity, loadedStory);
        }
        else {
          intent = prepareIntentForExistingStory(activity, loadedStory);
        }
        if (isNewStory) {
          intent.putExtra("EXTRA_USER_CHANGE", true);
        }
        // The flag is added to whatever flags the prepared intent already has, so an open
        // StoryActivity is reused instead of stacked.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The intent is queued before navigation so that checkQueue compares it with the previous
        // story entry and skips an immediate repeat of the same story.
        checkQueue(StoryActivity.class, intent);
        navigateToActivity(activity, false, intent);
        // The calling activity is finished only after the story screen has started, so there is
        // always a screen to show.
        if (finishActivity) {
          activity.finish();
        }
      }
      else if (errorResponse != null) {
        ((BaseActivity)activity).manageErrorMessage(errorResponse, R.string.error_backend_unknown, true);
      }
    }

    @Override
    protected void onCancelled(Story story) {
      super.onCancelled(story);
      EventBus.getDefault().unregister(this);
      // take care of finish
      if (finishActivity) {
        activity.finish();
      }
    }

    /**
     * EventBus calls this for every OnBackendErrorEvent posted while the task is registered; only
     * the latest one is kept.
     */
    public void onEvent(OnBackendErrorEvent event) {
      errorResponse = event;
    }
  }

  /**
   * restarts an activity with the given intent
   */
  public static void restartActivity(Activity activity, Intent intent) {
    // The new instance starts before the old one finishes, with fab animations in place of slides;
    // neither navigation stack is touched.
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.fab_in, R.anim.fab_out);
    activity.finish();
  }

  public static void sendIntentToSelectImage(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.choose_from_library)), Constants.REQUEST_SELECT_FILE);
  }
}
