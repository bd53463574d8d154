/*
 * Abstract base activity that sets the app theme from a preference and the theme's own attribute,
 * colors the system bars and wraps the context for Calligraphy fonts. Subclasses call
 * checkActionBarT2 with the toolbar layouts they include. Each bound view is stored in mapViews
 * under an ACTIONBAR_* key with a type tag, its clicks go to onClickActionbarComponent, and the
 * setActionBar* methods reach views only through that map. Toolbars that show a flag also get a
 * hidden container: a four-column list that slides open to pick a genre or language, is filled
 * once SelectableElementHelper finishes loading, and saves the choice to preferences. The class
 * also supplies lifecycle hooks, an in-layout question dialog, backend error display as a dialog
 * or toast, and a scroll listener that slides the search toolbar's second layer.
 */
package com.garvolin.gui.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.analytics.Tracker;
import com.garvolin.App;
import com.garvolin.R;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.ErrorResponse;
import com.garvolin.core.model.Language;
import com.garvolin.core.model.SelectableElement;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.bookshelf.HidingScrollListener;
import com.garvolin.gui.activity.story.tasks.ReportAbuseTask;
import com.garvolin.gui.adapter.CheckedElementAdapter;
import com.garvolin.utils.CheckMyStoriesAsyncTask;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.SelectableElementHelper;
import com.garvolin.utils.ShareUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorDialog;
import com.garvolin.utils.dialogs.interfaces.IQuestionDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Subclasses own the layout; this class only binds toolbar views by id after setContentView, so
 * each ACTIONBAR_* key works only if the subclass passed the matching toolbar layout to
 * checkActionBarT2.
 */
@SuppressWarnings("SameParameterValue")
public abstract class BaseActivity extends AppCompatActivity {

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean VERBOSE = false;

    /**
     * Passed as the element argument to onHiddenContainerSelectedItemChange, telling the subclass
     * whether a genre or a language was just chosen.
     */
    public static final int HIDDEN_ITEM_GENRE = 1;
    public static final int HIDDEN_ITEM_LANGUAGE = 2;

    /**
     * Keys into mapViews, one per bindable toolbar element. The values are arbitrary but must stay
     * distinct, and onClickActionbarComponent compares them numerically to pass a direction flag
     * when navigating between bottom icons.
     */
    protected static final int ACTIONBAR_RIGHT_TEXT = 1;
    protected static final int ACTIONBAR_OVERLAY_RIGHT_TEXT = 2;
    protected static final int ACTIONBAR_RIGHT_ICON = 3;
    protected static final int ACTIONBAR_RIGHT_ICON_2 = 4;
    protected static final int ACTIONBAR_LEFT_ICON_2 = 5;
    protected static final int ACTIONBAR_T2_HOME = 9;
    protected static final int ACTIONBAR_T2_YOUR_MOVE = 10;
    protected static final int ACTIONBAR_T2_NEW_STORY = 11;
    protected static final int ACTIONBAR_T2_SHOP = 12;
    protected static final int ACTIONBAR_T2_USER_PROFILE = 13;
    protected static final int ACTIONBAR_T2_FLAG = 14;
    protected static final int ACTIONBAR_T2_GENRE = 15;
    protected static final int ACTIONBAR_T2_INFO1 = 16;
    protected static final int ACTIONBAR_T2_TITLE = 17;
    protected static final int ACTIONBAR_T2_BACK = 19;
    protected static final int ACTIONBAR_T2_INVITE = 20;
    protected static final int ACTIONBAR_T2_CREATE_BUTTON_LEFT = 21;
    protected static final int ACTIONBAR_T2_CREATE_START = 22;
    protected static final int ACTIONBAR_T2_SEARCH = 25;
    protected static final int ACTIONBAR_T2_ICON1 = 26;
    protected static final int ACTIONBAR_RANDOM_CREATE_NEW = 27;
    protected static final int ACTIONBAR_T2_STORY_POST_COUNT = 28;
    protected static final int ACTIONBAR_T2_STORY_CHAT = 29;
    /**
     * Public so code outside the activity hierarchy can address the badge, for example to change
     * its visibility through setActionBarElementVisibility.
     */
    public static final int ACTIONBAR_T2_YOUR_MOVE_BADGE = 30;
    protected static final int ACTIONBAR_T2_COMPOSE_MAGIC_WORD = 31;
    protected static final int ACTIONBAR_T2_COMPOSE_REMAINING_TIME = 32;
    protected static final int ACTIONBAR_T2_COMPOSE_EDIT = 33;
    protected static final int ACTIONBAR_T2_SHARE = 34;
    protected static final int ACTIONBAR_T2_UPVOTES = 35;
    protected static final int ACTIONBAR_T2_SUBMIT = 36;
    protected static final int ACTIONBAR_T2_NEXT = 37;
    protected static final int ACTIONBAR_T2_LOCK = 38;
    protected static final int ACTIONBAR_T2_AUTHORS = 39;
    protected static final int ACTIONBAR_T2_STORIES = 40;
    protected static final int ACTIONBAR_T2_BOTTOM_SIMPLE_BUTTON = 41;
    protected static final int ACTIONBAR_T2_STORY_CHANGE_THEME = 42;
    protected static final int ACTIONBAR_T2_LANGUAGE_LOCALE = 43;

    /**
     * Registered by every bottom toolbar layout except the plain navigation bar, so subclasses can
     * hide or recolor the whole bar through the generic setters.
     */
    protected static final int ACTIONBAR_T2_BOTTOM_CONTAINER = 24;

    /**
     * Type tags stored beside each view in mapViews; the text and icon setters check the tag
     * before casting, so a call that targets the wrong kind of view does nothing instead of
     * throwing.
     */
    private static final int VIEW_TYPE_VIEW = 1;
    private static final int VIEW_TYPE_TEXTVIEW = 2;
    private static final int VIEW_TYPE_BUTTON = 3;
    private static final int VIEW_TYPE_IMAGEVIEW = 4;

