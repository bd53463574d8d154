/*
 * Android screen that fetches a list of random stories from the backend for the chosen story
 * locale, shows them in a one-column list and lets the user join one of them or start a new story.
 * Fetching runs in FindRandomStoriesTask, a dialog-backed async task that listens on the EventBus
 * for backend error events. When it finishes it stores the list and a timestamp, and these are
 * saved to and restored from the instance-state bundle. reloadScreen reuses the saved list once a
 * fetch has completed; otherwise it fetches again, and a language change clears the list and
 * refetches. Tapping a story loads it in full through ReadRandomStoryPostsTask before navigating;
 * the photo loaders and the adapter listener follow onStart/onStop.
 */
package com.garvolin.gui.activity.create.random;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.Story;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.gui.widgets.ExtendedRecyclerView;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SelectableElementHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * this class hold random story finder
 *
 */
public class CreateRandomActivity extends BaseActivity {

    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;
    //the debugs...
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    private ExtendedRecyclerView listStories;
    /**
     * Last fetched list; null after a failed fetch or a language change, and written to the bundle
     * as an ArrayList.
     */
    private List<Story> randomStories;
    /**
     * Time of the last completed fetch, set whether or not it returned stories; 0 means no fetch
     * has completed yet, e.g. on a fresh launch, so reloadScreen fetches instead of reusing.
     */
    private long lastUpdateMillis;
    private FindRandomStoriesTask task;
    /**
     * True from the moment a FindRandomStoriesTask is constructed until its doPostExecute runs;
     * stops reloadScreen from starting a second fetch.
     */
    private boolean findingStories;
	private static final String EXTRA_RANDOM_STORIES = "EXTRA_RANDOM_STORIES";
	private static final String EXTRA_LAST_UPDATE_MILLIS = "EXTRA_LAST_UPDATE_MILLIS";
	private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";
	private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
	private CoverPhotoAsyncLoader coverPhotoAsyncLoader;
	private GeneralAdapter adapter;
    @Override
    protected int getLanguageSettingId() {
        return PrefsUtil.PREF_RANDOM_STORY_LOCALE;
    }

    @Override
    public int getNavigationBarColorResource() {
        return PrefsUtil.isNewTheme() ? R.color.t2_blue : R.color.yellow;
    }


    /**
     * Reuses the stored list when a fetch has already completed, e.g. after rotation with a saved
     * timestamp, and starts a new fetch otherwise; does nothing while a fetch is in progress.
     */
    @Override
    protected void reloadScreen() {
        if (!findingStories) {
            if (canRestore() && lastUpdateMillis > 0) {
                //rotate safe
                adapter.setRandomStories(randomStories);
            } else {
                this.task = new FindRandomStoriesTask();
                this.task.execute();
            }
        }
        // Reset the inherited flag so a later save no longer marks the screen as left for another
        // one.
        navigatingToOtherScreen = false;
    }

    @Override
    protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
		// Reads back what onSaveInstanceState wrote; returns false when that state was saved after
		// navigation to another screen had begun.
		randomStories = savedInstanceState.getParcelableArrayList(EXTRA_RANDOM_STORIES);
		lastUpdateMillis = savedInstanceState.getLong(EXTRA_LAST_UPDATE_MILLIS);

