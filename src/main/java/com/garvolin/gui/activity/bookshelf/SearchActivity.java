/*
 * Search screen that sends the typed text to the backend as either a user-name search or a story
 * search, and shows the results in a grid. The mode is chosen by the authors/stories toggle in the
 * action bar. Each text change goes from the EditText watcher to searchListener.onTextChanged,
 * which stores searchText and calls checkSuggestion. Results return through the onEventMainThread
 * handlers and are shown only if their term still matches searchText. No query is sent until
 * InitializationTask, started from reloadScreen, has run the token check. The text, mode and last
 * results are saved in the instance state bundle so reloadScreen can redraw them.
 */
package com.garvolin.gui.activity.bookshelf;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnFindStoriesBySearchEvent;
import com.garvolin.core.events.OnFindUsersByUsernameEvent;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SoftKeyboardUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends EventBusActivity {

    private static final boolean VERBOSE = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final String EXTRA_SEARCHED_TEXT = "EXTRA_SEARCH_TEXT";
    private static final String EXTRA_LAST_RESULTS_SEARCHED_TEXT = "EXTRA_LAST_RESULTS_SEARCHED_TEXT";
    private static final String EXTRA_SEARCHED_STORIES = "EXTRA_SEARCHED_STORIES";
    private static final String EXTRA_SEARCHED_USERS = "EXTRA_SEARCHED_USERS";
    private static final String EXTRA_IS_SEARCHING_AUTHORS = "EXTRA_IS_SEARCHING_AUTHORS";
    private static final String EXTRA_IS_RESULT_USER = "EXTRA_IS_RESULT_USER";
    private static final String EXTRA_LAST_UPDATE_MILLIS = "EXTRA_LAST_UPDATE_MILLIS";
    private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";
    /**
     * The grid has 12 spans per row. A search-user item takes 12 / 3 = 4 spans, so three users
     * share a row, while every other item takes all 12.
     */
    private static final int TOTAL_CELLS_PER_ROW = 12;

    /**
     * Holds the current text of the search box, or null after a clear. Incoming results are
     * compared with it, so replies for older text are dropped.
     */
    private String searchText;
    private List<User> lastSearchedUsers;
    private List<Story> lastSearchedStories;
    /**
     * initialized becomes true only when InitializationTask finishes, and checkSuggestion sends
     * nothing until then.
     */
    private boolean initialized;
    private boolean initializing;

    private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
    private CoverPhotoAsyncLoader coverPhotoAsyncLoader;
    private RecyclerView gridElements;
    private GridLayoutManager mLayoutManager;
    private GeneralAdapter adapter;
    private HidingScrollListener onScrollListener;

    private InitializationTask task;
    /**
     * Set to true for 500 ms after a clear so that checkSuggestion ignores text changes during
     * that window.
     */
    private boolean stopAutocomplete;
    /**
     * Focus is moved to this field before the keyboard is closed, because closeKeyboardIfOpen acts
     * only while it has focus.
     */
    private EditText editForFocus;
    EditText editSearch;
    View ivDeleteSearch;
    private boolean isSearchingAuthors;
    private GeneralAdapter.SearchListener searchListener;
    private GeneralAdapter.StoryListener storyListener;
    private GeneralAdapter.UserListener userListener;
    /**
     * Records whether the adapter currently holds user results (true) or story results (false).
     * Together with lastResultsSearchedText, it decides whether a reply is new enough to show.
     */
    private boolean isResultUser;
    private SoftKeyboardUtil sku;
    private String lastResultsSearchedText;
    /**
     * Time of the last received result event, or 0 if none arrived. reloadScreen restores cached
     * results only when it is above 0.
     */
    private long lastUpdateMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_t2);
        checkActionBarT2(R.layout.toolbar_t2_bottom_search, R.layout.toolbar_t2_top_search);

        setActionBarText(ACTIONBAR_T2_TITLE, this.getString(R.string.search));
        setActionBarElementVisibility(ACTIONBAR_T2_INFO1, View.INVISIBLE);

        profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
        coverPhotoAsyncLoader = new CoverPhotoAsyncLoader();

        gridElements = (RecyclerView) findViewById(R.id.gridElements);
        storyListener = new GeneralAdapter.StoryListener() {

            @Override
            public void onShowingStory(int position) {

            }

            @Override
            public void onStoryClicked(Story story) {

                NavigationUtil.toComposeStoryForExistingStory(SearchActivity.this, story);
                // navigatingToOtherScreen is saved with the instance state and reset to false in
                // reloadScreen.
                navigatingToOtherScreen = true;
            }

            @Override
            public void onStoryLongClicked(Story story) {

            }

            @Override
            public void onReportStory(Story story) {

                showReportAbuseDialog(story, null);
            }

            @Override
            public void onClickCreateNewStory() {

            }

            @Override
            public boolean canCheckCurrentAuthor() {
                return false;
            }

            @Override
            public boolean canShowTrophy() {
                return false;
            }

            @Override
            public boolean canShowDots() { return true; }
        };
        userListener = new GeneralAdapter.UserListener() {

            @Override
            public void onClickPicture(View view, User user) {

                NavigationUtil.toUserProfile(SearchActivity.this, user);
                navigatingToOtherScreen = true;
            }

            @Override
            public void onClickFollowBtn(boolean shouldFollow) {

            }

            @Override
            public void onClickCategory(int categoryID, int categoryNameID) {

            }

            @Override
            public void onClickUIElement(int eventID) {

            }
        };
        searchListener = new GeneralAdapter.SearchListener() {

            @Override
            public void onClearSearch() {

                clearEditText();
            }

            @Override
            public void onTextChanged(Editable s) {

                searchText = s.toString(); // store it for if the search is paused and then onResumed

                // Empty text sends no query. Clearing the results is left to onClearSearch.
                if (s.length() > 0) {
                    checkSuggestion();
                }
            }

            @Override
            public void onViewDetached() {

                // Focus moves to editForFocus first, then the keyboard is closed 300 ms later
                // through the view's message queue.
                editForFocus.requestFocus();
                Log.w("GarvoLin", "SearchActivity - onPostToComposeDisappear");
                editForFocus.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        closeKeyboardIfOpen();
                    }
                }, 300L);
            }
        };
        mLayoutManager = new GridLayoutManager(this, TOTAL_CELLS_PER_ROW);
        // The lookup reads the adapter field, which is assigned below, before the RecyclerView
        // lays out any item.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // search user items take a third of the row, every other type the full row
                return adapter.getItemViewType(position) != GeneralAdapter.ITEM_TYPE_SEARCH_USER ? TOTAL_CELLS_PER_ROW : TOTAL_CELLS_PER_ROW / 3;
            }
        });
        gridElements.setLayoutManager(mLayoutManager);
        onScrollListener = createOnScrollListener();
        gridElements.addOnScrollListener(onScrollListener);
        adapter = new GeneralAdapter(this);
        gridElements.setAdapter(adapter);

        editForFocus = (EditText) findViewById(R.id.editForFocus);
        editSearch = (EditText) findViewById(R.id.editSearch);
        ivDeleteSearch = findViewById(R.id.ivDeleteSearch);

        TextWatcher tw = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // The delete icon is visible only while the box holds text.
                ivDeleteSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                if (searchListener != null) {
                    searchListener.onTextChanged(s);
                }
            }
        };

        View.OnClickListener ocl = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // setText("") fires afterTextChanged with empty text. That hides the icon and
                // calls onTextChanged with length 0, so no query is sent; onClearSearch then
                // resets the results.
                editSearch.setText("");

                ivDeleteSearch.setVisibility(View.INVISIBLE);
                if (searchListener != null) {
                    searchListener.onClearSearch();
                }
            }
        };

        ivDeleteSearch.setOnClickListener(ocl);
        editSearch.addTextChangedListener(tw);
        editSearch.requestFocus();

        sku = new SoftKeyboardUtil(this, gridElements, false);
    }

    @Override
    protected void closeKeyboardIfOpen() {

        if (editForFocus.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            GUIUtils.checkAndCloseSoftKeyboardForView(imm, editForFocus);
        }
    }

    private void clearEditText() {

        // Clears the results and forgets lastResultsSearchedText. The next reply for any term,
        // even the same one as before, is then shown again.
        stopAutocomplete = true;
        searchText = null;
        adapter.setSearchStories(null, null, false);
        lastResultsSearchedText = null;
        gridElements.postDelayed(new Runnable() {

            @Override
            public void run() {

                stopAutocomplete = false;
            }
        }, 500L);
    }

    public void onEventMainThread(OnFindUsersByUsernameEvent event) {

        lastUpdateMillis = System.currentTimeMillis();

        // Accepts the reply only if its term equals the current text and either the term is new or
        // stories are showing. Example: "ann" story results are showing (isResultUser false), and
        // the user switches to authors. The "ann" user reply passes even though the term is
        // unchanged. A null searchText makes equals false, so nothing is shown. lastUpdateMillis
        // is updated even when the reply is ignored.
        if (event.searchTerm.equals(searchText) && (!event.searchTerm.equals(lastResultsSearchedText) || !isResultUser)) {
            isResultUser = true;
            lastSearchedUsers = event.result;
            lastResultsSearchedText = event.searchTerm;
            adapter.setSearchUsers(event.searchTerm, event.result, false);
            gridElements.scrollToPosition(0);
            showSecondLayerViews();
            onScrollListener.reset();
        }
    }
    public void onEventMainThread(OnFindStoriesBySearchEvent event) {

        lastUpdateMillis = System.currentTimeMillis();

        // Mirror of the user handler: the same term is accepted again only when the adapter holds
        // user results.
        if (event.searchTerm.equals(searchText) && (!event.searchTerm.equals(lastResultsSearchedText) || isResultUser)) {
            isResultUser = false;
            lastSearchedStories = event.result;
            lastResultsSearchedText = event.searchTerm;
            adapter.setSearchStories(event.searchTerm, event.result, false);
            gridElements.scrollToPosition(0);
            showSecondLayerViews();
            onScrollListener.reset();
        }
    }

    @Override
    protected void onStart() {

        // Loaders and adapter listeners are attached before super.onStart and detached in onStop
        // before super.onStop.
        profilePhotoAsyncLoader.onStart(this);
        coverPhotoAsyncLoader.onStart(this);
        adapter.setListener(this, storyListener, userListener, coverPhotoAsyncLoader, profilePhotoAsyncLoader);
        adapter.setSearchListener(searchListener);

        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();

        sku.setListener(new SoftKeyboardUtil.Listener() {

            @Override
            public void onVisibilityChange(boolean visible) {

                // When the keyboard hides in authors mode and almost the whole list fits on
                // screen, the second layer is shown again. Example: with 6 items, first visible 0
                // and last completely visible 3 gives 0 < 4 and 3 >= 2, so the second layer is
                // shown.
                if (!visible && isSearchingAuthors) {
                    int lastVisibleItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition < 4 && lastVisibleItemPosition >= adapter.getItemCount() - 4) {
                        showSecondLayerViews();
                        onScrollListener.reset();
                    }
                }
            }

            @Override
            public void onLayoutChange() {

            }
        });
        sku.onResume();

        mTracker.setScreenName("Search Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The listener set in onResume is removed here, so keyboard callbacks stop while the
        // screen is paused.
        sku.setListener(null);
        sku.onPause();
    }

    @Override
    protected void onStop() {

        profilePhotoAsyncLoader.onStop();
        coverPhotoAsyncLoader.onStop();

        adapter.unsetListener();

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        if (task != null) {
            // Cancelling the task makes its onCancelled unregister it from EventBus.
            task.cancelTask(true);
        }
        profilePhotoAsyncLoader.destroy();

        coverPhotoAsyncLoader.destroy();

        super.onDestroy();
    }

    private void checkSuggestion() {

        // trim() rejects text made only of spaces, such as "  ". stopAutocomplete and initialized
        // block queries during a clear and before initialization.
        if (searchText != null && searchText.length() > 0 && searchText.trim().length() > 0 && !stopAutocomplete && initialized) {

            // substring over the full length yields the whole text.
            String filter = searchText.substring(0, searchText.length());
            // The reply arrives as OnFindUsersByUsernameEvent or OnFindStoriesBySearchEvent,
            // depending on the mode.
            if (isSearchingAuthors) {
                BackendManager.findUsersByName(filter);
            } else {
                BackendManager.searchStories(filter);
            }
        }
    }

    @Override
    public int getNavigationBarColorResource() {

        return PrefsUtil.isNewTheme() ? R.color.t2_blue : R.color.blue_light;
    }

    @Override
    protected void reloadScreen() {

        updateUI();

        // setText fires the text watcher and so checkSuggestion. On first load, initialized is
        // still false, so nothing is sent; on a later reload the current text is queried again.
        editSearch.setText(searchText);

        // Only the cached list for the current mode is redrawn, and only if a result arrived
        // earlier.
        if (canRestore() && lastUpdateMillis > 0) {

            if (isSearchingAuthors) {
                adapter.setSearchUsers(searchText, lastSearchedUsers, false);
            } else {
                adapter.setSearchStories(searchText, lastSearchedStories, false);
            }
        }

        // The task is started once; it clears task and sets initialized when it finishes.
        if (!initialized) {
            task = new InitializationTask();
            task.execute();
        }

        navigatingToOtherScreen = false;
    }

    private void updateUI() {

        setActionBarElementSelected(ACTIONBAR_T2_STORIES, !isSearchingAuthors);
        setActionBarElementSelected(ACTIONBAR_T2_AUTHORS, isSearchingAuthors);
    }

    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {

        // Reads every value that onSaveInstanceState writes, and always reports success.
        searchText = savedInstanceState.getString(EXTRA_SEARCHED_TEXT);
        lastResultsSearchedText = savedInstanceState.getString(EXTRA_LAST_RESULTS_SEARCHED_TEXT);
        lastSearchedUsers = savedInstanceState.getParcelableArrayList(EXTRA_SEARCHED_USERS);
        lastSearchedStories = savedInstanceState.getParcelableArrayList(EXTRA_SEARCHED_STORIES);
        isSearchingAuthors = savedInstanceState.getBoolean(EXTRA_IS_SEARCHING_AUTHORS);
        isResultUser = savedInstanceState.getBoolean(EXTRA_IS_RESULT_USER);
        lastUpdateMillis = savedInstanceState.getLong(EXTRA_LAST_UPDATE_MILLIS);
        navigatingToOtherScreen = savedInstanceState.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putString(EXTRA_SEARCHED_TEXT, searchText);
        outState.putString(EXTRA_LAST_RESULTS_SEARCHED_TEXT, lastResultsSearchedText);
        // The casts require the stored lists to be ArrayList instances or null.
        outState.putParcelableArrayList(EXTRA_SEARCHED_STORIES, (ArrayList<Story>) lastSearchedStories);
        outState.putParcelableArrayList(EXTRA_SEARCHED_USERS, (ArrayList<User>) lastSearchedUsers);
        outState.putBoolean(EXTRA_IS_SEARCHING_AUTHORS, isSearchingAuthors);
        outState.putBoolean(EXTRA_IS_RESULT_USER, isResultUser);
        outState.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);
        outState.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // An open question dialog is closed instead of leaving the screen.
        if (questionDialog != null) {
            questionDialog.closeDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean onClickActionbarComponent(int eventID) {

        boolean processed = false;

        switch (eventID) {

            case ACTIONBAR_T2_AUTHORS:

                // Switching only acts when the mode actually changes. It empties the grid, updates
                // the tabs and re-runs the current text in the new mode.
                if (!isSearchingAuthors) {
                    adapter.setSearchStories(null, null, false);
                    isSearchingAuthors = true;
                    updateUI();
                    checkSuggestion();
                    gridElements.scrollToPosition(0);
                    showSecondLayerViews();
                    onScrollListener.reset();
                }
                processed = true;
                break;

            case ACTIONBAR_T2_STORIES:

                if (isSearchingAuthors) {
                    isSearchingAuthors = false;
                    adapter.setSearchStories(null, null, false);
                    updateUI();
                    checkSuggestion();
                    gridElements.scrollToPosition(0);
                    showSecondLayerViews();
                    onScrollListener.reset();
                }
                processed = true;
                break;

            default:
                // do nothing
        }

        // super is asked only for ids this screen did not handle.
        return processed || super.onClickActionbarComponent(eventID);
    }

    @Override
    protected void onSecondLayerVisibilityChanged(boolean visible) {

        if (visible) {
            // do nothing
        } else {
            // Hiding the second layer closes the keyboard in the same way as onViewDetached: focus
            // moves first, then the close runs after 300 ms.
            editForFocus.requestFocus();
            Log.w("GarvoLin", "SearchActivity - onSecondLayerVisibilityChanged");
            editForFocus.postDelayed(new Runnable() {

                @Override
                public void run() {

                    closeKeyboardIfOpen();
                }
            }, 300L);
        }
    }

    private class InitializationTask extends DialogAsynTask<Void, Void, Void> {

        OnBackendErrorEvent errorResponse;

        public InitializationTask() {

            super(SearchActivity.this);
            // Registers itself on EventBus and marks initializing. The same task is unregistered
            // in either doPostExecute or onCancelled.
            EventBus.getDefault().register(this);
            initializing = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The token check runs on the background thread.
            BackendManager.checkTokenValidationIfNecessary();
            return null;
        }

        @Override
        protected void doPostExecute(Void param) {

            EventBus.getDefault().unregister(this);
            initializing = false;

            // initialized is set only on normal completion; after a cancel it stays false.
            initialized = true;
            task = null;
        }

        public void onEvent(OnBackendErrorEvent response) {

            this.errorResponse = response;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EventBus.getDefault().unregister(this);
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }
}