    /**
     * Side selectors for the setActionBarText overload that attaches a compound drawable; any
     * other value leaves all four sides empty.
     */
    public static final int TEXT_DRAWABLE_LEFT = 0;
    public static final int TEXT_DRAWABLE_TOP = 1;
    public static final int TEXT_DRAWABLE_RIGHT = 2;
    public static final int TEXT_DRAWABLE_BOTTOM = 3;
    /**
     * Non-null while a question dialog is open; showQuestionDialog uses it to refuse a second
     * dialog, and the dialog's close callback sets it back to null.
     */
    protected IQuestionDialog questionDialog;
    /**
     * Analytics tracker taken from the App instance in onCreate, so it is ready for subclasses
     * once super.onCreate returns.
     */
    protected Tracker mTracker;

    private View actionbarOverlay;
    private View actionbarSearchOverlay;
    private String textRight;

    /**
     * Key of the element that represents the current screen. It starts at 0, which matches no key,
     * so on a screen that never sets it no bottom icon is selected and every click passes the "not
     * already here" check.
     */
    private int currentActionbarComponent;

    /**
     * Maps each ACTIONBAR_* key to its view and view type. findView creates it on the first
     * binding, so it stays null on screens without a T2 toolbar, and every accessor checks for
     * that. Binding the same key twice keeps only the later view.
     */
    protected Map<Integer, Pair<View, Integer>> mapViews;
    private FrameLayout hiddenContainer;

    /**
     * Which list the hidden container is showing. The toggles keep at most one of these true, and
     * the list's selection callback checks genres first.
     */
    private boolean isShowingGenres;
    private boolean isShowingFlags;
    private CheckedElementAdapter checkedElementAdapter;
    /**
     * Root of the activity layout; its height caps the opened hidden container at half the screen
     * content, so the layout must have finished measuring before a toggle.
     */
    private View activityRoot;
    /**
     * Container that CustomDialogsFactory draws its dialogs into; it is looked up in
     * checkActionBarT2, so dialogs need that call first.
     */
    protected ScrollView customDialogContainer;
    protected IErrorDialog errorDialog;
    protected TextView actionbarOverlayTextRight;
    /**
     * True between onResume and onPause, letting subclasses skip UI work that arrives while the
     * activity is in the background.
     */
    protected boolean resumed;
    /**
     * Set from restoreStateIfPossible when saved state arrives, forced true by onStart in
     * multi-window mode, and cleared in onSaveInstanceState; subclasses read it through
     * canRestore().
     */
    private boolean canRestore;
    /**
     * Set only when the top search toolbar is bound; the scroll listener and the show and hide
     * animations dereference it, so they require that toolbar.
     */
    private View secondLayerContainer;
    /**
     * This class only ever sets it to true, whenever a toolbar click starts navigation to another
     * screen; subclasses can read it to tell leaving from other pauses.
     */
    protected boolean navigatingToOtherScreen;

    /**
     * Runs updateActivityTheme right after super.onCreate so the theme is switched before a
     * subclass calls setContentView and inflates views with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateActivityTheme();
        mTracker = ((App) getApplication()).getDefaultTracker();
        // System bar colors can only be set on Lollipop and later; the translucent flag is cleared
        // because a translucent status bar would ignore the color set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Both the status bar and the navigation bar use getNavigationBarColorResource, so a
            // subclass override recolors both at once.
            window.setStatusBarColor(getResources().getColor(getNavigationBarColorResource()));
            window.setNavigationBarColor(getResources().getColor(getNavigationBarColorResource()));
        }

        // Saved state is checked here and again in onRestoreInstanceState, so
        // restoreStateIfPossible is called from both places during a recreation.
        checkSavedInstanceState(savedInstanceState);
    }

    /**
     * Chooses between the new and the old theme family from a preference. The theme_name attribute
     * of the manifest theme decides whether the action bar variant is used.
     */
    @SuppressWarnings("deprecation")
    private void updateActivityTheme() {
        boolean isNewTheme = PrefsUtil.isNewTheme();

        TypedValue tv = new TypedValue();
        // If the attribute is missing, tv.string stays null, so hasActionbar becomes true and
        // transparent false, and the activity gets the action bar variant of the chosen family.
        getTheme().resolveAttribute(R.attr.theme_name, tv, true);
        boolean hasActionbar =
                !"no_actionbar".equals(tv.string);
        boolean transparent =
                "transparent".equals(tv.string);

        // A transparent theme is left as declared; replacing it with either family would drop its
        // transparency.
        if (!transparent) {
            if (isNewTheme) {
                setTheme(hasActionbar ? R.style.AppThemeNew : R.style.AppThemeNew_NoActionBar);
            } else {
                setTheme(hasActionbar ? R.style.AppTheme : R.style.AppTheme_NoActionBar);
            }
        }
    }

