/*
 * Shows one shared story as a scrolling list of posts and runs the actions the logged-in user can
 * take on it: reading post by post, unlocking, joining, writing, editing the last post, ending,
 * voting, sharing and chatting. The integer storyState is derived from the story and the user by
 * findStoryState. It decides which action-bar elements updateStoryUIByState shows and how
 * updatePostsInView fills the PostsAdapter, including whether a row for composing a post is
 * appended. User input arrives through the adapter listener and onClickActionbarComponent, and
 * most actions start an inner DialogAsynTask. Each task calls BackendManager in the background,
 * keeps backend errors posted on EventBus while it is registered, and on success replaces story,
 * recomputes storyState and redraws both views. Draft text is persisted per story and post number
 * on pause and reloaded when composing, while the saved Bundle carries the story, state, draft,
 * booster and magic word across recreation.
 */
package com.garvolin.gui.activity.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.utils.CommonUtils;
import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.events.OnThemeChangeEvent;
import com.garvolin.core.model.Post;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.model.enums.ReadingState;
import com.garvolin.core.model.enums.StoryType;
import com.garvolin.core.model.enums.Upgrades;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.activity.story.tasks.CancelStoryTask;
import com.garvolin.gui.activity.story.tasks.ChangeReadingStateTask;
import com.garvolin.gui.activity.story.tasks.DenyInvitationTask;
import com.garvolin.gui.activity.story.tasks.KickAuthorTask;
import com.garvolin.gui.activity.story.tasks.ReadNextPostTask;
import com.garvolin.gui.activity.story.tasks.ReportAbuseTask;
import com.garvolin.gui.activity.story.tasks.ShareStoryTask;
import com.garvolin.gui.adapter.PostsAdapter;
import com.garvolin.gui.widgets.ExtendedRecyclerView;
import com.garvolin.utils.ChatHelper;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.ImageZoomHelper;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ShareUtil;
import com.garvolin.utils.SoftKeyboardUtil;
import com.garvolin.utils.TutorialUtils;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorOverlayDialog;
import com.garvolin.utils.dialogs.interfaces.IListSelectionDialog;
import com.garvolin.utils.dialogs.interfaces.IStoryLimitDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoryActivity extends EventBusActivity {

    public static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    public static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    /**
     * Keys read from the launching Intent. EXTRA_STORY, EXTRA_USER_CHANGE, EXTRA_AUTHORS and
     * EXTRA_STORY_STATE are also written to the saved Bundle, and in onCreate a value found in the
     * Bundle wins over the one in the Intent.
     */
    public static final String EXTRA_STORY = "EXTRA_STORY";
    public static final String EXTRA_USER_CHANGE = "EXTRA_USER_CHANGE";
    public static final String EXTRA_STORY_ID = "EXTRA_STORY_ID";
    public static final String EXTRA_AUTHORS = "EXTRA_AUTHORS";
    public static final String EXTRA_COVER_IMAGE = "EXTRA_COVER_IMAGE";
    public static final String EXTRA_START_WITH_ONCE_UPON_A_TIME = "EXTRA_START_WITH_ONCE_UPON_A_TIME";
    public static final String EXTRA_STORY_STATE = "EXTRA_STORY_STATE";
    public static final String EXTRA_JOINED = "EXTRA_JOINED";

    /**
     * Values stored in storyState. 0 is not among them, and onCreate treats 0 as "not supplied"
     * and derives a state with findStoryState. updateStoryUIByState, enableButtons, onPause and
     * several click handlers each test explicit sets of these numbers, so a new state needs
     * handling in each of them.
     */
    public static final int STORY_STATE_PUBLISHED = 3;
    public static final int STORY_STATE_USER_CHECKING_RANDOM = 4;
    public static final int STORY_STATE_CREATOR_RANDOM_WAITING_ALL_USERS = 5;
    public static final int STORY_STATE_CREATOR_RANDOM_WAITING_ONE_USER = 6;
    public static final int STORY_STATE_CREATOR_WAITING = 7;
    public static final int STORY_STATE_USER_WAITING = 8;
    public static final int STORY_STATE_USER_TURN = 9;
    public static final int STORY_STATE_CREATOR_TURN = 10;
    public static final int STORY_STATE_LOCKED = 11;
    public static final int STORY_STATE_READING = 12;
    public static final int STORY_STATE_UNKNOWN = 13;
    public static final int STORY_STATE_PUBLISHED_CREATOR = 14;
    public static final int STORY_STATE_READING_COMPLETED = 15;
    public static final int STORY_STATE_WRITING_SINGLE = 17;
    public static final int STORY_STATE_EDITING = 18;

    /**
     * Span count of the grid. The span-size lookup gives every item all three spans, so each post
     * takes a full row and the grid lays out as one column.
     */
    private static final int TOTAL_CELLS_PER_ROW = 3;

    /**
     * Values of the EXTRA_IS_TUTORIAL Intent extra, stored in tutorialState. READING and WRITING
     * run the screen without backend loading and change what the submit button does.
     */
    public static final String EXTRA_IS_TUTORIAL = "EXTRA_IS_TUTORIAL";
    public static final int EXTRA_IS_TUTORIAL_FALSE = 0;
    public static final int EXTRA_IS_TUTORIAL_READING = 1;
    public static final int EXTRA_IS_TUTORIAL_WRITING = 2;

    /**
     * Keys used only in the saved Bundle, written by onSaveInstanceState and read back in onCreate
     * or restoreStateIfPossible.
     */
    private static final String EXTRA_CURRENT_TEXT = "EXTRA_CURRENT_TEXT";
    private static final String EXTRA_LAST_STORY_UPDATE = "EXTRA_LAST_STORY_UPDATE";
    private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";
    private static final String EXTRA_HAS_SHOWN_COVER = "EXTRA_HAS_SHOWN_COVER";
    private static final String EXTRA_MAGIC_WORD = "EXTRA_MAGIC_WORD";
    private static final String EXTRA_SELECTED_BOOSTER = "EXTRA_SELECTED_BOOSTER";
    /**
     * Key written into this activity's own Intent, not the Bundle, each time scrolling comes to
     * rest. onCreate reads it into initialScrollY, which is applied only in tutorial mode.
     */
    private static final String EXTRA_SCROLLING_POSITION = "EXTRA_SCROLLING_POSITION";

    /**
     * Key also kept in the activity's Intent. It is set once the change-theme tutorial has been
     * scheduled, so the explanation is not queued again.
     */
    private static final String EXTRA_HAS_SHOWN_CHANGE_THEME_TUTORIAL = "EXTRA_HAS_SHOWN_CHANGE_THEME_TUTORIAL";

    /**
     * Draft text used to seed the compose row. It comes from the saved Bundle, from persisted
     * drafts or from the editor itself, and it is reset to null after a post is created or edited.
     */
    private String initialText;
    private Story story;
    /**
     * Number of posts revealed while reading. When reading starts it is raised to at least 4, NEXT
     * advances it, and checkLastVisiblePost persists it per story.
     */
    private int lastVisiblePost;
    /**
     * Saved as a Parcelable list in onSaveInstanceState through a cast to ArrayList, so it must
     * hold an ArrayList or null. Both Bundle and Intent getters return one.
     */
    List<User> authors;
    /**
     * The overlay currently shown, or null. Its listener clears the field on close, and
     * onBackPressed, onResume, onPause and onActivityResult forward to it only while it is set.
     */
    private IErrorOverlayDialog errorOverlayDialog;
    private ICustomDialog.Listener errorOverlayDialogListener;
    private ICustomDialog.Listener createNewStoryDialogListener;
    private ExtendedRecyclerView listPosts;
    private PostsAdapter adapter;
    private SoftKeyboardUtil sku;
    private boolean keyboardIsOpen;
    /**
     * Makes the keyboard listener scroll to the compose row once per keyboard opening. It is
     * cleared when the keyboard hides and when a your-move notification arrives.
     */
    private boolean hasFocusedPostToCompose;
    /**
     * userChange is set after the user changed the story on the server (join, post, edit, force
     * continue), and onBackPressed then goes home. hasShownCover is only saved and restored here.
     */
    private boolean userChange, hasShownCover;
    /**
     * One of the STORY_STATE_ values, or 0 before a story is known.
     */
    private int storyState;
    private TutorialUtils tutorialUtils;
    private int tutorialState;
    /**
     * Timestamps read by onPostToComposeDisappear. A recent programmatic scroll, a fling that
     * settled, or a change of the character limit keeps the keyboard from being closed.
     */
    private long lastListScrollingTime, lastScrollStateSettlingTime;
    private long timeMaxCharsChange;

    /**
     * An EditText outside the list. It takes focus when the compose row leaves the screen, when
     * the limit changes and when a post is sent, and closeKeyboardIfOpen closes the keyboard for
     * it.
     */
    private EditText editForFocus;
    /**
     * Time at which the latest FindPostsTask was created. reloadStory refetches when it is 0 or
     * older than the last notification for this story.
     */
    private long lastStoryUpdate;
    /**
     * Lets reloadStory refetch a RANDOM story, which it otherwise skips. Joining and author-change
     * notifications set it, and starting a fetch clears it.
     */
    private boolean forceReload;
    /**
     * True from the creation of a FindPostsTask until its doPostExecute ends. While set,
     * reloadStory starts no second fetch.
     */
    private boolean findingPosts;
    /**
     * Cover image path from the Intent, used for the header until updatePostsInView replaces it
     * with the story's cover thumbnail.
     */
    private String coverPath;
    private ChatHelper chatHelper;

    private IListSelectionDialog listSelectionDialog;
    private IStoryLimitDialog createStoryDialog;
    private ImageZoomHelper imageZoomHelper;
    private SmoothScrollingGridLayoutManager mLayoutManager;
    private boolean touched;
    /**
     * An adapter position, not pixels: the first completely visible item saved under
     * EXTRA_SCROLLING_POSITION.
     */
    private int initialScrollY;
    private ScrollView customDialogContainer;
    private View containerMagicWord;
    private EditText editMagicWord;
    /**
     * userMagicWord is the word confirmed for the SHAKESPEARE booster and sent with a boosted
     * post. currentUserMagicWord is a copy taken when that booster is chosen, which onBackPressed
     * compares against an unconfirmed entry.
     */
    private String userMagicWord, currentUserMagicWord;
    private View tvConfirmMagicWord;
    private boolean withIntroduction;
    private boolean hasShownChangeThemeTutorial;

    /**
     * Colour span and start index used to highlight the magic word inside the formatted magic_word
     * string in the action bar.
     */
    private ForegroundColorSpan magicWordColorSpan;
    private int firstMagicWordChar;

    private TextView tvMagicWordRemainingChars;
    /**
     * Booster restored from the Bundle. Each updatePostsInView hands it to the adapter until the
     * first accepted booster click clears it.
     */
    private Boosters initialBooster;
    /**
     * Set on return from the shop, so that the next reloadScreen skips one story reload and only
     * clears the flag.
     */
    private boolean comingFromShop;

    /**
     * Computed in updateStoryUIByState for USER_TURN and USER_WAITING. It picks the reject or
     * leave wording and decides which flag DenyInvitationTask gets.
     */
    private boolean showRejectInvitation;
    /**
     * Set whenever the EDITING layout is shown. The next compose row in updatePostsInView then
     * loads the persisted draft of the next post instead of keeping the edited text.
     */
    private boolean wasEditingLastPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_story);

        // Stays null when nobody is logged in; the author check below then matches no one.
        String username = null;
        if (CorePrefsUtil.isLoggedIn()) {
            final User loggedInUser = CorePrefsUtil.getLoggedInUser();
            username = loggedInUser.getUsername();
        }

        // Each value prefers the saved Bundle over the Intent. Recreation therefore keeps what
        // changed during this session, such as a story replaced by a backend task or a state
        // switched to EDITING.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_STORY)) {
            story = savedInstanceState.getParcelable(EXTRA_STORY);
        } else {
            story = getIntent().getParcelableExtra(EXTRA_STORY);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_USER_CHANGE)) {
            userChange = savedInstanceState.getBoolean(EXTRA_USER_CHANGE);
        } else {
            userChange = getIntent().getBooleanExtra(EXTRA_USER_CHANGE, false);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_HAS_SHOWN_COVER)) {
            hasShownCover = savedInstanceState.getBoolean(EXTRA_HAS_SHOWN_COVER);
        } else {
            hasShownCover = false;
        }

        // Read only from the Intent; the tutorial mode is not written to the Bundle.
        tutorialState = getIntent().getIntExtra(EXTRA_IS_TUTORIAL, EXTRA_IS_TUTORIAL_FALSE);

        final String storyId = getIntent().getStringExtra(EXTRA_STORY_ID);

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_AUTHORS)) {
            authors = savedInstanceState.getParcelableArrayList(EXTRA_AUTHORS);
        } else {
            authors = getIntent().getParcelableArrayListExtra(EXTRA_AUTHORS);
        }

        coverPath = getIntent().getStringExtra(EXTRA_COVER_IMAGE);

        // Defaults to true: without its own introduction, a story with a title gets a header built
        // from the story_header string.
        withIntroduction = getIntent().getBooleanExtra(EXTRA_START_WITH_ONCE_UPON_A_TIME, true);

        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_STORY_STATE)) {
            storyState = savedInstanceState.getInt(EXTRA_STORY_STATE);
        } else {
            storyState = getIntent().getIntExtra(EXTRA_STORY_STATE, 0);
        }

        // 0 means neither source gave a state, so it is derived from the story and the logged-in
        // user. Without a story it stays 0 until FindPostsTask loads one and derives it there.
        if (storyState == 0 && story != null) {
            storyState = findStoryState(story);
        }

        // Starts true when there is no story or in the writing tutorial, so those cases count as
        // contributors without a check. Otherwise it starts false and the loop sets it only when
        // the logged-in username is among the authors.
        boolean currentUserIsContributor = (story != null && tutorialState != EXTRA_IS_TUTORIAL_WRITING) ? false : true;

        if (story != null && tutorialState != EXTRA_IS_TUTORIAL_WRITING) {
            final List<User> authorsList = story.getAuthors();
            if (authorsList != null) {
                for (User author : authorsList) {
                    if (author.getUsername().equals(username)) {
                        currentUserIsContributor = true;
                        break;
                    }
                }
            }
        }

        // Inflates the top and bottom story toolbars. The action-bar element ids used below refer
        // to views inside these layouts.
        checkActionBarT2(R.layout.toolbar_t2_top_story, R.layout.toolbar_t2_bottom_compose_story);

        // The post counter stays visible for unpublished stories only; updateStoryUIByState sets
        // it again later.
        if (storyState != STORY_STATE_PUBLISHED && storyState != STORY_STATE_PUBLISHED_CREATOR) {
            setActionBarElementVisibility(ACTIONBAR_T2_STORY_POST_COUNT, View.VISIBLE);
        }

        // Shared click handler for the magic-word panel. It reacts only to the confirm view's id,
        // so it can be attached to other views without side effects.
        final View.OnClickListener confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tvConfirmMagicWord) {
                    confirmMagicWord();
                }
            }
        };

        customDialogContainer = (ScrollView) findViewById(R.id.dialogContainer);

        containerMagicWord = findViewById(R.id.containerMagicWord);
        tvConfirmMagicWord = findViewById(R.id.tvConfirmMagicWord);
        tvConfirmMagicWord.setOnClickListener(confirmClickListener);

        magicWordColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.t2_blue));
        // The string resource is formatted with a marker substring, and indexOf finds where the
        // inserted word begins. updatePostsInView colours from that index for the length of the
        // real word, which assumes the text before the placeholder does not depend on the word.
        final int MAGIC_WORD_MAX_CHARS = 16;
        String magicWordTemplate = getString(R.string.magic_word, "#asd#");
        firstMagicWordChar = magicWordTemplate.indexOf("#asd#");

        editMagicWord = (EditText) findViewById(R.id.editMagicWord);
        // Caps the word at 16 characters and applies the shared emoji filter; the same constant
        // drives the counter below.
        editMagicWord.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAGIC_WORD_MAX_CHARS),
                GUIUtils.getEmojiFilter()});
        editMagicWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action confirms the word, just like tapping
                // tvConfirmMagicWord. Other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmMagicWord();
                    return true;
                }
                return false;
            }
        });

        tvMagicWordRemainingChars = (TextView) findViewById(R.id.tvMagicWordRemainingChars);
        tvMagicWordRemainingChars.setText("" + MAGIC_WORD_MAX_CHARS);

        editMagicWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many characters may still be typed; with five typed the counter reads
                // 16 - 5 = 11.
                int remaining = MAGIC_WORD_MAX_CHARS - s.length();
                tvMagicWordRemainingChars.setText(remaining + "");
            }
        });

        // Closing the overlay only clears the field. The positive button returns false and adds no
        // action.
        errorOverlayDialogListener = new ICustomDialog.Listener() {
            @Override
            public void onCloseDialog() {
                errorOverlayDialog = null;
            }

            @Override
            public boolean onClickPositiveButton() {
                return false;
            }
        };

        // Solo mode is on when the state says single writing or the story type is SOLO, and
        // ChatHelper is built with it.
        final boolean isWritingSolo = storyState == STORY_STATE_WRITING_SINGLE || (story != null && story.getType() == StoryType.SOLO);
        chatHelper = new ChatHelper(this, savedInstanceState, isWritingSolo);

        // Grid manager with three spans. The lookup below returns all three for every position, so
        // each row holds one item.
        mLayoutManager = new SmoothScrollingGridLayoutManager(this, TOTAL_CELLS_PER_ROW);
        final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                adapter.getItemViewType(position);
                // Every item spans the whole row.
                return TOTAL_CELLS_PER_ROW;
            }
        };
        mLayoutManager.setSpanSizeLookup(spanSizeLookup);
        // Zooms the tapped cover into ivExpandedImage inside the root view; onBackPressed asks it
        // first to close an open zoom.
        imageZoomHelper = new ImageZoomHelper(this, R.id.ivExpandedImage, R.id.root);

        listPosts = (ExtendedRecyclerView) findViewById(R.id.gridPosts);
        // Restores the list's own saved state before the adapter is attached further down.
        listPosts.onRestoreInternalState(savedInstanceState);
        listPosts.showLines(false, false);
        listPosts.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, the first fully visible position is stored in the Intent
                // for a later onCreate to read. When a fling starts settling, its time feeds the
                // 1000 ms guard in onPostToComposeDisappear.
                int firstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    getIntent().putExtra(EXTRA_SCROLLING_POSITION, firstCompletelyVisibleItemPosition);
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    lastScrollStateSettlingTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        final String currentUser = username;

        PostsAdapter.Listener listener = new PostsAdapter.Listener() {
            @Override
            public void onClickAuthor(final String username, final String postTimestamp) {
                // currentUser is null when nobody is logged in, and then the user is treated as
                // not the creator.
                boolean currentUserIsCreator = story.getCreator().equals(currentUser);

                // Only one list dialog at a time; a tap while it is open is ignored. Positions
                // follow the order of the entries added: 0 shows the profile, 1 reports abuse, and
                // 2 kicks the author. The kick entry exists only for the creator of an unpublished
                // story.
                if (listSelectionDialog == null) {
                    closeKeyboardIfOpen();
                    final List<String> elements = new ArrayList<>();
                    elements.add(getString(R.string.show_user_profile));
                    elements.add(getString(R.string.report_abuse));
                    if (currentUserIsCreator) {
                        if (storyState != STORY_STATE_PUBLISHED && storyState != STORY_STATE_PUBLISHED_CREATOR) {
                            elements.add(getString(R.string.kick_user_for_dialog));
                        }
                    }
                    listSelectionDialog = CustomDialogsFactory.showListSelectionDialog(StoryActivity.this,
                            customDialogContainer, new IListSelectionDialog.Listener() {
                                @Override
                                public void onClickElement(int position) {
                                    if (position == 0) {
                                        NavigationUtil.toUserProfile(StoryActivity.this, username);
                                        // Marks a move to another screen. onSaveInstanceState
                                        // saves this flag, restoreStateIfPossible then refuses the
                                        // cached state, and reloadScreen clears it.
                                        navigatingToOtherScreen = true;
                                    } else if (position == 1) {
                                        new ReportAbuseTask(StoryActivity.this, story.getId(), postTimestamp).execute();
                                    } else {
                                        new KickAuthorTask(StoryActivity.this, story.getId(), username).execute();
                                    }
                                }

                                @Override
                                public void onCloseDialog() {
                                    listSelectionDialog = null;
                                }
                            }, elements);
                }
            }

            @Override
            public void onChangedNewPostText(int currentNrChars) {
                // Keeps the submit button's enabled state in step with the draft length, following
                // the rules in enableButtons.
                enableButtons(currentNrChars);
            }

            @Override
            public void onClickKickAuthor(final String username, String postTimestamp) {
                showKickAuthorDialog(username);
            }

            @Override
            public void onPostToComposeDisappear() {
                // When the compose row scrolls off screen, focus moves to editForFocus unless the
                // chat is open. The keyboard closes 300 ms later only if the last programmatic
                // scroll is over 500 ms old and both the last limit change and the last settled
                // fling are over 1000 ms old. For example, a setMaxChars call 600 ms earlier keeps
                // the keyboard open.
                if (chatHelper == null || !chatHelper.isVisible()) {
                    editForFocus.requestFocus();
                    long currentTimeMillis = System.currentTimeMillis();
                    long lastListScrollingTimeDiff = currentTimeMillis - lastListScrollingTime;
                    long maxCharsDiff = currentTimeMillis - timeMaxCharsChange;
                    long lastScrollStateSettlingTimeDiff = currentTimeMillis - lastScrollStateSettlingTime;
                    if (lastListScrollingTimeDiff > 500 && maxCharsDiff > 1000 && lastScrollStateSettlingTimeDiff > 1000) {
                        editForFocus.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeKeyboardIfOpen();
                            }
                        }, 300);
                    }
                }
            }

            @Override
            public void onCoverClicked(View image) {
                // Without a story or a cover photo the tap does nothing. Otherwise the keyboard is
                // closed before the zoom opens.
                if (story == null || story.getCoverPhoto() == null) {
                    // Show nothing.
                } else {
                    closeKeyboardIfOpen();
                    imageZoomHelper.onClickPicture(StoryActivity.this, image, story.getCoverPhoto());
                }
            }

            @Override
            public void hasShownCover(int nr) {
            }

            @Override
            public boolean canFocusPostToCompose() {
                // The adapter may focus the compose row only while the chat view is hidden.
                return chatHelper == null || !chatHelper.isVisible();
            }

            @Override
            public void onShowingLastPost() {
            }

            @Override
            public void onUnlockStory() {
                // Starts the unlock request. UnlockStoryTask updates coins, state and posts when
                // it completes.
                new UnlockStoryTask(story.getId()).execute();
            }

            @Override
            public void onMissingBoosterClick(Boosters booster) {
                // Opens the no-booster overlay, marked as shown from a secondary activity, and
                // hides the keyboard so the overlay is not covered.
                errorOverlayDialog = CustomDialogsFactory.showErrorOverlayDialog(StoryActivity.this,
                        customDialogContainer, R.string.no_booster_available, errorOverlayDialogListener);
                errorOverlayDialog.setFromSecondaryActivity(true);
                closeKeyboardIfOpen();
            }

            @Override
            public void onClickShop() {
                NavigationUtil.toShop(StoryActivity.this);
                navigatingToOtherScreen = true;
            }

            @Override
            public void onClickInvite() {
                ShareUtil.sendUserInvitation(StoryActivity.this);
            }

            // Returns whether the adapter may switch from oldBooster to newBooster. Leaving
            // EXTENDER is refused while the draft is longer than MAX_CHARS_POST, since the normal
            // limit could not hold it. Otherwise the normal limit is restored. Choosing
            // SHAKESPEARE opens the magic-word panel and keeps the previously confirmed word, and
            // choosing EXTENDER raises the limit to MAX_CHARS_POST_EXTENDED. Each accepted change
            // clears initialBooster.
            @Override
            public boolean onBoosterClick(Boosters newBooster, Boosters oldBooster) {
                if (newBooster != null) {
                    // Example: switching from EXTENDER to SHAKESPEARE with a draft one character
                    // over MAX_CHARS_POST shows the deselect error and returns false, so both the
                    // booster and the limit stay as they were.
                    if (oldBooster != null && oldBooster == Boosters.EXTENDER) {
                        if (adapter.getNewText() != null && adapter.getNewText().length() > Constants.MAX_CHARS_POST) {
                            errorOverlayDialog = CustomDialogsFactory.showErrorOverlayDialog(StoryActivity.this,
                                    customDialogContainer, R.string.deselect_extender_error, errorOverlayDialogListener);
                            errorOverlayDialog.setFromSecondaryActivity(true);
                            return false;
                        }
                        setMaxChars(Constants.MAX_CHARS_POST);
                    }
                    if (newBooster == Boosters.SHAKESPEARE && oldBooster != Boosters.SHAKESPEARE) {
                        containerMagicWord.setVisibility(View.VISIBLE);
                        // Remembered so that backing out of the panel with an unconfirmed new word
                        // can fall back to the earlier word.
                        currentUserMagicWord = userMagicWord;
                        editMagicWord.setCursorVisible(true);
                        editMagicWord.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                editMagicWord.requestFocus();
                            }
                        }, 300);
                    } else {
                        if (newBooster == Boosters.EXTENDER && oldBooster != Boosters.EXTENDER) {
                            setMaxChars(Constants.MAX_CHARS_POST_EXTENDED);
                        }
                    }
                    initialBooster = null;
                    return true;
                } else {
                    // newBooster is null, so the booster is being deselected. Only leaving
                    // EXTENDER needs the length check and the limit reset.
                    if (oldBooster == Boosters.EXTENDER) {
                        if (adapter.getNewText() != null && adapter.getNewText().length() > Constants.MAX_CHARS_POST) {
                            errorOverlayDialog = CustomDialogsFactory.showErrorOverlayDialog(StoryActivity.this,
                                    customDialogContainer, R.string.deselect_extender_error, errorOverlayDialogListener);
                            return false;
                        }
                        setMaxChars(Constants.MAX_CHARS_POST);
                    }
                }
                initialBooster = null;
                return true;
            }

            @Override
            public void onClickActionButton() {
                // For a member who is not the creator, the button leaves the story or rejects the
                // invitation after a question. The third DenyInvitationTask argument is false for
                // a rejection and true for leaving.
                if (storyState == STORY_STATE_USER_TURN || storyState == STORY_STATE_USER_WAITING) {
                    showQuestionDialog(showRejectInvitation ? R.string.reject_invitation_message
                            : R.string.leave_story_message, new Runnable() {
                        @Override
                        public void run() {
                            if (showRejectInvitation) {
                                new DenyInvitationTask(StoryActivity.this, story, false).execute();
                            } else {
                                new DenyInvitationTask(StoryActivity.this, story, true).execute();
                            }
                        }
                    });
                } else {
                    // Otherwise the button ends the story with the current draft. fromBtnEnd is
                    // true, so the post is sent with endStory set, and an empty draft only shows a
                    // toast.
                    String postText = adapter.getNewText();
                    if (postText != null && postText.length() > 0) {
                        showDialogToEndStory(postText, R.string.confirm_end_story, true);
                    } else {
                        ToastUtil.makeToastAndShow(StoryActivity.this,"No edited text for this post", Toast.LENGTH_LONG);
                    }
                }
            }

            @Override
            public void onClickEditLastPost() {
                // While writing, the draft for the next post is persisted first, with the editing
                // flag false, so it can be reloaded after editing. The screen then switches to
                // EDITING and rebuilds the list with the last post as the editable row.
                if (storyState == STORY_STATE_USER_TURN || storyState == STORY_STATE_CREATOR_TURN ||
                        storyState == STORY_STATE_WRITING_SINGLE) {
                    CorePrefsUtil.persistPost(story.getId(), story.getNextPostNr(), adapter.getEditTextText(), false);
                }
                storyState = STORY_STATE_EDITING;
                updateStoryUIByState();
                updatePostsInView(false, story.getStoryWinners(), true, true);
            }
        };

        // Header text priority: the story's own introduction, then the story_header string when
        // there is a title and withIntroduction is set, else null. That string is in the logged-in
        // user's story locale, or the story's locale when logged out. The creator falls back to
        // the current username, and the locked flag needs both a story that is not unlocked and
        // the LOCKED state.
        adapter = new PostsAdapter(StoryActivity.this, listener, (story != null && story.getIntroduction() != null)
                ? story.getIntroduction() : (story != null && story.getTitle() != null && withIntroduction) ?
                CommonUtils.getString(this, R.string.story_header,
                        new Locale(CorePrefsUtil.isLoggedIn() ? CorePrefsUtil.getLoggedInUser().getStoryLocale() : story.getLocale())) : null,
                (story != null && story.getCreator() != null) ? story.getCreator() : username,
                (story != null && story.getAuthors() != null) ? story.getAuthors().size() : 0,
                (story != null && !story.isUnlocked() && storyState == STORY_STATE_LOCKED),
                currentUserIsContributor, isWritingSolo);

        // Applies the font saved in preferences; ACTIONBAR_LEFT_ICON_2 cycles it later.
        int fontInDB = PrefsUtil.getCurrentFont();
        adapter.changeFont(fontInDB);

        // Initial header with the cover path from the Intent. updatePostsInView replaces the image
        // with the story's cover thumbnail.
        if (story != null) {
            adapter.setHeader(story.getTitle(), coverPath, story.getGenre());
        }
        // A draft saved before recreation becomes initialText and takes part in the compose-row
        // logic of updatePostsInView.
        final boolean keepOriginalText = savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CURRENT_TEXT);
        if (keepOriginalText) {
            initialText = savedInstanceState.getString(EXTRA_CURRENT_TEXT);
        }

        userMagicWord = savedInstanceState != null && savedInstanceState.containsKey(EXTRA_MAGIC_WORD) ? savedInstanceState.getString(EXTRA_MAGIC_WORD) : null;
        // The booster is restored by ordinal, so reordering the Boosters constants changes what a
        // saved value means.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SELECTED_BOOSTER)) {
            initialBooster = Boosters.values()[savedInstanceState.getInt(EXTRA_SELECTED_BOOSTER)];
        }

        listPosts.setLayoutManager(mLayoutManager);
        listPosts.setAdapter(adapter);
        // Returns false so the list still handles the touch and scrolls normally.
        listPosts.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touched = true;
                return false;
            }
        });
        // Watches the list to detect the soft keyboard. The listener is attached in onResume and
        // removed in onPause.
        sku = new SoftKeyboardUtil(this, listPosts, false);
        ScrollView tutorialContainer = (ScrollView) findViewById(R.id.tutorialContainer);
        tutorialUtils = new TutorialUtils(this, tutorialContainer, R.id.root, null);

        editForFocus = (EditText) findViewById(R.id.editForFocus);

        hasShownChangeThemeTutorial = getIntent().getBooleanExtra(EXTRA_HAS_SHOWN_CHANGE_THEME_TUTORIAL, false);
        initialScrollY = getIntent().getIntExtra(EXTRA_SCROLLING_POSITION, 0);

        // In a tutorial the posts come from the Intent's story with no backend call; the writing
        // tutorial adds a compose row and the list is offset by the action-bar height. Otherwise
        // cached posts are reused when canRestore() allows, posts exist and the inventory is
        // loaded. If not, they are fetched.
        if (story != null) {
            updateStoryUIByState();
            if (tutorialState == EXTRA_IS_TUTORIAL_WRITING || tutorialState == EXTRA_IS_TUTORIAL_READING) {
                adapter.setTutorialMode();
                updatePostsInView(tutorialState == EXTRA_IS_TUTORIAL_WRITING,
                        null, false, false);
                int height = (int) getResources().getDimension(
                        PrefsUtil.isNewTheme() ? R.dimen.actionbar_height_t2 : R.dimen.actionbar_height);
                mLayoutManager.scrollToPositionWithOffset(initialScrollY, height);

            } else {
                if (canRestore() && story.getPosts() != null && InventoryManager.hasLoadedUserInventory()) {
                    // A compose row appears only when the user is on turn and the story is neither
                    // locked nor being read and has no winners.
                    boolean showingLastPost = storyState != STORY_STATE_LOCKED
                            && storyState != STORY_STATE_READING && storyState != STORY_STATE_READING_COMPLETED
                            && story.getStoryWinners() == null && story.getUsernameOnTurn() != null
                            && story.getUsernameOnTurn().equals(username);
                    updatePostsInView(showingLastPost, story.getStoryWinners(), false, false);
                } else {
                    new FindPostsTask(story.getId(), false, false).execute();
                }
            }
        } else {
            // Opened by id only: a failed fetch closes the screen because finishByError is true.
            // With neither a story nor an id nothing is loaded.
            if (storyId != null && storyId.length() > 0) {
                new FindPostsTask(storyId, true, false).execute();
            }
        }
    }

    /**
     * Records the time for the keyboard guard and moves focus off the compose row. The new limit
     * reaches the adapter 500 ms later through a post on the list.
     */
    private void setMaxChars(final int newMaxChars) {
        timeMaxCharsChange = System.currentTimeMillis();
        editForFocus.requestFocus();
        listPosts.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setMaxChars(newMaxChars);
            }
        }, 500);
    }

    /**
     * Persists lastVisiblePost and returns true once it reaches the number of posts. Then, outside
     * tutorials and for a published story, the saved progress is deleted and the story is marked
     * FINISHED locally and on the server. The state becomes READING_COMPLETED in every finished
     * case. Before the end, outside tutorials, the server is told the next post was read. Example:
     * with 10 posts and lastVisiblePost 10 it returns true.
     */
    private boolean checkLastVisiblePost() {
        boolean storyFinished = false;
        CorePrefsUtil.setLastVisiblePost(story.getId(), lastVisiblePost);
        int totalPosts = story.getPosts().size();
        if (lastVisiblePost >= totalPosts) {
            storyFinished = true;
            if (tutorialState == EXTRA_IS_TUTORIAL_FALSE && story.isPublished()) {
                CorePrefsUtil.deleteLastVisiblePost(story.getId());
                story.setReadingState(ReadingState.FINISHED);
                new ChangeReadingStateTask(story, ReadingState.FINISHED).execute();
            }
            storyState = STORY_STATE_READING_COMPLETED;
        } else {
            if (tutorialState == EXTRA_IS_TUTORIAL_FALSE) {
                new ReadNextPostTask(story.getId()).execute();
            }
        }
        return storyFinished;
    }

    /**
     * Asks for confirmation before KickAuthorTask removes the author from this story.
     */
    private void showKickAuthorDialog(final String username) {
        showQuestionDialog(R.string.kick_user_dialog, new Runnable() {
            @Override
            public void run() {
                new KickAuthorTask(StoryActivity.this, story.getId(), username).execute();
            }
        });
    }

    /**
     * Rebuilds the adapter from story.getPosts(). showingLastPostByAuthor turns the last post into
     * an editable row. mustFocusLastPost appends an empty compose row filled with a draft.
     * Otherwise there is no compose row. winners is passed through, and authorsChanged keeps the
     * text already typed in the editor.
     */
    private void updatePostsInView(boolean mustFocusLastPost, List<String> winners, boolean authorsChanged,
                                   boolean showingLastPostByAuthor) {
        final List<Post> posts = story.getPosts();

        final Post postToCompose;
        if (showingLastPostByAuthor) {
            postToCompose = new Post();
            postToCompose.setMagicWord(story.getMagicWord());
            // Loads the edit draft saved by onPause for post nextPostNr - 1 with the editing flag
            // true. Without one it falls back to the text of the last post.
            initialText = CorePrefsUtil.loadPersistedPost(story.getId(), story.getNextPostNr() - 1, true);
            if (initialText == null || initialText.length() == 0) {
                initialText = posts.get(posts.size() - 1).getText();
            }
            postToCompose.setText(initialText);
            postToCompose.setCreatorUsername(
                    CorePrefsUtil.isLoggedIn() ? CorePrefsUtil.getLoggedInUser().getUsername() : getString(R.string.me));
        } else {
            int hoursLeft = story.getHoursLeft();
            if (mustFocusLastPost) {
                postToCompose = new Post();

                // On a refresh the text in the editor survives by becoming initialText.
                if (authorsChanged && adapter.getEditTextText() != null && adapter.getEditText().length() > 0) {
                    initialText = adapter.getEditText().getText().toString();
                }
                postToCompose.setMagicWord(story.getMagicWord());
                // With no text, or right after editing, the draft persisted for the next post
                // number is loaded. onClickEditLastPost saved that draft before switching to
                // EDITING.
                if (initialText == null || initialText.length() == 0 || wasEditingLastPost) {
                    wasEditingLastPost = false;
                    initialText = CorePrefsUtil.loadPersistedPost(story.getId(), story.getNextPostNr(), false);
                }
                postToCompose.setText(initialText);
                postToCompose.setCreatorUsername(CorePrefsUtil.isLoggedIn() ? CorePrefsUtil.getLoggedInUser().getUsername() : getString(R.string.me));

                // Outside tutorials, a story with a magic word shows it highlighted in the action
                // bar next to the remaining time. The length comes from postToCompose, which holds
                // the same word.
                if (tutorialState == EXTRA_IS_TUTORIAL_FALSE && story.getMagicWord() != null) {
                    String text = getString(R.string.magic_word, story.getMagicWord());
                    SpannableString ss = new SpannableString(text);
                    ss.setSpan(magicWordColorSpan, firstMagicWordChar, firstMagicWordChar + postToCompose.getMagicWord().length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setActionBarText(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, ss);
                    // Hours shown: 24 shows 1, a multiple of 4 shows 4, any other value shows
                    // hoursLeft % 4. So 12 shows 4, 9 shows 1 and 6 shows 2.
                    setActionBarText(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, getString(R.string.remaining_time_hours,
                            (hoursLeft == 24) ? 1 : (hoursLeft % 4 == 0 ? 4 : hoursLeft % 4),
                            story.getCoinsLeft()));
                }
            } else {
                postToCompose = null;
            }
        }
        adapter.setHeader(story.getTitle(), story.getCoverPhotoTmb(), story.getGenre());
        // Reading shows lastVisiblePost posts, the writing tutorial shows 2, and other states,
        // READING_COMPLETED included, show all of them. The count is capped at the list size and
        // drops by one while editing, because the compose row stands for the last post. Example:
        // reading with lastVisiblePost 4 of 10 posts shows 4; editing 10 posts shows 9.
        int lastVisibleItem = lastVisiblePost;
        if (tutorialState == EXTRA_IS_TUTORIAL_WRITING) {
            lastVisibleItem = 2;
        } else if (storyState != STORY_STATE_READING) {
            lastVisibleItem = posts.size();
        }
        int actualLastVisiblePost = Math.min(lastVisibleItem, posts.size() + (showingLastPostByAuthor ? -1 : 0));
        // Padding passed to the adapter: 5 for reading, completed and editing, 0 when locked, 2
        // otherwise.
        int packUpPadding;
        if (storyState == STORY_STATE_READING || storyState == STORY_STATE_READING_COMPLETED || storyState == STORY_STATE_EDITING) {
            packUpPadding = 5;
        } else {
            packUpPadding = storyState == STORY_STATE_LOCKED ? 0 : 2;
        }
        adapter.setPosts(posts.subList(0, actualLastVisiblePost), postToCompose, winners, packUpPadding,
                story.isPublished(), showingLastPostByAuthor);
        // Reapplies the restored booster on each rebuild until a booster click clears
        // initialBooster.
        adapter.setSelectedBooster(initialBooster);
        // Once nextPostNr reaches MAX_POSTS_IN_STORY_SIMPLE, the adapter is told this is the final
        // turn.
        if (story.getNextPostNr() >= Constants.MAX_POSTS_IN_STORY_SIMPLE) {
            adapter.setLastTurn();
        }
    }

    // Action bar elements are addressed by their ids in the base activity.
    private void updateStoryUIByState() {
        // Sets action-bar visibility, text and enabled state for the current storyState. Published
        // states take the first branch; the others go through the switch, which fills currentPost,
        // totalPosts, showTotalPosts and keepActionButton. The tail uses those values to clear the
        // adapter's action button, show the bottom bar, write the counter and refresh the submit
        // button. In READING it may change storyState and call itself again.
        boolean showTotalPosts = false;
        boolean keepActionButton = false;
        // Default counter total; only the reading states replace it with the real number of posts.
        int totalPosts = Constants.MAX_POSTS_IN_STORY_SIMPLE;

        if (storyState == STORY_STATE_PUBLISHED || storyState == STORY_STATE_PUBLISHED_CREATOR) {
            setActionBarElementVisibility(ACTIONBAR_T2_STORY_POST_COUNT, View.INVISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_BOTTOM_CONTAINER, View.VISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.VISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.VISIBLE);
            setActionBarElementSelected(ACTIONBAR_T2_UPVOTES, true);
            setActionBarElementEnabled(ACTIONBAR_T2_UPVOTES, true);
            // Published stories show the vote count selected and enabled but not clickable.
            setActionBarElementClickable(ACTIONBAR_T2_UPVOTES, false);
            setActionBarText(ACTIONBAR_T2_UPVOTES, "" + story.getVotes());

            setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.VISIBLE);
            updateChatIcon();

            setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);

            setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.INVISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);

            // The right icon and the lock appear only for the creator; the lock is activated when
            // the story is private.
            setActionBarElementVisibility(ACTIONBAR_RIGHT_ICON, storyState == STORY_STATE_PUBLISHED_CREATOR ? View.VISIBLE : View.GONE);
            if (storyState == STORY_STATE_PUBLISHED_CREATOR) {
                setActionBarElementActivated(ACTIONBAR_T2_LOCK, story.isPrivateStory());
                setActionBarElementVisibility(ACTIONBAR_T2_LOCK, View.VISIBLE);
            } else {
                setActionBarElementVisibility(ACTIONBAR_T2_LOCK, View.INVISIBLE);
            }
        } else {
            setActionBarElementVisibility(ACTIONBAR_T2_STORY_POST_COUNT, View.VISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_LOCK, View.INVISIBLE);
            // Default for states that do not set it: the number of posts, or 1 before posts exist.
            int currentPost;
            if (story != null && story.getPosts() != null) {
                currentPost = story.getPosts().size();
            } else {
                currentPost = 1;
            }
            switch (storyState) {
                // Non-member viewing a RANDOM story: submit is relabelled join, and chat and
                // compose elements are hidden.
                case STORY_STATE_USER_CHECKING_RANDOM:
                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.VISIBLE);
                    setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.join);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.GONE);
                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    showTotalPosts = true;
                    break;
                // Creator of a RANDOM story that has no other author yet: submit becomes cancel
                // story and stays enabled.
                case STORY_STATE_CREATOR_RANDOM_WAITING_ALL_USERS: {
                    List<Post> posts = story.getPosts();
                    Post lastPost = null;
                    if (posts != null && posts.size() > 0) {
                        lastPost = posts.get(posts.size() - 1);
                    }
                    boolean isLastPostByMe = lastPost != null && lastPost.getCreatorUsername() != null &&
                            lastPost.getCreatorUsername().equals(CorePrefsUtil.getLoggedInUser().getUsername());
                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.VISIBLE);
                    setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.cancel_story);
                    setActionBarElementEnabled(ACTIONBAR_T2_SUBMIT, true);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.VISIBLE);
                    updateChatIcon();

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    showTotalPosts = true;
                    break;
                }
                // Creator of a RANDOM story with other authors: submit becomes force continue.
                case STORY_STATE_CREATOR_RANDOM_WAITING_ONE_USER:
                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.VISIBLE);
                    setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.force_continue);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.VISIBLE);
                    updateChatIcon();

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    showTotalPosts = true;
                    break;
                // The creator waits for another author. The bottom bar with the counter shows only
                // when the last post is the creator's.
                case STORY_STATE_CREATOR_WAITING: {
                    List<Post> posts = story.getPosts();
                    Post lastPost = null;
                    if (posts != null && posts.size() > 0) {
                        lastPost = posts.get(posts.size() - 1);
                    }
                    final boolean isLastPostByMe = lastPost != null && lastPost.getCreatorUsername() != null &&
                            lastPost.getCreatorUsername().equals(CorePrefsUtil.getLoggedInUser().getUsername());
                    showTotalPosts = isLastPostByMe;
                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.VISIBLE);
                    updateChatIcon();

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    break;
                }
                // On the user's turn the counter names the post being written, posts + 1. The
                // writing tutorial caps it at 3 because it shows two posts and the compose row;
                // with 5 tutorial posts it shows 3.
                case STORY_STATE_USER_TURN:
                case STORY_STATE_USER_WAITING: {
                    boolean isUserTurn = storyState == STORY_STATE_USER_TURN;
                    if (isUserTurn) {
                        currentPost = story.getPosts().size() + 1;
                        if (tutorialState == EXTRA_IS_TUTORIAL_WRITING) {
                            currentPost = Math.min(3, story.getPosts().size() + 1);
                        }
                        if (story.getNextPostNr() >= Constants.MAX_POSTS_IN_STORY_SIMPLE) {
                            adapter.setLastTurn();
                        }
                    }
                    boolean isTutorial = tutorialState != EXTRA_IS_TUTORIAL_FALSE;
                    String username = isTutorial ? getString(R.string.me) :
                            CorePrefsUtil.getLoggedInUser().getUsername();
                    // A USERNAME story counts as an invitation, and rejecting is offered until the
                    // user has written a post in it. In tutorials the name compared is the me
                    // string.
                    boolean isInvitation = story.getType() == StoryType.USERNAME && story.getPosts() != null;
                    boolean hasWrittenPost = false;
                    if (isInvitation) {
                        for (Post p : story.getPosts()) {
                            if (p.getCreatorUsername().equals(username)) {
                                hasWrittenPost = true;
                                break;
                            }
                        }
                    }
                    showRejectInvitation = isInvitation && !hasWrittenPost;
                    if (!isTutorial) {
                        adapter.setActionButton(showRejectInvitation ? R.string.reject_invitation :
                                R.string.leave);
                    }

                    List<Post> posts = story.getPosts();
                    Post lastPost = null;
                    if (posts != null && posts.size() > 0) {
                        lastPost = posts.get(posts.size() - 1);
                    }
                    boolean isLastPostByMe = !isTutorial && lastPost != null && lastPost.getCreatorUsername() != null &&
                            lastPost.getCreatorUsername().equals(CorePrefsUtil.getLoggedInUser().getUsername());

                    // The bottom bar shows while on turn, or while waiting right after the user's
                    // own post.
                    showTotalPosts = isUserTurn || isLastPostByMe;

                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, isUserTurn ? View.VISIBLE : View.INVISIBLE);
                    setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.submit);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, isUserTurn && !isTutorial ? View.VISIBLE : View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, isUserTurn && !isTutorial ? View.VISIBLE : View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, !isTutorial ? View.VISIBLE : View.GONE);
                    updateChatIcon();

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    keepActionButton = true;
                    break;
                }
                // The creator's turn: end story is offered only before the final post, and from
                // the final post on the adapter is told it is the last turn.
                case STORY_STATE_CREATOR_TURN: {
                    currentPost = story.getPosts().size() + 1;
                    if (story.getNextPostNr() < Constants.MAX_POSTS_IN_STORY_SIMPLE) {
                        adapter.setActionButton(R.string.endStory);
                        keepActionButton = true;
                    }
                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.VISIBLE);
                    setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.submit);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.VISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.VISIBLE);
                    List<Post> posts = story.getPosts();
                    Post lastPost = null;
                    if (posts != null && posts.size() > 0) {
                        lastPost = posts.get(posts.size() - 1);
                    }
                    final boolean isLastPostByMe = lastPost != null && lastPost.getCreatorUsername() != null &&
                            lastPost.getCreatorUsername().equals(CorePrefsUtil.getLoggedInUser().getUsername());
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.VISIBLE);
                    updateChatIcon();

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    if (story.getNextPostNr() >= Constants.MAX_POSTS_IN_STORY_SIMPLE) {
                        adapter.setLastTurn();
                    }
                    showTotalPosts = true;
                    break;
                }
                // Solo writing: end story is always offered and the remaining time and magic word
                // stay hidden.
                case STORY_STATE_WRITING_SINGLE:
                    currentPost = story.getPosts().size() + 1;
                    adapter.setActionButton(R.string.endStory);
                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.VISIBLE);
                    setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.submit);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.VISIBLE);
                    updateChatIcon();

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    if (story.getNextPostNr() >= Constants.MAX_POSTS_IN_STORY_SIMPLE) {
                        adapter.setLastTurn();
                    }
                    showTotalPosts = true;
                    keepActionButton = true;
                    break;
                // The counter shows the post being edited, which is already counted in the list
                // size. The edit element is relabelled cancel and leaves EDITING in
                // onClickActionbarComponent.
                case STORY_STATE_EDITING:
                    wasEditingLastPost = true;
                    currentPost = story.getPosts().size();

                    setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.VISIBLE);
                    setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.submit);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.VISIBLE);
                    setActionBarText(ACTIONBAR_T2_COMPOSE_EDIT, R.string.cancel);
                    setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                    setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.VISIBLE);
                    updateChatIcon();

                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    if (story.getNextPostNr() >= Constants.MAX_POSTS_IN_STORY_SIMPLE) {
                        adapter.setLastTurn();
                    }
                    showTotalPosts = true;
                    break;
                case STORY_STATE_LOCKED:
                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.GONE);
                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, View.GONE);
                    break;
                // READING: on first display lastVisiblePost is loaded from preferences and raised
                // to at least 4. If that already reaches the end, checkLastVisiblePost switches to
                // READING_COMPLETED and this method runs again for that state and returns.
                // Example: a story of 3 posts starts at 4, which is at or past 3, so it is shown
                // as completed.
                case STORY_STATE_READING:
                case STORY_STATE_READING_COMPLETED:
                    setActionBarElementVisibility(ACTIONBAR_T2_LOCK, View.INVISIBLE);
                    if (storyState == STORY_STATE_READING) {
                        setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.INVISIBLE);
                        if (lastVisiblePost < 4) {
                            lastVisiblePost = CorePrefsUtil.getLastVisiblePost(story.getId());
                            if (lastVisiblePost < 4) {
                                lastVisiblePost = 4;
                            }
                            if (checkLastVisiblePost()) {
                                updateStoryUIByState();
                                return;
                            }
                        } else if (lastVisiblePost >= story.getPosts().size() && checkLastVisiblePost()) {
                            updateStoryUIByState();
                            return;
                        }
                        setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.VISIBLE);
                        // NEXT stays enabled while posts remain unrevealed; the counter shows
                        // revealed out of total.
                        setActionBarElementEnabled(ACTIONBAR_T2_NEXT, lastVisiblePost < story.getPosts().size());
                        setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_SHARE, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.GONE);
                        currentPost = lastVisiblePost;
                        totalPosts = story.getPosts().size();
                    } else {
                        setActionBarElementVisibility(ACTIONBAR_T2_SUBMIT, tutorialState == EXTRA_IS_TUTORIAL_FALSE ?
                                View.INVISIBLE : View.VISIBLE);
                        setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.sign_up);
                        setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_REMAINING_TIME, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_MAGIC_WORD, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_COMPOSE_EDIT, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_NEXT, View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_UPVOTES, tutorialState == EXTRA_IS_TUTORIAL_FALSE ?
                                View.VISIBLE : View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_SHARE, tutorialState == EXTRA_IS_TUTORIAL_FALSE ?
                                View.VISIBLE : View.INVISIBLE);
                        setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHAT, View.GONE);
                        setActionBarElementSelected(ACTIONBAR_T2_UPVOTES, story.isVoted());
                        setActionBarText(ACTIONBAR_T2_UPVOTES, "" + story.getVotes());
                        currentPost = story.getPosts().size();
                        totalPosts = story.getPosts().size();
                    }

                    // In the reading tutorial, theme switching appears after completion or once 7
                    // posts are shown. Its explanation is scheduled 200 ms later, and the flag in
                    // the field and the Intent stops it being queued again.
                    boolean changeTheme = tutorialState == EXTRA_IS_TUTORIAL_READING &&
                            (storyState == STORY_STATE_READING_COMPLETED || lastVisiblePost >= 7);
                    setActionBarElementVisibility(ACTIONBAR_T2_STORY_CHANGE_THEME, changeTheme ? View.VISIBLE : View.GONE);

                    if (changeTheme) {
                        if (!hasShownChangeThemeTutorial) {
                            listPosts.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hasShownChangeThemeTutorial = true;
                                    getIntent().putExtra(EXTRA_HAS_SHOWN_CHANGE_THEME_TUTORIAL, true);
                                    PrefsUtil.getSettingValueBoolean(PrefsUtil.PREF_HAS_SHOWN_THEME_INFO);
                                    tutorialUtils.prepareTutorial(PrefsUtil.EXPLANATION_CHANGE_THEME, R.layout.view_explanation_theme_switch,
                                            getActionBarElementViewId(ACTIONBAR_T2_STORY_CHANGE_THEME), R.id.ivChangeThemeExpl, false, null, true);
                                }
                            }, 200);
                        }
                    }
                    showTotalPosts = true;
                    break;
                default:
                    break;
            }
            // States that set no action button clear it by passing -1.
            if (!keepActionButton) {
                adapter.setActionButton(-1);
            }

            setActionBarElementVisibility(ACTIONBAR_T2_BOTTOM_CONTAINER, showTotalPosts ? View.VISIBLE : View.GONE);
            if (story != null && story.getPosts() != null) {
                // The counter never goes past the total: 21 of 20 shows "20/20". Without posts it
                // shows 1 of MAX_POSTS_IN_STORY_SIMPLE.
                setPostCount(currentPost >= totalPosts ? totalPosts : currentPost, totalPosts);
            } else {
                setPostCount(1, Constants.MAX_POSTS_IN_STORY_SIMPLE);
            }
            // Where the bottom bar shows, submit's enabled state uses initialText's length, 0 when
            // null.
            if (showTotalPosts) {
                enableButtons(initialText != null ? initialText.length() : 0);
            }
        }
    }

    /**
     * Solo stories show the chat icon activated. For others it is selected when the last chat
     * notification is newer than the last message seen, for example seen at 100 and notified at
     * 150.
     */
    private void updateChatIcon() {
        if (story != null && story.getId() != null) {
            if (storyState == STORY_STATE_WRITING_SINGLE || story.getType() == StoryType.SOLO) {
                setActionBarElementActivated(ACTIONBAR_T2_STORY_CHAT, true);
            } else {
                setActionBarElementActivated(ACTIONBAR_T2_STORY_CHAT, false);
                long lastVisibleTimestamp = CorePrefsUtil.getLastVisibleChatMessageTimestamp(story.getId());
                long lastTimestamp = CorePrefsUtil.getLastChatMessagePNTimestamp(story.getId());
                setActionBarElementSelected(ACTIONBAR_T2_STORY_CHAT, lastVisibleTimestamp < lastTimestamp);
            }
        }
    }

    /**
     * USER_TURN, USER_WAITING, CREATOR_TURN and WRITING_SINGLE enable submit only with at least
     * one character. The random-story states, EDITING and a completed reading tutorial enable it
     * regardless of text. Any other state, such as READING, LOCKED or CREATOR_WAITING, disables
     * it.
     */
    private void enableButtons(int currentNrChars) {
        boolean isInteractive = false;
        if (storyState == STORY_STATE_USER_TURN || storyState == STORY_STATE_USER_WAITING) {
            isInteractive = currentNrChars > 0;
        } else if (storyState != STORY_STATE_CREATOR_TURN && storyState != STORY_STATE_WRITING_SINGLE) {
            if (storyState == STORY_STATE_CREATOR_RANDOM_WAITING_ALL_USERS
                    || storyState == STORY_STATE_CREATOR_RANDOM_WAITING_ONE_USER
                    || storyState == STORY_STATE_USER_CHECKING_RANDOM
                    || storyState == STORY_STATE_EDITING
                    || storyState == STORY_STATE_READING_COMPLETED && tutorialState == EXTRA_IS_TUTORIAL_READING) {
                isInteractive = true;
            }
        } else {
            isInteractive = currentNrChars > 0;
        }
        setActionBarElementEnabled(ACTIONBAR_T2_SUBMIT, isInteractive);
    }

    /**
     * After confirmation, posts postText with endStory set to fromBtnEnd, so the final-post path
     * sends false. The magic word is sent only with the SHAKESPEARE booster.
     */
    private void showDialogToEndStory(final String postText, int question, final boolean fromBtnEnd) {
        showQuestionDialog(question, new Runnable() {
            @Override
            public void run() {
                Boosters booster = adapter.getSelectedBooster();
                new CreatePostTask(postText, fromBtnEnd, booster,
                        booster != null && booster == Boosters.SHAKESPEARE ? userMagicWord : null).execute();
            }
        });
    }

    /**
     * Also saves the draft, the booster and the magic word. A SHAKESPEARE booster is saved only
     * with a confirmed word, so an unconfirmed choice is not restored. An open error overlay
     * counts as navigating away, so the cached state is not reused.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_STORY, story);
        outState.putInt(EXTRA_STORY_STATE, storyState);
        outState.putBoolean(EXTRA_USER_CHANGE, userChange);
        outState.putBoolean(EXTRA_HAS_SHOWN_COVER, hasShownCover);
        outState.putParcelableArrayList(EXTRA_AUTHORS, (ArrayList<? extends Parcelable>) authors);
        outState.putString(EXTRA_CURRENT_TEXT, adapter.getNewText());

        Boosters selectedBooster = adapter.getSelectedBooster();
        if (selectedBooster != null && (selectedBooster != Boosters.SHAKESPEARE
                || (userMagicWord != null && userMagicWord.length() > 0))) {
            outState.putInt(EXTRA_SELECTED_BOOSTER, selectedBooster.ordinal());
        }
        outState.putString(EXTRA_MAGIC_WORD, userMagicWord);
        outState.putLong(EXTRA_LAST_STORY_UPDATE, lastStoryUpdate);
        outState.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen || errorOverlayDialog != null);

        chatHelper.onSaveInstanceState(outState);
        if (listPosts != null) {
            listPosts.onSaveInternalState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns whether the cached story may be reused. It is refused after moving to another screen
     * or while an overlay was open, and it also restores lastStoryUpdate and the list's own state.
     */
    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
        lastStoryUpdate = savedInstanceState.getLong(EXTRA_LAST_STORY_UPDATE);
        navigatingToOtherScreen = savedInstanceState.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);
        if (listPosts != null) {
            listPosts.onRestoreInternalState(savedInstanceState);
        }
        return !navigatingToOtherScreen;
    }

    /**
     * Closes the keyboard for whichever editor has focus, checking the compose row first and then
     * editForFocus; with neither focused nothing happens.
     */
    @Override
    protected void closeKeyboardIfOpen() {
        EditText editText = adapter.getEditText();
        if (editText != null && editText.hasFocus()) {
            GUIUtils.checkAndCloseSoftKeyboardForView((InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE), editText);
        } else {
            if (editForFocus.hasFocus()) {
                GUIUtils.checkAndCloseSoftKeyboardForView((InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE), editForFocus);
            }
        }
    }

    /**
     * Accepts only a non-empty word while the panel is visible. It then closes the keyboard, hides
     * the panel and stores the word, while an empty field leaves the panel open.
     */
    private void confirmMagicWord() {
        if (containerMagicWord.getVisibility() == View.VISIBLE && editMagicWord.getText().length() > 0) {
            GUIUtils.checkAndCloseSoftKeyboardForView((InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE), editMagicWord);
            containerMagicWord.setVisibility(View.GONE);
            userMagicWord = editMagicWord.getText().toString();
        }
    }

    /**
     * Writes "current/total", for example "3/20", into the post counter.
     */
    public void setPostCount(int currentPost, int totalPosts) {
        setActionBarText(ACTIONBAR_T2_STORY_POST_COUNT, currentPost + "/" + totalPosts);
    }

    /**
     * Back closes one layer at a time in a fixed order: tutorial, error overlay, chat, limit
     * dialog, question dialog, list dialog, magic-word panel, image zoom. Only with none of them
     * open does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        boolean tutorialManagedBack = tutorialUtils.onBackPressed();
        if (tutorialManagedBack) {
            // The tutorial consumed the back event.
        } else if (errorOverlayDialog != null) {
            errorOverlayDialog.closeDialog();
        } else if (chatHelper.hideIfNecessary()) {
            // The chat was closed.
        } else if (createStoryDialog != null) {
            createStoryDialog.closeDialog();
        } else if (questionDialog != null) {
            questionDialog.closeDialog();
        } else if (listSelectionDialog != null) {
            listSelectionDialog.closeDialog();
        } else if (containerMagicWord.getVisibility() == View.VISIBLE) {
            containerMagicWord.setVisibility(View.GONE);
            String magicWordStr = editMagicWord.getText().toString();
            boolean magicWordSelected = magicWordStr != null && magicWordStr.length() > 0;
            // An unconfirmed new word falls back to the earlier confirmed word if there is one; if
            // not, the booster is unselected. Any other case, including an empty field or a word
            // equal to currentUserMagicWord, unselects the booster too.
            if (magicWordSelected && !magicWordStr.equals(currentUserMagicWord)) {
                if (currentUserMagicWord != null && currentUserMagicWord.length() > 0) {
                    ToastUtil.makeToastAndShow(this,
                            getString(R.string.unconfirmed_magic_word_reusing_old, currentUserMagicWord), Toast.LENGTH_LONG);
                } else {
                    adapter.unselectBooster();
                    ToastUtil.makeToastAndShow(this, R.string.unconfirmed_magic_word, Toast.LENGTH_LONG);
                }
            } else {
                adapter.unselectBooster();
            }
        } else {
            if (imageZoomHelper.onBackPressed()) {
                // The zoomed image was closed.
            } else {
                // After a server change the user goes home, and a tutorial asks whether to skip.
                // Otherwise the shared back navigation runs; if it declines, a task root goes home
                // and anything else gets the default back.
                if (userChange) {
                    NavigationUtil.toHome(this);
                    navigatingToOtherScreen = true;
                } else if (tutorialState != EXTRA_IS_TUTORIAL_FALSE) {
                    CustomDialogsFactory.showSkipTutorialDialog(this, customDialogContainer);
                } else if (!NavigationUtil.onNavigateBack(this)) {
                    if (isTaskRoot()) {
                        NavigationUtil.backToHome(this);
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public int getNavigationBarColorResource() {
        return PrefsUtil.isNewTheme() ? R.color.t2_blue : R.color.red;
    }

    /**
     * Returns true when the element was handled here and otherwise defers to the base class. Most
     * branches depend on tutorialState and storyState, so the same element triggers different
     * actions per state.
     */
    @Override
    protected boolean onClickActionbarComponent(int element) {
        boolean managedEvent = true;

        switch (element) {
            case ACTIONBAR_T2_SUBMIT:
                // In the writing tutorial submit fetches a story for the reading tutorial, and in
                // the reading tutorial it opens sign-up.
                if (tutorialState == EXTRA_IS_TUTORIAL_WRITING) {
                    new FindTutorialStoryTask().execute();
                } else if (tutorialState == EXTRA_IS_TUTORIAL_READING) {
                    NavigationUtil.toSignup(StoryActivity.this, false, false);
                } else {
                    if (storyState == STORY_STATE_CREATOR_RANDOM_WAITING_ALL_USERS) {
                        showQuestionDialog(R.string.confirm_story_cancellation, new Runnable() {
                            @Override
                            public void run() {
                                new CancelStoryTask(StoryActivity.this, story).execute();
                            }
                        });
                    } else {
                        if (storyState == STORY_STATE_CREATOR_RANDOM_WAITING_ONE_USER) {
                            showQuestionDialog(R.string.force_story_message, new Runnable() {
                                @Override
                                public void run() {
                                    new ForceContinueTask().execute();
                                }
                            });
                        } else {
                            if (storyState == STORY_STATE_USER_CHECKING_RANDOM) {
                                User loggedInUser = CorePrefsUtil.getLoggedInUser();
                                // Joining is blocked at 5 or more current stories unless the
                                // REMOVE_STORY_LIMIT upgrade is owned. The listener is created
                                // once and reused, and a second tap while the dialog is open does
                                // nothing.
                                boolean showAllStoriesLimit = loggedInUser.getCurrentStoriesCount() >= 5
                                        && !InventoryManager.hasUpgrade(Upgrades.REMOVE_STORY_LIMIT.name());
                                if (showAllStoriesLimit) {
                                    if (createStoryDialog == null) {
                                        if (createNewStoryDialogListener == null) {
                                            createNewStoryDialogListener = new ICustomDialog.Listener() {
                                                @Override
                                                public void onCloseDialog() {
                                                    createStoryDialog = null;
                                                }

                                                @Override
                                                public boolean onClickPositiveButton() {
                                                    return false;
                                                }
                                            };
                                        }
                                        createStoryDialog = CustomDialogsFactory.
                                                showStoryLimitDialog(this, customDialogContainer,
                                                        R.string.no_more_stories_msg_join, createNewStoryDialogListener);
                                    }
                                } else {
                                    new JoinRandomStoryTask(story.getId()).execute();
                                }
                            } else {
                                // Writing and editing states send the draft; an empty draft only
                                // shows a toast. In EDITING it replaces the last post, and from
                                // the final post on the user must confirm that the story ends.
                                if (storyState == STORY_STATE_EDITING || storyState == STORY_STATE_USER_TURN
                                        || storyState == STORY_STATE_CREATOR_TURN || storyState == STORY_STATE_WRITING_SINGLE) {
                                    String editedText = adapter.getNewText();
                                    if (editedText != null && editedText.length() > 0) {
                                        if (storyState == STORY_STATE_EDITING) {
                                            new EditPostTask(editedText).execute();
                                        } else {
                                            if (story != null && story.getNextPostNr() >= Constants.MAX_POSTS_IN_STORY_SIMPLE) {
                                                showDialogToEndStory(editedText, R.string.confirm_end_story_by_last_post, false);
                                            } else {
                                                Boosters booster = adapter.getSelectedBooster();
                                                new CreatePostTask(editedText, false, booster,
                                                        booster != null && booster == Boosters.SHAKESPEARE ? userMagicWord : null).execute();
                                            }
                                        }
                                    } else {
                                        ToastUtil.makeToastAndShow(StoryActivity.this,"No edited text for this post", Toast.LENGTH_LONG);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Cancels editing: the persisted edit draft is cleared, the state is derived again and
            // the list is rebuilt. wasEditingLastPost, still set, makes updatePostsInView load the
            // next post's saved draft instead of the edited text.
            case ACTIONBAR_T2_COMPOSE_EDIT:
                if (storyState == STORY_STATE_EDITING) {
                    CorePrefsUtil.clearPost(story.getId(), true);
                    storyState = findStoryState(story);
                    updateStoryUIByState();
                    final boolean isLastPostByMe =
                            story.getUsernameOnTurn() != null &&
                                    story.getUsernameOnTurn().equals(CorePrefsUtil.getLoggedInUser().getUsername());
                    updatePostsInView(isLastPostByMe,
                            story.getStoryWinners(), true, false);
                }
                break;
            case ACTIONBAR_T2_UPVOTES:
                // UpvoteStoryTask flips the local voted flag and takes the count from the server.
                new UpvoteStoryTask(story.getId()).execute();
                break;
            case ACTIONBAR_T2_SHARE:
                // Published stories and completed reading both share the story, with a different
                // flag for the published case; other states ignore the tap.
                if (storyState == STORY_STATE_PUBLISHED || storyState == STORY_STATE_PUBLISHED_CREATOR) {
                    new ShareStoryTask(StoryActivity.this, story.getId(), true).execute();
                } else {
                    if (storyState == STORY_STATE_READING_COMPLETED) {
                        new ShareStoryTask(StoryActivity.this, story.getId(), false).execute();
                    }
                }
                break;
            case ACTIONBAR_T2_NEXT:
                if (storyState == STORY_STATE_READING) {
                    // Ignored while a tutorial explanation is showing.
                    if (tutorialUtils == null || !tutorialUtils.isShowingTutorial()) {
                        // Skip posts without text.
                        List<Post> posts;
                        // The loop checks the newly revealed post at lastVisiblePost - 1. Example:
                        // from 4, an empty post 5 is skipped and post 6 has text, so 6 posts are
                        // shown; the loop also stops at the number of posts.
                        do {
                            lastVisiblePost += 1;
                            posts = story.getPosts();
                        } while (lastVisiblePost < posts.size() &&
                                (posts.get(lastVisiblePost - 1).getText() == null ||
                                        posts.get(lastVisiblePost - 1).getText().isEmpty()));
                        // Its result is not used here. updateStoryUIByState below reads the state
                        // it may have changed to READING_COMPLETED.
                        checkLastVisiblePost();

                        updateStoryUIByState();
                        updatePostsInView(false, story.getStoryWinners(), false, false);
                        // Scrolls to the end so the newly revealed post comes into view.
                        listPosts.smoothScrollToPosition(adapter.getItemCount());
                    }
                }
                break;
            case ACTIONBAR_RIGHT_ICON:
            // Both elements toggle the private flag, but only for the creator of a published
            // story. For anyone else the event is passed to the base class.
            case ACTIONBAR_T2_LOCK:
                if (storyState == STORY_STATE_PUBLISHED_CREATOR) {
                    new ChangePrivateFlagTask(story.getId(), !story.isPrivateStory()).execute();
                } else {
                    managedEvent = false;
                }
                break;
            case ACTIONBAR_T2_STORY_CHAT:
                // The chat element toggles the chat: a hidden chat opens, told whether the
                // keyboard is open.
                if (!chatHelper.hideIfNecessary()) {
                    chatHelper.showView(story.getId(), keyboardIsOpen);
                }
                break;
            case ACTIONBAR_LEFT_ICON_2:
                // Cycles to the next font in preferences and redraws the posts with it.
                int nextFont = PrefsUtil.changeFont();
                adapter.changeFont(nextFont);
                break;
            case ACTIONBAR_T2_STORY_CHANGE_THEME:
                // Theme switching works only in tutorials. It flips between the paper and modern
                // themes and posts a sticky event so screens created later still receive it.
                if (tutorialState != EXTRA_IS_TUTORIAL_FALSE) {
                    String newThemeValue = PrefsUtil.isNewTheme() ? PrefsUtil.PREF_THEME_PAPER : PrefsUtil.PREF_THEME_MODERN;
                    PrefsUtil.setSettingValue(PrefsUtil.PREF_CURRENT_THEME, newThemeValue);
                    OnThemeChangeEvent eventTheme = new OnThemeChangeEvent();
                    EventBus.getDefault().postSticky(eventTheme);
                }
                break;
            default:
                managedEvent = false;
                break;
        }
        return managedEvent || super.onClickActionbarComponent(element);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attached on resume and removed on pause, so keyboard callbacks reach only a visible
        // screen.
        sku.setListener(new SoftKeyboardUtil.Listener() {
            @Override
            public void onVisibilityChange(boolean visibility) {
                keyboardIsOpen = visibility;
                if (keyboardIsOpen) {
                    // On the first keyboard opening, if a compose row exists, the list scrolls to
                    // it once and the time is stored for the keyboard guard.
                    int positionToFocus = adapter.getPostToComposePosition();
                    if (positionToFocus != -1 && !hasFocusedPostToCompose) {
                        hasFocusedPostToCompose = true;
                        EditText editText = adapter.getEditText();
                        if (editText != null) {
                            int[] currentLocationInScreen = new int[2];
                            editText.getLocationOnScreen(currentLocationInScreen);
                            listPosts.smoothScrollToPosition(adapter.getPostToComposePosition());
                            lastListScrollingTime = System.currentTimeMillis();
                        }
                    }
                } else {
                    hasFocusedPostToCompose = false;
                }
            }

            @Override
            public void onLayoutChange() {
                // In writing states the focused editor is positioned by its top. Other states
                // align the compose position under the action bar.
                if (storyState == STORY_STATE_USER_TURN || storyState == STORY_STATE_CREATOR_TURN ||
                        storyState == STORY_STATE_WRITING_SINGLE) {
                    EditText editText = adapter.getEditText();
                    if (editText != null && editText.hasFocus()) {
                        int[] currentLocationInScreen = new int[2];
                        editText.getLocationOnScreen(currentLocationInScreen);
                        // Keep the last two lines of the edited post visible.
                        int offset = (int) getResources().getDimension(R.dimen.actionbar_height) -
                                Math.max(0, editText.getLineCount() - 2) * (editText.getHeight() / editText.getLineCount());
                        // Example: an action bar of 56 px and an editor of 5 lines, 500 px high,
                        // gives 100 px per line. Three lines are hidden above: offset = 56 - 3 *
                        // 100 = -244.
                        mLayoutManager.scrollToPositionWithOffset(adapter.getPostToComposePosition(),
                                offset);
                        lastListScrollingTime = System.currentTimeMillis();
                    }
                } else {
                    mLayoutManager.scrollToPositionWithOffset(adapter.getPostToComposePosition(),
                            (int) getResources().getDimension(R.dimen.actionbar_height));
                    lastListScrollingTime = System.currentTimeMillis();
                }
            }
        });
        sku.onResume();

        if (errorOverlayDialog != null) {
            errorOverlayDialog.onResume();
        }
        chatHelper.onResume();

        // Outside tutorials a screen name is sent to the analytics tracker: "Story Screen -
        // writing" for authors, "- joining" for RANDOM stories, or "- reading - locked"/"unlocked"
        // for the rest.
        if (tutorialState == EXTRA_IS_TUTORIAL_FALSE && story != null) {
            StringBuilder screenInfo = new StringBuilder();
            screenInfo.append("Story Screen");
            boolean isWriter = false;
            final String username = CorePrefsUtil.getLoggedInUser().getUsername();
            final List<User> authorsList = story.getAuthors();
            if (authorsList != null) {
                for (User author : authorsList) {
                    if (author.getUsername().equals(username)) {
                        isWriter = true;
                        break;
                    }
                }
            }
            if (isWriter) {
                screenInfo.append(" - writing");
            } else {
                if (story.getType() == StoryType.RANDOM) {
                    screenInfo.append(" - joining");
                } else {
                    screenInfo.append(" - reading - ");
                    screenInfo.append(story.isUnlocked() ? "unlocked" : "locked");
                }
            }
            String screenTitle = screenInfo.toString();
            mTracker.setScreenName(screenTitle);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Called when the screen needs fresh data. A return from the shop skips one reload. The
     * navigation flag is cleared either way.
     */
    @Override
    protected void reloadScreen() {
        if (story != null) {
            if (!comingFromShop) {
                reloadStory(false);
            } else {
                comingFromShop = false;
            }
        }
        navigatingToOtherScreen = false;
    }

    /**
     * No fetch runs while one is running, in tutorials, or for a RANDOM story unless forceReload
     * is set. Otherwise cached posts are redrawn when restoring is allowed and no newer
     * notification came; for example, an update at 1000 and a notification at 1500 mean a refetch.
     * Anything else starts FindPostsTask.
     */
    private void reloadStory(boolean fromNotification) {
        boolean reloadPosts = true;
        if (findingPosts || story.getType() == StoryType.RANDOM && !forceReload || tutorialState != EXTRA_IS_TUTORIAL_FALSE) {
            reloadPosts = false;
        } else {
            boolean shouldReloadPostsFromServer = lastStoryUpdate == 0 ||
                    lastStoryUpdate < NotificationChannelsHelper.getLastStoryNotification(story.getId());
            if (canRestore() && !shouldReloadPostsFromServer) {
                String username = CorePrefsUtil.getLoggedInUser().getUsername();
                boolean showingLastPostByMe = story.getStoryWinners() == null && story.getUsernameOnTurn() != null &&
                        story.getUsernameOnTurn().equals(username);
                updatePostsInView(showingLastPostByMe, story.getStoryWinners(), true, false);
                reloadPosts = false;
            }
        }

        if (reloadPosts) {
            forceReload = false;
            new FindPostsTask(story.getId(), false, fromNotification).execute();
        }
    }

    /**
     * With true the compose editor only requests focus. With false the list scrolls the compose
     * row under the action bar and the adapter is told a new turn began.
     */
    private void giveFocusToEditText(boolean includeFocus) {
        final EditText editText = adapter.getEditText();
        if (includeFocus) {
            if (editText != null) {
                editText.requestFocus();
            }
        } else {
            mLayoutManager.scrollToPositionWithOffset(adapter.getPostToComposePosition(),
                    (int) getResources().getDimension(R.dimen.actionbar_height));
            adapter.newUserTurn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sku.setListener(null);
        sku.onPause();

        if (errorOverlayDialog != null) {
            errorOverlayDialog.onPause();
        }
        chatHelper.onPause();

        // The draft is keyed by story and post number. While editing it is stored under nextPostNr
        // - 1 with the editing flag, so with nextPostNr 7 it belongs to post 6, and
        // updatePostsInView loads it back the same way. In other states the non-editing draft is
        // cleared.
        if (storyState == STORY_STATE_USER_TURN || storyState == STORY_STATE_CREATOR_TURN ||
                storyState == STORY_STATE_WRITING_SINGLE || storyState == STORY_STATE_EDITING) {

            CorePrefsUtil.persistPost(story.getId(), story.getNextPostNr() - (storyState == STORY_STATE_EDITING ? 1 : 0),
                    adapter.getEditTextText(), storyState == STORY_STATE_EDITING);
        } else {
            if (story != null) {
                CorePrefsUtil.clearPost(story.getId(), false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The chat's hide callback redraws the chat icon so a message read there clears its
        // highlight.
        ChatHelper.Listener chatListener = new ChatHelper.Listener() {
            @Override
            public void onHideView() {
                updateChatIcon();
            }
        };
        chatHelper.onStart(chatListener);
        tutorialUtils.onStart();
        // Marks this story as active while the screen is visible.
        if (story != null && story.getId() != null) {
            NotificationChannelsHelper.setActiveStoryId(story.getId());
        }
    }

    @Override
    protected void onStop() {
        chatHelper.onStop();
        tutorialUtils.onStop();
        // Clears the active id only if it still names this story, so an id set in between by
        // another screen is kept.
        if (story != null && story.getId() != null && story.getId().equals(NotificationChannelsHelper.getActiveStoryId())) {
            NotificationChannelsHelper.setActiveStoryId(null);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        chatHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the shop: a purchase redraws the adapter, an open overlay closes, and the next
        // reloadScreen is skipped.
        if (requestCode == NavigationUtil.REQUEST_SHOP) {
            if (resultCode == Activity.RESULT_OK) {
                adapter.notifyDataSetChanged();
            }
            if (errorOverlayDialog != null) {
                errorOverlayDialog.closeDialog();
            }
            comingFromShop = true;
        }
    }

    /**
     * Handles pushes for the open story; authors-left and kicked pushes are ignored here.
     * Publication pushes switch to a published state for creator or author. Joined, kicked-info
     * and author-left pushes force a reload. Chat messages only redraw the UI while the chat is
     * hidden. Your-move pushes reset compose focus, and all except chat messages then reload.
     */
    public void onEventMainThread(OnPushNotificationReceivedEvent pushNotification) {
        if (story != null) {
            if (pushNotification.storyId != null && pushNotification.storyId.equals(story.getId())) {
                if (pushNotification.type != NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_AUTHORS_LEFT && pushNotification.type != NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED) {
                    boolean ignoreNotification = false;
                    if (pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_PUBLISH
                            || pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_PUBLISH_WINNER
                            || pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_STORY_LEFT_AND_PUBLISHED) {
                        storyState = story.getCreator().equals(CorePrefsUtil.getLoggedInUser().getUsername()) ?
                                STORY_STATE_PUBLISHED_CREATOR : STORY_STATE_PUBLISHED;
                        updateStoryUIByState();
                    }
                    if (pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_JOINED
                            || pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED_INFO
                            || pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_AUTHOR_LEFT) {
                        forceReload = true;
                    } else {
                        if (pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_NEW_CHAT_MESSAGE) {
                            ignoreNotification = true;
                        }
                    }
                    if (pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE) {
                        hasFocusedPostToCompose = false;
                        adapter.newUserTurn();
                    }
                    if (!ignoreNotification) {
                        reloadStory(true);
                    } else {
                        if (!chatHelper.isVisible()) {
                            updateStoryUIByState();
                        }
                    }
                }
            } else {
                // A published-with-winner push for another story resets lastStoryUpdate and forces
                // a reload of this one.
                if (pushNotification.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_PUBLISH_WINNER) {
                    lastStoryUpdate = 0;
                    forceReload = true;
                    reloadStory(true);
                }
            }
        }
    }

    /**
     * Derives the state from the story and the logged-in user, who must exist, and the story's
     * creator must be set. Creators get published, random waiting, solo, turn or waiting. Authors
     * get published, turn or waiting. Others get RANDOM join, reading, completed, locked, or
     * UNKNOWN without posts. Example: a creator's RANDOM story with one author gives
     * CREATOR_RANDOM_WAITING_ALL_USERS, and with two it gives ..._ONE_USER.
     */
    public static int findStoryState(Story story) {
        int updatedStoryState;
        String username = CorePrefsUtil.getLoggedInUser().getUsername();
        final boolean isCreator = story.getCreator().equals(username);
        if (isCreator) {
            if (story.isPublished()) {
                updatedStoryState = STORY_STATE_PUBLISHED_CREATOR;
            } else {
                if (story.getType() == StoryType.RANDOM) {
                    updatedStoryState = story.getAuthors().size() == 1 ? STORY_STATE_CREATOR_RANDOM_WAITING_ALL_USERS :
                            STORY_STATE_CREATOR_RANDOM_WAITING_ONE_USER;
                } else {
                    if (story.getType() == StoryType.SOLO) {
                        updatedStoryState = STORY_STATE_WRITING_SINGLE;
                    } else {
                        if (story.getUsernameOnTurn() != null && story.getUsernameOnTurn().equals(username)) {
                            updatedStoryState = STORY_STATE_CREATOR_TURN;
                        } else {
                            updatedStoryState = STORY_STATE_CREATOR_WAITING;
                        }
                    }
                }
            }
        } else {
            boolean isAuthor = false;
            final List<User> authorsList = story.getAuthors();
            if (authorsList != null) {
                for (User author : authorsList) {
                    if (author.getUsername().equals(username)) {
                        isAuthor = true;
                        break;
                    }
                }
            }
            if (isAuthor) {
                if (story.isPublished()) {
                    updatedStoryState = STORY_STATE_PUBLISHED;
                } else {
                    if (story.getUsernameOnTurn() != null && story.getUsernameOnTurn().equals(username)) {
                        updatedStoryState = STORY_STATE_USER_TURN;
                    } else {
                        updatedStoryState = STORY_STATE_USER_WAITING;
                    }
                }
            } else {
                if (story.getType() == StoryType.RANDOM) {
                    updatedStoryState = STORY_STATE_USER_CHECKING_RANDOM;
                } else {
                    if (story.getPosts() != null && story.getPosts().size() > 0) {
                        if (story.isUnlocked()) {
                            if (story.getReadingState() == ReadingState.FINISHED) {
                                updatedStoryState = STORY_STATE_READING_COMPLETED;
                            } else {
                                updatedStoryState = STORY_STATE_READING;
                            }
                        } else {
                            updatedStoryState = STORY_STATE_LOCKED;
                        }
                    } else {
                        updatedStoryState = STORY_STATE_UNKNOWN;
                    }
                }
            }
        }
        return updatedStoryState;
    }

    /**
     * Unlocks the story, with one backend call for published stories with winners and another for
     * running ones. Like the other tasks, it listens for OnBackendErrorEvent from its constructor
     * until doPostExecute, and shows the backend's message on failure.
     */
    private class UnlockStoryTask extends DialogAsynTask<Void, Void, Story> {

        private String storyId;
        private boolean isPublished;
        private OnBackendErrorEvent errorResponse;

        public UnlockStoryTask(String storyId) {
            super(StoryActivity.this);
            this.storyId = storyId;
            // Captured when the task is created, so a later change to the story does not switch
            // the endpoint.
            isPublished = story != null && story.getStoryWinners() != null;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            Story mStory = isPublished ? BackendManager.unlockStoryPublished(storyId, story.getCreator()) :
                    BackendManager.unlockStoryRunning(storyId);
            return mStory;
        }

        @Override
        protected void doPostExecute(Story result) {
            EventBus.getDefault().unregister(this);
            if (result != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app_interaction")
                        .setAction("unlock story")
                        .build());
                final User loggedInUser = CorePrefsUtil.getLoggedInUser();

                int coinsLeft = loggedInUser.getCoins();
                boolean isPublished = this.isPublished;
                // Unlocking a story costs five coins.
                int newCoins = coinsLeft - 5;
                loggedInUser.setCoins(newCoins);
                CorePrefsUtil.setLoggedInUser(loggedInUser);
                CorePrefsUtil.onStoryUnlocked();
                story.setReadingState(result.getReadingState());

                adapter.setUnlocked();
                storyState = STORY_STATE_READING;
                updateStoryUIByState();

                boolean showingLastPostByMe = false;
                updatePostsInView(showingLastPostByMe, story.getStoryWinners(), false, false);
                int currentPost = lastVisiblePost;
                // The counter uses nextPostNr - 1 as the total, and current is capped at it:
                // lastVisiblePost 4 with nextPostNr 11 gives "4/10".
                int totalPosts = story.getNextPostNr() - 1;
                setPostCount(currentPost <= totalPosts ? currentPost : totalPosts, totalPosts);
            } else {
                String message = getString(R.string.join_story_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Joins a RANDOM story. The response replaces story, forceReload lets later reloads refresh
     * it, and the state becomes USER_TURN or USER_WAITING depending on who is on turn.
     */
    private class JoinRandomStoryTask extends DialogAsynTask<Void, Void, Story> {

        private String storyId;
        private OnBackendErrorEvent errorResponse;

        public JoinRandomStoryTask(String storyId) {
            super(StoryActivity.this);
            this.storyId = storyId;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            return BackendManager.joinRandomStory(storyId);
        }

        @Override
        protected void doPostExecute(Story updatedStory) {
            EventBus.getDefault().unregister(this);
            if (updatedStory != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app_interaction")
                        .setAction("join")
                        .build());
                story = updatedStory;
                forceReload = true;
                final boolean isLastPostByMe = story.getUsernameOnTurn() != null &&
                        story.getUsernameOnTurn().equals(CorePrefsUtil.getLoggedInUser().getUsername());
                storyState = isLastPostByMe ? STORY_STATE_USER_TURN : STORY_STATE_USER_WAITING;
                updateStoryUIByState();
                updatePostsInView(isLastPostByMe, null, false, false);
                // On turn the counter shows nextPostNr, otherwise the previous post: nextPostNr 5
                // gives 5 on turn and 4 when waiting.
                int currentPost = story.getNextPostNr() - (isLastPostByMe ? 0 : 1);
                int totalPosts = Constants.MAX_POSTS_IN_STORY_SIMPLE;
                setPostCount(currentPost, totalPosts);
                userChange = true;
            } else {
                String message = getString(R.string.join_story_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Sets the story private or public on the server. Unlike most tasks, it keeps only the first
     * backend error, and on success it updates the local flag and redraws.
     */
    private class ChangePrivateFlagTask extends DialogAsynTask<Void, Void, Boolean> {

        private String storyId;
        private boolean newValue;
        private OnBackendErrorEvent errorResponse;

        public ChangePrivateFlagTask(String storyId, boolean newValue) {
            super(StoryActivity.this);
            this.storyId = storyId;
            this.newValue = newValue;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return BackendManager.changePrivateStoryFlag(storyId, newValue);
        }

        @Override
        protected void doPostExecute(Boolean resultOK) {
            EventBus.getDefault().unregister(this);
            if (resultOK != null && resultOK) {
                story.setPrivateStory(newValue);
                ToastUtil.makeToastAndShow(StoryActivity.this, newValue ? R.string.story_is_private : R.string.story_is_public, Toast.LENGTH_LONG);
                updateStoryUIByState();
            } else {
                String message = getString(R.string.error_backend_unknown);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            if (errorResponse == null) {
                errorResponse = error;
            }
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Votes for the story. The local voted flag is flipped and the count copied from the response
     * before the action bar is redrawn.
     */
    private class UpvoteStoryTask extends DialogAsynTask<Void, Void, Story> {

        private String storyId;
        private OnBackendErrorEvent errorResponse;

        public UpvoteStoryTask(String storyId) {
            super(StoryActivity.this);
            this.storyId = storyId;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            return BackendManager.upvoteStory(storyId);
        }

        @Override
        protected void doPostExecute(Story result) {
            EventBus.getDefault().unregister(this);
            if (result != null) {
                final boolean wasVoted = story.isVoted();
                setActionBarElementSelected(ACTIONBAR_T2_UPVOTES, wasVoted);
                story.setVoted(!wasVoted);
                story.setVotes(result.getVotes());
                updateStoryUIByState();
            } else {
                String message = getString(R.string.story_share_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * The creator continues a RANDOM story without waiting for more authors. The response replaces
     * story, and the state becomes CREATOR_TURN or CREATOR_WAITING by who is on turn.
     */
    private class ForceContinueTask extends DialogAsynTask<Void, Void, Story> {

        private OnBackendErrorEvent errorResponse;

        public ForceContinueTask() {
            super(StoryActivity.this);
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            return BackendManager.forceContinue(story.getId());
        }

        @Override
        protected void doPostExecute(Story updatedStory) {
            EventBus.getDefault().unregister(this);
            if (updatedStory != null) {
                userChange = true;
                story = updatedStory;
                String username = CorePrefsUtil.getLoggedInUser().getUsername();
                boolean isLastPostByMe = story.getUsernameOnTurn() != null && story.getUsernameOnTurn().equals(username);
                storyState = isLastPostByMe ? STORY_STATE_CREATOR_TURN : STORY_STATE_CREATOR_WAITING;
                updateStoryUIByState();
                updatePostsInView(isLastPostByMe, story.getStoryWinners(), false, false);
            } else {
                String message = getString(R.string.cancel_story_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Loads the story from the server. The constructor runs on the calling thread and sets
     * findingPosts and lastStoryUpdate before the fetch starts, so reloadStory neither starts a
     * second fetch nor repeats for notifications already covered.
     */
    private class FindPostsTask extends DialogAsynTask<Void, Void, Story> {

        private String storyId;
        private boolean finishByError;
        private OnBackendErrorEvent errorResponse;
        private boolean fromNotification;

        public FindPostsTask(String storyId, boolean finishByError, boolean fromNotification) {
            super(StoryActivity.this);
            this.storyId = storyId;
            this.finishByError = finishByError;
            this.fromNotification = fromNotification;
            findingPosts = true;
            lastStoryUpdate = System.currentTimeMillis();
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            // Loads the user's inventory before the story; onCreate's restore path also checks
            // that the inventory is loaded.
            InventoryManager.getUserInventory();

            // A failed load keeps the story already held, so the error path runs only when there
            // was none, as when opened by id.
            Story s = BackendManager.loadStoryById(storyId);
            if (s != null) {
                story = s;
            }
            return story;
        }

        @Override
        protected void doPostExecute(Story result) {
            EventBus.getDefault().unregister(this);
            if (result != null) {
                String username = CorePrefsUtil.getLoggedInUser().getUsername();
                boolean showingLastPostByMe = story.getStoryWinners() == null && story.getUsernameOnTurn() != null &&
                        story.getUsernameOnTurn().equals(username);
                // Published states keep their state, and EDITING keeps it unless the fetch came
                // from a notification; all other states are derived again.
                if (storyState != STORY_STATE_PUBLISHED && storyState != STORY_STATE_PUBLISHED_CREATOR &&
                        (storyState != STORY_STATE_EDITING || fromNotification)) {
                    storyState = findStoryState(story);
                }
                updateStoryUIByState();
                // EDITING rebuilds with the last post as the editable row; other states add a
                // compose row only when the user is on turn.
                updatePostsInView(showingLastPostByMe, story.getStoryWinners(), true, storyState == STORY_STATE_EDITING);
                if (showingLastPostByMe) {
                    if (tutorialState != EXTRA_IS_TUTORIAL_WRITING) {
                        int lastVisibleItemAutoScroll = adapter.getPostToComposePosition();
                        listPosts.smoothScrollToPosition(lastVisibleItemAutoScroll);
                    }
                    // From the final post on, submit reads end story.
                    if (story.getNextPostNr() >= Constants.MAX_POSTS_IN_STORY_SIMPLE) {
                        setActionBarText(ACTIONBAR_T2_SUBMIT, R.string.endStory);
                    }
                }
            } else {
                String message = getString(R.string.find_post_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
                if (finishByError) {
                    finish();
                }
            }
            findingPosts = false;
        }

        public void onEvent(OnBackendErrorEvent error) {
            errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Sends a new post with its booster and optional magic word, and with endStory to finish the
     * story. On success it rewards coins, uses up the booster and either opens the congratulation
     * screen or moves on to the next turn.
     */
    private class CreatePostTask extends DialogAsynTask<Void, Void, Story> {

        private String text;
        private boolean endStory;
        private OnBackendErrorEvent errorResponse;
        private Boosters booster;
        private String nextMagicWord;

        public CreatePostTask(String text, boolean endStory, Boosters booster, String nextMagicWord) {
            super(StoryActivity.this);
            this.text = text;
            this.endStory = endStory;
            this.booster = booster;
            this.nextMagicWord = nextMagicWord;
            editForFocus.requestFocus();
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            String boosterId = booster != null ? booster.name() : null;
            // The response's last post is added to the old post list, and that list becomes the
            // new story's posts.
            Story updatedStory = BackendManager.createPost(text, story.getId(), nextMagicWord, boosterId, endStory);
            if (updatedStory != null) {
                List<Post> storyOldPosts = story.getPosts();
                story = updatedStory;
                if (updatedStory.getPosts() != null && updatedStory.getPosts().size() > 0) {
                    storyOldPosts.add(updatedStory.getPosts().get(updatedStory.getPosts().size()-1));
                }
                story.setPosts(storyOldPosts);
            }
            return updatedStory;
        }

        @Override
        protected void doPostExecute(Story updatedStory) {
            EventBus.getDefault().unregister(this);
            if (updatedStory != null) {
                adapter.resetEditText();
                initialText = null;

                Post p = updatedStory.getPosts() != null && updatedStory.getPosts().size() > 0 ?
                        updatedStory.getPosts().get(updatedStory.getPosts().size() - 1) : null;
                User loggedInUser = CorePrefsUtil.getLoggedInUser();
                if (p != null) {
                    // The coins earned by the new post are added to the stored user.
                    loggedInUser.setCoins(loggedInUser.getCoins() + p.getCoins());
                    CorePrefsUtil.setLoggedInUser(loggedInUser);
                }
                if (booster != null) {
                    InventoryManager.decreaseBoosterQuantity(booster);
                }

                userChange = true;

                // When the story ends, its winners are joined with ", ", so ["a", "b"] gives "a,
                // b", and the congratulation screen opens with the booster won.
                if ((endStory || (p != null && p.isFinished()))) {
                    CorePrefsUtil.storyPublished();
                    List<String> winners = story.getStoryWinners();
                    StringBuilder sb = new StringBuilder();
                    if (winners != null) {
                        for (int i = 0; i < winners.size(); i++) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(winners.get(i));
                        }
                    }
                    NavigationUtil.toCongratulation(StoryActivity.this,
                            story.getId(), story.getTitle(), sb.toString(), p.getWonBooster());
                    navigatingToOtherScreen = true;
                    closeKeyboardIfOpen();
                } else {
                    final boolean isLastPostByMe = story.getUsernameOnTurn() != null && story.getUsernameOnTurn().equals(
                            loggedInUser.getUsername());
                    // Counter: nextPostNr on turn, one less when waiting. The total grows with the
                    // post count once it passes MAX_POSTS_IN_STORY_SIMPLE.
                    int currentPost = story.getNextPostNr() - (isLastPostByMe ? 0 : 1);
                    int totalPosts = Constants.MAX_POSTS_IN_STORY_SIMPLE;
                    setPostCount(currentPost, currentPost > totalPosts ? currentPost : totalPosts);
                    if (isLastPostByMe) {
                        int nextPostNr = story.getNextPostNr();
                        int totalPostsOnTurn = Constants.MAX_POSTS_IN_STORY_SIMPLE;
                        setPostCount(nextPostNr, nextPostNr > totalPostsOnTurn ? nextPostNr : totalPostsOnTurn);
                        giveFocusToEditText(false);
                    }
                    storyState = findStoryState(story);
                    updateStoryUIByState();
                    updatePostsInView(isLastPostByMe, null, false, false);

                    initialText = null;
                    setResult(Activity.RESULT_OK);
                    if (!isLastPostByMe) {
                        closeKeyboardIfOpen();
                    }
                }
            } else {
                // On failure the compose editor gets focus back, and the backend's message is
                // shown when there is one.
                giveFocusToEditText(true);
                String message = getString(R.string.post_creation_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Replaces the text of the last post, found by the timestamp of the last post in the list. The
     * response's last post takes its place, while the old authors are kept.
     */
    private class EditPostTask extends DialogAsynTask<Void, Void, Story> {

        private String text;
        private OnBackendErrorEvent errorResponse;

        public EditPostTask(String text) {
            super(StoryActivity.this);
            this.text = text;
            editForFocus.requestFocus();
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            BackendManager.checkTokenValidationIfNecessary();
            final List<Post> posts = story.getPosts();
            Post post = posts.get(posts.size() - 1);
            String postTimestamp = post.getTimestamp();
            Story updatedStory = BackendManager.editPost(text, story.getId(), postTimestamp);
            if (updatedStory != null) {
                List<Post> storyOldPosts = story.getPosts();
                List<User> authorsOldPosts = story.getAuthors();

                // The edited last post of the received story replaces the last post shown.
                story = updatedStory;

                List<Post> storyNewPosts = updatedStory.getPosts();
                if (storyNewPosts != null && storyNewPosts.size() > 0) {
                    storyOldPosts.remove(storyOldPosts.size() - 1);
                    storyOldPosts.add(storyNewPosts.get(storyNewPosts.size()-1));
                }
                story.setPosts(storyOldPosts);
                story.setAuthors(authorsOldPosts);
            }
            return updatedStory;
        }

        @Override
        protected void doPostExecute(Story updatedStory) {
            EventBus.getDefault().unregister(this);
            if (updatedStory != null) {
                adapter.resetEditText();
                initialText = null;
                userChange = true;

                User loggedInUser = CorePrefsUtil.getLoggedInUser();

                boolean isLastPostByMe = story.getUsernameOnTurn() != null && story.getUsernameOnTurn().equals(
                        loggedInUser.getUsername());

                int nextPostNr = story.getNextPostNr();
                int currentPost = nextPostNr - (isLastPostByMe ? 0 : 1);
                int totalPosts = Constants.MAX_POSTS_IN_STORY_SIMPLE;
                setPostCount(currentPost, currentPost > totalPosts ? currentPost : totalPosts);

                if (isLastPostByMe) {
                    setPostCount(nextPostNr, nextPostNr > totalPosts ? nextPostNr : totalPosts);
                    giveFocusToEditText(false);
                }
                storyState = findStoryState(story);
                updateStoryUIByState();
                updatePostsInView(isLastPostByMe, null, false, false);

                initialText = null;
                setResult(Activity.RESULT_OK);
                if (!isLastPostByMe) {
                    closeKeyboardIfOpen();
                }
            } else {
                giveFocusToEditText(true);
                String message = getString(R.string.post_editing_error);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                // An empty backend message falls back to the default editing error.
                ToastUtil.makeToastAndShow(StoryActivity.this, message.length() > 0 ? message : getString(R.string.post_editing_error), Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Fetches a story for the reading tutorial and opens the onboarding with it. An exception
     * during the fetch leaves the result null, which shows the error toast.
     */
    private class FindTutorialStoryTask extends DialogAsynTask<Void, Void, Story> {

        private OnBackendErrorEvent errorResponse;

        public FindTutorialStoryTask() {
            super(StoryActivity.this);
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            Story tutorialStory = null;
            try {
                tutorialStory = BackendManager.findTutorialStoryToRead();
            } catch (Exception e) {
            }
            return tutorialStory;
        }

        @Override
        protected void doPostExecute(Story result) {
            EventBus.getDefault().unregister(this);
            if (result != null) {
                NavigationUtil.toTutorialOnboard(activity, result, true);
            } else {
                String message = getString(R.string.error_backend_unknown);
                if (errorResponse != null) {
                    if (errorResponse.errorResponse != null) {
                        message = errorResponse.errorResponse.getMessage();
                    } else if (errorResponse.errorMessage != null) {
                        message = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(StoryActivity.this, message, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            if (errorResponse == null) {
                errorResponse = error;
            }
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Link clicks matter here only while the story-limit dialog is open. The click is handled with
     * a callback that closes that dialog, and the move to another screen is recorded.
     */
    public void onEvent(OnClickLinkEvent clickLinkEvent) {
        if (createStoryDialog != null) {
            NavigationUtil.checkClickEvent(this, clickLinkEvent, new Runnable() {
                @Override
                public void run() {
                    if (createStoryDialog != null) {
                        createStoryDialog.closeDialog();
                    }
                }
            }, true);
            navigatingToOtherScreen = true;
        }
    }
}