		navigatingToOtherScreen = savedInstanceState.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);

		// listStories is only assigned in onCreate after super.onCreate, so it can still be null
		// here.
		if (listStories != null) {
			listStories.onRestoreInternalState(savedInstanceState);
		}

		return !navigatingToOtherScreen;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(EXTRA_RANDOM_STORIES, (ArrayList<? extends Parcelable>) randomStories);
		outState.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);

		outState.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);

		if (listStories != null) {
			listStories.onSaveInternalState(outState);
		}

		super.onSaveInstanceState(outState);
	}
    @Override
    protected int[] getSelectableElementsToInitialize() {
        // The only selectable element here is the language list, whose changes arrive in
        // onHiddenContainerSelectedItemChange.
        return new int[]{SelectableElementHelper.LIST_LANGUAGES};
    }

    @Override
    protected boolean canRestore() {
        return true;
    }
    @Override
    protected void onHiddenContainerSelectedItemChange(int id, String item) {
        // Drop the old list and refetch for the newly selected language; resetScreen does not
        // check findingStories.
        randomStories = null;
        resetScreen();
    }


    @Override
    protected View[] getHiddenContainerMovingViews() {
        return new View[]{listStories};
    }

    private void resetScreen() {
        this.task = new FindRandomStoriesTask();
        this.task.execute();
    }

    /**
     * Fetches random stories off the main thread; any OnBackendErrorEvent received while
     * registered supplies the message shown on failure.
     */
    private class FindRandomStoriesTask extends DialogAsynTask<Void, Void, List<Story>> {

        private OnBackendErrorEvent errorResponse;

        public FindRandomStoriesTask() {
            super(CreateRandomActivity.this);
            // Flag is raised in the constructor, before execute, so reloadScreen sees it
            // immediately.
            CreateRandomActivity.this.findingStories = true;
            EventBus.getDefault().register(this);
        }

        @Override
        protected List<Story> doInBackground(Void... params) {
            // Token check runs before the request, using the same background thread.
            BackendManager.checkTokenValidationIfNecessary();
            // Locale comes from the same preference that the language list and createNewStory use.
            return BackendManager.findRandomStories(PrefsUtil.getSettingValueString(PrefsUtil.PREF_RANDOM_STORY_LOCALE));
        }

        @Override
        protected void doPostExecute(List<Story> stories) {
            CreateRandomActivity.this.randomStories = stories;
            EventBus.getDefault().unregister(this);
			// Timestamp is updated even on failure, so a later reloadScreen reuses the stored
			// result, null included.
			CreateRandomActivity.this.lastUpdateMillis = System.currentTimeMillis();
            if (stories != null) {
            	adapter.setRandomStories(stories);
            	// Scroll back to the top so the new list is shown from its first story.
            	listStories.smoothScrollToPosition(0);
            } else {
                // Message priority: the backend error response's message, then the plain error
                // message, then the generic find_story_error string.
                String msg = CreateRandomActivity.this.getString(R.string.find_story_error);
                if (errorResponse != null){
                    if(errorResponse.errorResponse!=null){
                        msg = errorResponse.errorResponse.getMessage();
                    }else if(errorResponse.errorMessage!=null){
                        msg = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(CreateRandomActivity.this, msg, Toast.LENGTH_LONG);
            }
            CreateRandomActivity.this.findingStories = false;
            // Clearing the reference keeps onDestroy from cancelling a task that has already
            // finished.
            CreateRandomActivity.this.task = null;
        }

        /**
         * Called by the greenrobot EventBus through its onEvent naming convention; only the latest
         * error received is kept.
         */
        public void onEvent(OnBackendErrorEvent error) {
            this.errorResponse = error;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The cancellation path also unregisters, so the task stops receiving bus events.
            EventBus.getDefault().unregister(this);
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

    /**
     * Loads the tapped story in full by id and opens the compose screen to join it; shows a join
     * error message when loading fails.
     */
    private class ReadRandomStoryPostsTask extends DialogAsynTask<Void, Void, Story> {

        private Story story;
        private OnBackendErrorEvent errorResponse;

        public ReadRandomStoryPostsTask(Story story) {
            super(CreateRandomActivity.this);
            this.story = story;
            EventBus.getDefault().register(this);
        }

        @Override
        protected Story doInBackground(Void... params) {
            return BackendManager.loadStoryById(story.getId());
        }

        @Override
        protected void doPostExecute(Story loadedStory) {
            EventBus.getDefault().unregister(this);
            if (loadedStory != null) {
                NavigationUtil.toComposeStoryToJoinRandom(CreateRandomActivity.this, loadedStory);
                // Marks that the screen is being left, so state saved now makes
                // restoreStateIfPossible return false.
                navigatingToOtherScreen = true;
            } else {
                String msg = CreateRandomActivity.this.getString(R.string.join_story_error);
                if (errorResponse != null){
                    if(errorResponse.errorResponse!=null){
                        msg = errorResponse.errorResponse.getMessage();
                    }else if(errorResponse.errorMessage!=null){
                        msg = errorResponse.errorMessage;
                    }
                }
                ToastUtil.makeToastAndShow(CreateRandomActivity.this, msg, Toast.LENGTH_LONG);
            }
        }

        public void onEvent(OnBackendErrorEvent error) {
            this.errorResponse = error;
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }
    }

	/**
	 * Adapter callbacks: a tap loads and joins a story, and the adapter's create-new callback
	 * starts a new story; author check, dots and trophy are switched off for this list.
	 */
	GeneralAdapter.StoryListener storyListener = new GeneralAdapter.StoryListener() {
		@Override
		public void onStoryClicked(Story story) {
			new ReadRandomStoryPostsTask(story).execute();
		}

		@Override
		public void onClickCreateNewStory() {
			createNewStory();
		}

		@Override
		public boolean canCheckCurrentAuthor() {
			return false;
		}

		@Override
		public boolean canShowDots() {
			return false;
		}

		@Override
		public boolean canShowTrophy() {
			return false;
		}

		@Override
		public void onReportStory(Story story){
			// Report dialog is opened with no second argument.
			showReportAbuseDialog(story, null);
		}

		@Override
		public void onStoryLongClicked(Story story) {

		}

		@Override
		public void onShowingStory(int position) {

		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_random_t2);
        checkActionBarT2(R.layout.toolbar_t2_top_random);
		profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
		coverPhotoAsyncLoader = new CoverPhotoAsyncLoader();

		listStories = (ExtendedRecyclerView) findViewById(R.id.listStories);

		GridLayoutManager layoutManager = new GridLayoutManager(this, 1);

		// The grid has one span, so each item fills the single column whatever its view type.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				adapter.getItemViewType(position);
				// every item takes the single column
				return 1;
			}
		});

		listStories.setLayoutManager(layoutManager);

		adapter = new GeneralAdapter(this);

		listStories.setAdapter(adapter);

    }

	/**
	 * Copies the random-story locale into the write-story locale so the new story uses the
	 * language being browsed, then opens the title screen with no existing story.
	 */
	private void createNewStory(){
		String storyLocale = PrefsUtil.getSettingValueString(PrefsUtil.PREF_RANDOM_STORY_LOCALE);
		PrefsUtil.setSettingValue(PrefsUtil.PREF_WRITE_STORY_LOCALE, storyLocale);
		NavigationUtil.toWriteTitle(this, null, storyLocale);
		navigatingToOtherScreen = true;
	}


	@Override
    protected void onStart() {
        super.onStart();

        profilePhotoAsyncLoader.onStart(this);
        coverPhotoAsyncLoader.onStart(this);

		// Listener and photo loaders are attached here and detached again in onStop.
		adapter.setListener(this, storyListener, null, coverPhotoAsyncLoader, profilePhotoAsyncLoader);

    }

	@Override
	protected boolean onClickActionbarComponent(int viewId) {
		boolean handled = false;
		switch (viewId) {
			case ACTIONBAR_RANDOM_CREATE_NEW:
				createNewStory();
				handled = true;
				break;
		}
		// Unhandled action bar ids fall through to the base class.
		return handled || super.onClickActionbarComponent(viewId);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Set screen name.
        mTracker.setScreenName("Random Screen");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        // Loaders are stopped and the listener removed before super.onStop.
        coverPhotoAsyncLoader.onStop();
        profilePhotoAsyncLoader.onStop();

		adapter.unsetListener();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        coverPhotoAsyncLoader.destroy();
        profilePhotoAsyncLoader.destroy();

        // Only a fetch still running is cancelled; a finished fetch has already cleared task.
        if (task != null)
            task.cancelTask(true);
        super.onDestroy();
    }
}