    /**
     * Takes the layout resource ids of the toolbar layouts the screen includes and binds their
     * views into mapViews. It must run after setContentView, since every lookup uses findViewById;
     * ids not listed in the switch are ignored.
     */
    protected void checkActionBarT2(int... components) {
        customDialogContainer = (ScrollView) findViewById(R.id.dialogContainer);
        activityRoot = findViewById(R.id.activityRoot);

        // No layouts means the screen uses no T2 toolbar, so any support action bar from the theme
        // is hidden instead.
        if (components != null && components.length > 0) {
            for (int i = 0; i < components.length; i++) {
                switch (components[i]) {
                    case R.layout.toolbar_t2_bottom:
                        ViewGroup bottom = (ViewGroup) findViewById(R.id.toolbarT2BottomRoot);
                        findIcon(bottom, R.id.ivItem1, ACTIONBAR_T2_HOME);
                        findIcon(bottom, R.id.ivItem2, ACTIONBAR_T2_YOUR_MOVE);
                        findIcon(bottom, R.id.ivItem2Badge, ACTIONBAR_T2_YOUR_MOVE_BADGE);
                        findIcon(bottom, R.id.ivItem3, ACTIONBAR_T2_NEW_STORY);
                        findIcon(bottom, R.id.ivItem4, ACTIONBAR_T2_SHOP);
                        findIcon(bottom, R.id.ivItem5, ACTIONBAR_T2_USER_PROFILE);

                        // The profile icon registered just above doubles as the avatar. It is
                        // filled only for a logged-in user, with the default avatar drawable shown
                        // while loading or on failure, and the story check starts in the same
                        // case.
                        ImageView avatarView = (ImageView) mapViews.get(ACTIONBAR_T2_USER_PROFILE).first;
                        User user = CorePrefsUtil.getLoggedInUser();
                        if (user != null) {
                            GUIUtils.loadImageToView(this, avatarView,
                                    user.getPhotoTmb(),
                                    R.drawable.ic_avatar64);
                            checkMyStories();
                        }
                        break;
                    // The compose, create, simple and search bottom bars all register their root
                    // under ACTIONBAR_T2_BOTTOM_CONTAINER, so only one of them can be addressed
                    // per screen.
                    case R.layout.toolbar_t2_bottom_compose_story:
                        bottom = (ViewGroup) findViewById(R.id.toolbarT2BottomRoot);
                        findView(bottom, R.id.toolbarT2BottomRoot, ACTIONBAR_T2_BOTTOM_CONTAINER);

                        findTextView(bottom, R.id.tvSubmit, ACTIONBAR_T2_SUBMIT);
                        findTextView(bottom, R.id.tvEdit, ACTIONBAR_T2_COMPOSE_EDIT);
                        findTextView(bottom, R.id.tvMagicWord, ACTIONBAR_T2_COMPOSE_MAGIC_WORD);
                        findTextView(bottom, R.id.tvRemainingTime, ACTIONBAR_T2_COMPOSE_REMAINING_TIME);
                        findTextView(bottom, R.id.tvShare, ACTIONBAR_T2_SHARE);
                        findTextView(bottom, R.id.tvUpvotes, ACTIONBAR_T2_UPVOTES);
                        findTextView(bottom, R.id.tvNext, ACTIONBAR_T2_NEXT);
                        break;
                    case R.layout.toolbar_t2_bottom_create:
                        bottom = (ViewGroup) findViewById(R.id.toolbarT2BottomRoot);
                        findView(bottom, R.id.toolbarT2BottomRoot, ACTIONBAR_T2_BOTTOM_CONTAINER);

                        // The create bar reuses the tvShare view id but registers it as
                        // CREATE_BUTTON_LEFT, so its clicks arrive under that key rather than
                        // SHARE.
                        findTextView(bottom, R.id.tvShare, ACTIONBAR_T2_CREATE_BUTTON_LEFT);
                        findTextView(bottom, R.id.tvContinue, ACTIONBAR_T2_CREATE_START);
                        break;
                    case R.layout.toolbar_t2_bottom_simple:
                        bottom = (ViewGroup) findViewById(R.id.toolbarT2BottomRoot);
                        findView(bottom, R.id.toolbarT2BottomRoot, ACTIONBAR_T2_BOTTOM_CONTAINER);

                        findTextView(bottom, R.id.tvSubmit, ACTIONBAR_T2_BOTTOM_SIMPLE_BUTTON);
                        break;
                    case R.layout.toolbar_t2_bottom_search:
                        bottom = (ViewGroup) findViewById(R.id.toolbarT2BottomRoot);
                        findView(bottom, R.id.toolbarT2BottomRoot, ACTIONBAR_T2_BOTTOM_CONTAINER);

                        findTextView(bottom, R.id.tvAuthors, ACTIONBAR_T2_AUTHORS);
                        findTextView(bottom, R.id.tvStories, ACTIONBAR_T2_STORIES);
                        break;
                    // Top toolbars become the support action bar. The three layouts with a
                    // language flag also set up the hidden genre and language list through
                    // initHiddenContainer.
                    case R.layout.toolbar_t2_top:
                        Toolbar top = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(top);
                        findIcon(top, R.id.ivFlag, ACTIONBAR_T2_FLAG);
                        findTextView(top, R.id.tvLanguageLocale, ACTIONBAR_T2_LANGUAGE_LOCALE);
                        findIcon(top, R.id.ivSearch, ACTIONBAR_T2_SEARCH);
                        findTextView(top, R.id.tvGenre, ACTIONBAR_T2_GENRE);

                        initHiddenContainer();
                        break;
                    case R.layout.toolbar_t2_top_create_new_story:
                        top = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(top);
                        findIcon(top, R.id.ivActionbarBack, ACTIONBAR_T2_BACK);
                        findIcon(top, R.id.ivFlag, ACTIONBAR_T2_FLAG);
                        findTextView(top, R.id.tvLanguageLocale, ACTIONBAR_T2_LANGUAGE_LOCALE);

                        initHiddenContainer();
                        break;
                    case R.layout.toolbar_t2_top_random:
                        top = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(top);
                        findIcon(top, R.id.ivActionbarBack, ACTIONBAR_T2_BACK);
                        findTextView(top, R.id.tvTitle, ACTIONBAR_T2_TITLE);
                        findIcon(top, R.id.ivFlag, ACTIONBAR_T2_FLAG);
                        findTextView(top, R.id.tvLanguageLocale, ACTIONBAR_T2_LANGUAGE_LOCALE);
                        findIcon(top, R.id.ivCreateNew, ACTIONBAR_RANDOM_CREATE_NEW);

                        initHiddenContainer();
                        break;
                    case R.layout.toolbar_t2_top_search:
                        top = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(top);
                        findTextView(top, R.id.tvInfo1, ACTIONBAR_T2_INFO1);
                        findIcon(top, R.id.ivActionbarBack, ACTIONBAR_T2_BACK);
                        findTextView(top, R.id.tvTitle, ACTIONBAR_T2_TITLE);
                        // Only this layout provides the second layer that createOnScrollListener
                        // and the show and hide methods move.
                        secondLayerContainer = top.findViewById(R.id.secondLayerContainer);
                        break;
                    case R.layout.toolbar_t2_top_simple:
                        top = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(top);
                        findTextView(top, R.id.tvInfo1, ACTIONBAR_T2_INFO1);
                        findIcon(top, R.id.ivActionbarBack, ACTIONBAR_T2_BACK);
                        findTextView(top, R.id.tvTitle, ACTIONBAR_T2_TITLE);
                        findIcon(top, R.id.ivIcon1, ACTIONBAR_T2_ICON1);
                        break;
                    case R.layout.toolbar_t2_top_story:
                        top = (Toolbar) findViewById(R.id.toolbar);
                        setSupportActionBar(top);
                        findIcon(top, R.id.ivActionbarBack, ACTIONBAR_T2_BACK);
                        findTextView(top, R.id.tvStoryPostCount, ACTIONBAR_T2_STORY_POST_COUNT);
                        findIcon(top, R.id.ivChat, ACTIONBAR_T2_STORY_CHAT);
                        findIcon(top, R.id.ivChangeTheme, ACTIONBAR_T2_STORY_CHANGE_THEME);
                        findIcon(top, R.id.ivLock, ACTIONBAR_T2_LOCK);
                        break;
                }
            }
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Builds the genre and language picker below the toolbar. It starts the asynchronous list load
     * whose callback fills the genre text and the language flag, and it hides those elements until
     * then.
     */
    private void initHiddenContainer() {
        RecyclerView rvList = (RecyclerView) findViewById(R.id.hiddenList);
        checkedElementAdapter = new CheckedElementAdapter(this, new CheckedElementAdapter.Listener() {
            @Override
            public void onSelectedItemChange(String categoryId) {
                if (isShowingGenres) {
                    String name = SelectableElementHelper.getInstance().getGenreName(categoryId);
                    setActionBarText(ACTIONBAR_T2_GENRE, name);
                    toggleGenres(false);

                    onHiddenContainerSelectedItemChange(HIDDEN_ITEM_GENRE, categoryId);
                } else if (isShowingFlags) {
                    Language language = SelectableElementHelper.getInstance().getLanguage(categoryId);
                    showLanguage(language);

                    PrefsUtil.setSettingValueString(getLanguageSettingId(), categoryId);
                    toggleFlags();

                    onHiddenContainerSelectedItemChange(HIDDEN_ITEM_LANGUAGE, categoryId);
                }
            }
        });
        checkedElementAdapter.setSelectionMode(CheckedElementAdapter.SHOW_SELECTION_COLORED);
        // Four columns, with element items spanning two, give two items per row; the opened height
        // in toggleFlags and toggleGenres assumes those two-per-row rows.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemType = checkedElementAdapter.getItemViewType(position);
                // element items take half a row, all others the full row
                switch (itemType) {
                    case CheckedElementAdapter.ITEM_ELEMENT:
                        return 2;
                    default:
                        return 4;
                }
            }
        });
        rvList.setLayoutManager(manager);
        rvList.setAdapter(checkedElementAdapter);

        hiddenContainer = (FrameLayout) findViewById(R.id.hiddenContainer);

        // A subclass returning null or an empty array skips loading, so the genre and flag
        // elements stay invisible for that screen.
        final int[] selectableElements = getSelectableElementsToInitialize();
        if (selectableElements != null && selectableElements.length > 0) {
            SelectableElementHelper.loadLists(new SelectableElementHelper.Listener() {
                @Override
                public void onLoadCompleted() {
                    // The UI changes below are posted with runOnUiThread, so they reach the
                    // toolbar on the main thread whichever thread delivers this callback.
                    SelectableElementHelper instance = SelectableElementHelper.getInstance();
                    if (instance != null) {
                        if (instance.hasGenres()) {
                            String savedGenreCategoryId = CorePrefsUtil.getBookshelfGenre();
                            boolean genresFromBookshelf = false;
                            for (int selectableElement : selectableElements) {
                                if (selectableElement == SelectableElementHelper.LIST_GENRES_BOOKSHELF) {
                                    genresFromBookshelf = true;
                                    break;
                                }
                            }
                            // Genre choice: a saved bookshelf genre wins; without one, the popular
                            // filter is used only when the bookshelf genre list was requested,
                            // otherwise the name lookup gets null.
                            boolean hasSavedGenre = (savedGenreCategoryId != null && savedGenreCategoryId.length() > 0);

                            String fallbackGenre = null;
                            if (!hasSavedGenre) {
                                if (genresFromBookshelf) {
                                    fallbackGenre = SelectableElementHelper.GENRE_FILTER_POPULAR;
                                }
                            }

                            String name = instance.getGenreName(hasSavedGenre ? savedGenreCategoryId : fallbackGenre);
                            // A saved genre with no name in the loaded list is replaced by the
                            // popular filter, and the preference is rewritten, so the bookshelf
                            // never shows an empty genre label.
                            if (hasSavedGenre && name == null && genresFromBookshelf) {
                                CorePrefsUtil.setBookshelfGenre(SelectableElementHelper.GENRE_FILTER_POPULAR);
                                name = instance.getGenreName(SelectableElementHelper.GENRE_FILTER_POPULAR);
                            }

                            final String genreName = name;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setActionBarText(ACTIONBAR_T2_GENRE, genreName);
                                    setActionBarElementVisibility(ACTIONBAR_T2_GENRE, View.VISIBLE);
                                }
                            });
                        }

                        // The flag is shown only when the saved language id resolves; an unknown
                        // or missing id leaves the flag and locale text hidden.
                        String savedLanguageCategoryId = PrefsUtil.getSettingValueString(getLanguageSettingId());
                        final Language language = instance.getLanguage(savedLanguageCategoryId);
                        if (language != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLanguage(language);
                                }
                            });
                        }
                    }
                }
            }, selectableElements);
        }

        // The genre, flag and locale elements start hidden and become visible only through the
        // posted updates from the load callback.
        setActionBarElementVisibility(ACTIONBAR_T2_GENRE, View.INVISIBLE);
        setActionBarElementVisibility(ACTIONBAR_T2_FLAG, View.INVISIBLE);
        setActionBarElementVisibility(ACTIONBAR_T2_LANGUAGE_LOCALE, View.INVISIBLE);
    }

    /**
     * Display order: a flag image URL if present, otherwise a flag drawable resource if its id is
     * positive, otherwise the locale string in the text element. Exactly one of flag and locale
     * text ends up visible.
     */
    private void showLanguage(Language language) {
        if (language.getFlag() != null && language.getFlag().length() > 0) {
            setActionBarIcon(ACTIONBAR_T2_FLAG, language.getFlag());
            setActionBarElementVisibility(ACTIONBAR_T2_FLAG, View.VISIBLE);
            setActionBarElementVisibility(ACTIONBAR_T2_LANGUAGE_LOCALE, View.INVISIBLE);
        } else {
            int flag = language.getFlagResId();
            if (flag > 0) {
                setActionBarIcon(ACTIONBAR_T2_FLAG, flag);
                setActionBarElementVisibility(ACTIONBAR_T2_FLAG, View.VISIBLE);
                setActionBarElementVisibility(ACTIONBAR_T2_LANGUAGE_LOCALE, View.INVISIBLE);
            } else {
                setActionBarElementVisibility(ACTIONBAR_T2_FLAG, View.INVISIBLE);
                setActionBarElementVisibility(ACTIONBAR_T2_LANGUAGE_LOCALE, View.VISIBLE);
                setActionBarText(ACTIONBAR_T2_LANGUAGE_LOCALE, language.getLocale());
            }
        }
    }

    /**
     * Marks which element stands for this screen. Calling it before checkActionBarT2 still works,
     * because findIcon applies the selection to bottom icons as they are bound, and calling it
     * after selects the already-bound view directly.
     */
    protected void setCurrentActionbarComponent(int componentId) {
        currentActionbarComponent = componentId;
        setActionBarElementSelected(componentId, true);
    }

    /**
     * Registers the view as an image and, for the five bottom navigation icons only, sets its
     * selected state to whether it is the current screen's element.
     */
    private void findIcon(ViewGroup layout, int foundViewId, int actionbarReference) {
        findView(layout, foundViewId, actionbarReference, VIEW_TYPE_IMAGEVIEW);
        boolean bottomIcon;
        switch (actionbarReference) {
            case ACTIONBAR_T2_HOME:
            case ACTIONBAR_T2_YOUR_MOVE:
            case ACTIONBAR_T2_NEW_STORY:
            case ACTIONBAR_T2_SHOP:
            case ACTIONBAR_T2_USER_PROFILE:
                bottomIcon = true;
                break;
            default:
                bottomIcon = false;
        }
        if (bottomIcon) {
            setActionBarElementSelected(actionbarReference, currentActionbarComponent == actionbarReference);
        }
    }

    /**
     * layout.findViewById must find the id, since the result is dereferenced at once to attach the
     * click listener; the listener forwards the element's key, not the Android view id, to
     * onClickActionbarComponent.
     */
    private void findView(ViewGroup layout, int foundViewId, final int actionbarReference, int viewType) {
        if (mapViews == null) {
            mapViews = new HashMap<>();
        }
        View view = layout.findViewById(foundViewId);
        mapViews.put(actionbarReference, new Pair<>(view, viewType));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickActionbarComponent(actionbarReference);
            }
        });
    }

    private void findView(ViewGroup layout, int foundViewId, int actionbarReference) {
        findView(layout, foundViewId, actionbarReference, VIEW_TYPE_VIEW);
    }

    private void findTextView(ViewGroup layout, int foundViewId, int actionbarReference) {
        findView(layout, foundViewId, actionbarReference, VIEW_TYPE_TEXTVIEW);
    }

    private void findButton(ViewGroup layout, int foundViewId, int actionbarReference) {
        findView(layout, foundViewId, actionbarReference, VIEW_TYPE_BUTTON);
    }

    /**
     * Calligraphy's wrapper must be applied to the base context so that views inflated later get
     * its font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns true when the click was handled here, so subclasses can call super first and handle
     * the remaining keys themselves. A click on the current screen's own element returns false and
     * does nothing.
     */
    protected boolean onClickActionbarComponent(int viewId) {
        if (viewId != currentActionbarComponent) {
            User user = CorePrefsUtil.getLoggedInUser();
            // For a logged-in user without age confirmation, the switch is skipped but true is
            // still returned, so the click is consumed without any action.
            if (user == null || user.isAgeConfirmed()) {
                switch (viewId) {
                    case ACTIONBAR_T2_HOME:
                        NavigationUtil.toBookshelf(this, false);
                        navigatingToOtherScreen = true;
                        break;
                    case ACTIONBAR_T2_SHOP:
                        // The boolean is whether the target key is greater than the current one;
                        // for example, going from HOME (9) to SHOP (12) passes true, and from
                        // PROFILE (13) to SHOP passes false.
                        NavigationUtil.toShop(this, currentActionbarComponent < viewId);
                        navigatingToOtherScreen = true;
                        break;
                    case ACTIONBAR_T2_USER_PROFILE:
                        NavigationUtil.toMyStories(this, true);
                        navigatingToOtherScreen = true;
                        break;
                    case ACTIONBAR_T2_FLAG:
                        toggleFlags();
                        break;
                    case ACTIONBAR_T2_SEARCH:
                        NavigationUtil.toSearch(this);
                        navigatingToOtherScreen = true;
                        break;
                    case ACTIONBAR_T2_LANGUAGE_LOCALE:
                        toggleFlags();
                        break;
                    case ACTIONBAR_T2_BACK:
                        onBackPressed();
                        break;
                    case ACTIONBAR_T2_INVITE:
                        ShareUtil.sendUserInvitation(this);
                        // Invite returns false after sending, so a subclass still gets the chance
                        // to act on the same click.
                        return false;
                    case ACTIONBAR_T2_YOUR_MOVE:
                        NavigationUtil.toYourMove(this, currentActionbarComponent < viewId);
                        navigatingToOtherScreen = true;
                        break;
                    case ACTIONBAR_T2_NEW_STORY:
                        NavigationUtil.toCreateNewStory(this, currentActionbarComponent < viewId);
                        navigatingToOtherScreen = true;
                        break;
                    default:
                        return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * All setters below look the key up in mapViews and do nothing when the map is null or the key
     * is unbound. The text and icon setters also require the matching type tag.
     */
    protected void setActionBarIcon(int viewId, int resId) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.second == VIEW_TYPE_IMAGEVIEW) {
                View itemView = viewInfo.first;
                ((ImageView) itemView).setImageResource(resId);
            }
        }
    }

    protected void setActionBarIcon(int viewId, String url) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.second == VIEW_TYPE_IMAGEVIEW) {
                View itemView = viewInfo.first;
                // Loads the image from the URL through GUIUtils, with the empty image drawable as
                // the placeholder.
                GUIUtils.loadImageToView(this, ((ImageView) itemView), url, R.drawable.empty_image);
            }
        }
    }

    protected void setActionBarText(int viewId, int resId) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.second == VIEW_TYPE_TEXTVIEW) {
                View itemView = viewInfo.first;
                ((TextView) itemView).setText(resId);
            }
        }
    }

    protected void setActionBarText(int viewId, String text) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.second == VIEW_TYPE_TEXTVIEW) {
                View itemView = viewInfo.first;
                ((TextView) itemView).setText(text);
            }
        }
    }

    protected void setActionBarText(int viewId, CharSequence charSequence) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.second == VIEW_TYPE_TEXTVIEW) {
                View itemView = viewInfo.first;
                ((TextView) itemView).setText(charSequence);
            }
        }
    }

    /**
     * Sets the text and puts the drawable on the side chosen by position while clearing the other
     * three sides. The padding of 3 is in pixels, so it does not scale with screen density.
     */
    protected void setActionBarText(int viewId, String text, int drawableRes, int position) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.second == VIEW_TYPE_TEXTVIEW) {
                TextView itemView = (TextView) viewInfo.first;
                itemView.setText(text);
                Drawable drawable = getResources().getDrawable(drawableRes);
                if (drawable != null) {
                    Drawable left = null;
                    Drawable top = null;
                    Drawable right = null;
                    Drawable bottom = null;
                    switch (position) {
                        case TEXT_DRAWABLE_LEFT:
                            left = drawable;
                            break;
                        case TEXT_DRAWABLE_TOP:
                            top = drawable;
                            break;
                        case TEXT_DRAWABLE_RIGHT:
                            right = drawable;
                            break;
                        case TEXT_DRAWABLE_BOTTOM:
                            bottom = drawable;
                            break;
                    }
                    itemView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
                    itemView.setCompoundDrawablePadding(3);
                }
            }
        }
    }

    /**
     * Unlike the text and icon setters, the generic state setters work on any bound view
     * regardless of its type tag.
     */
    public void setActionBarElementVisibility(int viewId, int visibility) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                viewInfo.first.setVisibility(visibility);
            }
        }
    }

    protected void setActionBarElementEnabled(int viewId, boolean enabled) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                viewInfo.first.setEnabled(enabled);
            }
        }
    }

    /**
     * Returns the Android id of the bound view, or 0 when the key is not bound.
     */
    protected int getActionBarElementViewId(int viewId) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                return viewInfo.first.getId();
            }
        }
        return 0;
    }

    protected void setActionBarElementClickable(int viewId, boolean clickable) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                viewInfo.first.setClickable(clickable);
            }
        }
    }

    protected void setActionBarElementSelected(int viewId, boolean selected) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                viewInfo.first.setSelected(selected);
            }
        }
    }

    protected void setActionBarElementActivated(int viewId, boolean selected) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                viewInfo.first.setActivated(selected);
            }
        }
    }

    protected void setActionBarElementBackgroundColor(int viewId, int color) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                viewInfo.first.setBackgroundColor(color);
            }
        }
    }

    protected void setActionBarElementBackgroundResource(int viewId, int resourceId) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                viewInfo.first.setBackgroundResource(resourceId);
            }
        }
    }

    /**
     * Accepts text views and buttons, since both tags refer to TextView instances.
     */
    protected void setActionBarElementTextColor(int viewId, ColorStateList color) {
        if (mapViews != null && mapViews.containsKey(viewId)) {
            Pair<View, Integer> viewInfo = mapViews.get(viewId);
            if (viewInfo != null && viewInfo.first != null) {
                if (viewInfo.second == VIEW_TYPE_TEXTVIEW || viewInfo.second == VIEW_TYPE_BUTTON) {
                    ((TextView) viewInfo.first).setTextColor(color);
                }
            }
        }
    }

    /**
     * The transition pop runs after super, so it also runs when the toolbar back icon calls this
     * method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        NavigationUtil.popLastTransition(this);
    }

    /**
     * reloadScreen runs on every resume, including the first one, so subclasses should make it
     * safe to repeat.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        reloadScreen();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause so that nothing checking it during the pause
        // sees the activity as resumed.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In multi-window mode the activity can be visible without being resumed, so the screen is
        // reloaded on start and restoration is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            reloadScreen();
            canRestore = true;
        }
    }

    /**
     * Empty hook that subclasses override to refresh their content; it is called from onResume
     * and, in multi-window mode, from onStart.
     */
    protected void reloadScreen() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        checkSavedInstanceState(savedInstanceState);
    }

    /**
     * A null bundle means a fresh start and leaves canRestore unchanged; otherwise the subclass
     * decides whether it could restore.
     */
    private void checkSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isInMultiWindowMode();
            }

            canRestore = restoreStateIfPossible(savedInstanceState);
        }
    }

    /**
     * Subclasses return true once they have read their state back from the bundle; the result is
     * stored in canRestore.
     */
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
        return false;
    }

    protected boolean canRestore() {
        return canRestore;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is cleared before saving, so state restored earlier counts as used up.
        canRestore = false;
        super.onSaveInstanceState(outState);
    }

    protected void closeKeyboardIfOpen() {
    }

    /**
     * Shows one question dialog at a time inside customDialogContainer, closing the keyboard
     * first. Without that container, or while another dialog is open, the call silently does
     * nothing.
     */
    protected void showQuestionDialog(int messageRes, final Runnable runnable) {
        if (questionDialog == null && customDialogContainer != null) {
            closeKeyboardIfOpen();

            questionDialog = CustomDialogsFactory.showQuestionDialog(this, customDialogContainer,
                    messageRes,
                    new ICustomDialog.Listener() {
                        @Override
                        public boolean onClickPositiveButton() {
                            runnable.run();
                            return true;
                        }

                        @Override
                        public void onCloseDialog() {
                            questionDialog = null;
                        }
                    });
        }
    }

    /**
     * Asks for confirmation before starting ReportAbuseTask with the story id and post timestamp;
     * the task is created only if the user confirms.
     */
    protected void showReportAbuseDialog(final Story story, final String postTimestamp) {
        showQuestionDialog(R.string.report_abuse, new Runnable() {
            @Override
            public void run() {
                (new ReportAbuseTask(BaseActivity.this, story.getId(), postTimestamp)).execute();
            }
        });
    }

    protected void enableHtmlLinksInTextView(int viewId) {
        TextView textView = (TextView) findViewById(viewId);
        GUIUtils.setTextViewHTML(textView);
        textView.setMovementMethod(LinkMovementMethod.getInstance()); // otherwise the links won't work
    }

    /**
     * Both two-argument overloads allow the dialog path; the three-argument forms can turn it off.
     */
    protected void manageErrorMessage(ErrorResponse errorResponse, int fallbackMessageRes) {
        manageErrorMessage(errorResponse, fallbackMessageRes, false);
    }

    protected void manageErrorMessage(OnBackendErrorEvent resultEvent, int fallbackMessageRes) {
        manageErrorMessage(resultEvent, fallbackMessageRes, false);
    }

    /**
     * Error code 2 shows a warning dialog with the server's message, and its positive button opens
     * a fixed store page URL; overlay clicks cannot close it. Any other case shows a long toast
     * with the server message if non-empty, else the fallback string.
     */
    protected void manageErrorMessage(ErrorResponse errorResponse, int fallbackMessageRes, boolean omitMessageAndForceFallback) {
        // omitMessageAndForceFallback only skips the dialog; the toast below still prefers the
        // response's own message over the fallback text.
        if (!omitMessageAndForceFallback && errorResponse != null &&
                errorResponse.getErrorCode() == 2) {
            errorDialog = CustomDialogsFactory.showErrorDialog(this, customDialogContainer,
                    getString(R.string.warning),
                    errorResponse.getMessage(),
                    new ICustomDialog.Listener() {
                        @Override
                        public boolean onClickPositiveButton() {
                            ShareUtil.openUrl(BaseActivity.this, "https://play.google.com/store/apps/details?id=com.garvolin");
                            return true;
                        }

                        @Override
                        public void onCloseDialog() {
                            errorDialog = null;
                        }
                    });
            errorDialog.setCloseOnOverlayClick(false);
        } else {
            String message = getString(fallbackMessageRes);
            ToastUtil.makeToastAndShow(this,
                    errorResponse != null && errorResponse.getMessage() != null && errorResponse.getMessage().length() > 0
                            ? errorResponse.getMessage()
                            : message,
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Same as the ErrorResponse variant, but the toast text also falls back to the event's plain
     * errorMessage before the resource string: response message first, then errorMessage, then
     * fallbackMessageRes.
     */
    public void manageErrorMessage(final OnBackendErrorEvent resultEvent, int fallbackMessageRes, boolean omitMessageAndForceFallback) {
        if (!omitMessageAndForceFallback && resultEvent != null && resultEvent.errorResponse != null &&
                resultEvent.errorResponse.getErrorCode() == 2) {
            errorDialog = CustomDialogsFactory.showErrorDialog(this, customDialogContainer, getString(R.string.warning),
                    resultEvent.errorResponse.getMessage(),
                    new ICustomDialog.Listener() {
                        @Override
                        public boolean onClickPositiveButton() {
                            ShareUtil.openUrl(BaseActivity.this, "https://play.google.com/store/apps/details?id=com.garvolin");
                            return true;
                        }

                        @Override
                        public void onCloseDialog() {
                            errorDialog = null;
                        }
                    });
            errorDialog.setCloseOnOverlayClick(false);
        } else {
            String text = getString(fallbackMessageRes);
            if (resultEvent != null) {
                if (resultEvent.errorResponse != null && resultEvent.errorResponse.getMessage() != null && resultEvent.errorResponse.getMessage().length() > 0) {
                    text = resultEvent.errorResponse.getMessage();
                } else if (resultEvent.errorMessage != null && resultEvent.errorMessage.length() > 0) {
                    text = resultEvent.errorMessage;
                }
            }
            ToastUtil.makeToastAndShow(this, text, Toast.LENGTH_LONG);
        }
    }

    /**
     * The listener drags the second layer up by the scrolled distance, then animates it fully
     * shown or half hidden. It requires secondLayerContainer, which is set only by the top search
     * toolbar.
     */
    protected HidingScrollListener createOnScrollListener() {
        return new HidingScrollListener(this) {
            @Override
            public void onMoved(int distance) {
                secondLayerContainer.setTranslationY(-distance);
            }

            @Override
            public void onHide() {
                hideSecondLayerViews();
            }

            @Override
            public void onShow() {
                showSecondLayerViews();
            }

            @Override
            protected void onVisibilityChangedCompletely(boolean visible) {
                // Forwards the final shown or hidden state to onSecondLayerVisibilityChanged so
                // subclasses can react after the animation state settles.
                onSecondLayerVisibilityChanged(visible);
            }
        };
    }

    protected void onSecondLayerVisibilityChanged(boolean visible) {
    }


    /**
     * Slides the layer up by half its height, for example a 200 px layer moves to translationY
     * -100, so the lower half of it stays visible.
     */
    protected void hideSecondLayerViews() {
        secondLayerContainer.animate().translationY(-secondLayerContainer.getHeight() * 0.5f)
                .setInterpolator(new AccelerateInterpolator(2));
    }

    protected void showSecondLayerViews() {
        secondLayerContainer.animate().translationY(0)
                .setInterpolator(new DecelerateInterpolator(2));
    }

    /**
     * Empty hook called after a genre or language is picked; element is HIDDEN_ITEM_GENRE or
     * HIDDEN_ITEM_LANGUAGE and newId is the chosen id.
     */
    protected void onHiddenContainerSelectedItemChange(int element, String newId) {}

    protected int getGenreSettingId() {
        return 1;
    }

    /**
     * Preference key under which the chosen language id is read and saved; a subclass can override
     * it to keep its own language choice.
     */
    protected int getLanguageSettingId() {
        return PrefsUtil.PREF_POPULAR_STORY_LOCALE;
    }

    /**
     * Opens the language list, or closes whatever list is open. Opening fails back to closed with
     * a toast when no languages are loaded.
     */
    private void toggleFlags() {
        isShowingFlags = !isShowingFlags;

        if (isShowingFlags) {
            List<SelectableElement> languages = SelectableElementHelper.getInstance().getLanguagesAsSelectableElements();
            if (languages == null || languages.size() <= 0) {
                isShowingFlags = false;
                ToastUtil.makeToastAndShow(this, R.string.error_languages_not_loaded, Toast.LENGTH_SHORT);
                return;
            }

            String checkedCategories = PrefsUtil.getSettingValueString(getLanguageSettingId());

            int actionbarHeight = (int) getResources().getDimension(R.dimen.actionbar_height_full_t2);

            checkedElementAdapter.showAlternativeToMissingIcon(true);
            checkedElementAdapter.setLanguages(actionbarHeight, languages, checkedCategories);

            final float dimen_60 = getResources().getDimension(R.dimen.dim60);
            int selectableElementsSize = languages.size();
            // Rows are counted before scaling: for 5 languages, (5 + 1) / 2 gives 3 rows, times
            // dim60, plus the full action bar height, and the result is capped at half the
            // activity root's height.
            int selectableElementsListHeight = (int) ((selectableElementsSize + 1) / 2 * dimen_60);
            selectableElementsListHeight += actionbarHeight;
            selectableElementsListHeight = selectableElementsListHeight > activityRoot.getHeight() / 2
                    ? activityRoot.getHeight() / 2
                    : selectableElementsListHeight;

            int actionbarSize = (int) getResources().getDimension(R.dimen.actionbar_height_t2);
            // The negative toolbar height is passed as the margin so the container lines up with
            // the toolbar while it opens.
            int marginTop = -actionbarSize;
            GUIUtils.animateViewHeight(hiddenContainer, selectableElementsListHeight, marginTop, getHiddenContainerMovingViews());

            // Opening languages replaces any open genre list, so the genre flag is cleared and the
            // two lists never count as open together.
            isShowingGenres = false;
        } else {
            closeHiddenContainer();
        }
    }

    /**
     * Same flow as toggleFlags for genres. The flag argument picks the bookshelf genre list with
     * its saved selection; otherwise no saved value is used.
     */
    protected void toggleGenres(boolean genresForBookshelf) {
        isShowingGenres = !isShowingGenres;

        if (isShowingGenres) {
            List<SelectableElement> genres = genresForBookshelf
                    ? SelectableElementHelper.getInstance().getGenresForBookshelf()
                    : SelectableElementHelper.getInstance().getGenres();
            if (genres == null || genres.size() <= 0) {
                isShowingGenres = false;
                ToastUtil.makeToastAndShow(this, R.string.error_genres_not_loaded, Toast.LENGTH_SHORT);
                return;
            }

            String checkedCategories = genresForBookshelf ? CorePrefsUtil.getBookshelfGenre() : null;

            int actionbarHeight = (int) getResources().getDimension(R.dimen.actionbar_height_full_t2);

            checkedElementAdapter.showAlternativeToMissingIcon(false);
            // With no saved genre, as always in the non-bookshelf case, the popular filter is
            // shown as checked.
            checkedElementAdapter.setElements(actionbarHeight, genres, checkedCategories == null || checkedCategories.length() == 0
                    ? SelectableElementHelper.GENRE_FILTER_POPULAR
                    : checkedCategories);

            final float dimen_60 = getResources().getDimension(R.dimen.dim60);
            int selectableElementsSize = genres.size();
            int selectableElementsListHeight = (int) ((selectableElementsSize + 1) / 2 * dimen_60);
            selectableElementsListHeight += actionbarHeight;
            selectableElementsListHeight = selectableElementsListHeight > activityRoot.getHeight() / 2
                    ? activityRoot.getHeight() / 2
                    : selectableElementsListHeight;

            int actionbarSize = (int) getResources().getDimension(R.dimen.actionbar_height_t2);
            int marginTop = -actionbarSize;
            GUIUtils.animateViewHeight(hiddenContainer, selectableElementsListHeight, marginTop, getHiddenContainerMovingViews());

            isShowingFlags = false;
        } else {
            closeHiddenContainer();
        }
    }

    /**
     * Views that GUIUtils moves along with the container as it opens or closes; null means no
     * extra views move.
     */
    protected View[] getHiddenContainerMovingViews() {
        return null;
    }

    /**
     * Animates the container back to zero height and zero margin without touching the showing
     * flags; the toggles have already updated them.
     */
    private void closeHiddenContainer() {
        GUIUtils.animateViewHeight(hiddenContainer, 0, 0, getHiddenContainerMovingViews());
    }

    /**
     * Color resource used for both system bars on Lollipop and later; subclasses override it to
     * change both.
     */
    public int getNavigationBarColorResource() {
        return R.color.t2_blue;
    }

    /** Allows subclasses to specify the lists to load for the hidden container */
    protected int[] getSelectableElementsToInitialize() {
        // Both the bookshelf genres and the languages are loaded by default, so the genre label
        // falls back to the popular filter when nothing is saved.
        return new int[] {
                SelectableElementHelper.LIST_GENRES_BOOKSHELF,
                SelectableElementHelper.LIST_LANGUAGES };
    }

    /** Starts a background check of the user's stories */
    protected void checkMyStories() {
        (new CheckMyStoriesAsyncTask(this)).execute();
    }
}
