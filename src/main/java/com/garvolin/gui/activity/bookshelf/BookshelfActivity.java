/*
 * Shows popular stories, filtered by the genre picked in the hidden container, as a one-column
 * grid and loads more as the user scrolls. FindStoriesTask fetches the first page and
 * FindNextStoriesTask appends later pages, using the last story's id as the cursor. Both tasks
 * share the stories list and the findingStories and stopPaging flags, and listen on EventBus for
 * backend errors. After the first successful load, doInitialChecks runs the age, theme, rate-me
 * and version prompts in that order, each depending on the one before. The list and dialog flags
 * survive recreation through SavedInstanceHelper and the saved Bundle, and reloadScreen then
 * either redraws the restored list or starts a new fetch.
 */
package com.garvolin.gui.activity.bookshelf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.backend.GoogleHelper;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnClickLinkEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.adapter.general.GeneralAdapter;
import com.garvolin.gui.widgets.ExtendedRecyclerView;
import com.garvolin.utils.ConfirmAgeAsyncTask;
import com.garvolin.utils.CoverPhotoAsyncLoader;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.LogoutTask;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.SavedInstanceHelper;
import com.garvolin.utils.SelectableElementHelper;
import com.garvolin.utils.ShareUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.ITripleQuestionDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BookshelfActivity extends EventBusActivity {
	/**
	 * Key under which the story list is pushed to and popped from SavedInstanceHelper rather than
	 * the Bundle.
	 */
	private static final String KEY_STORY = "story";
	
	private static final boolean VERBOSE = false;	// This log shows basic funcionality.
	private static final boolean DEBUG_VERBOSE = true; // This log shows further info.

	public static final String EXTRA_FROM_LOGIN_VALIDATION = "EXTRA_FROM_LOGIN_VALIDATION";
	
	public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
	
	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in
	 * restoreStateIfPossible.
	 */
	private static final String EXTRA_IS_DIALOG_RATE_ME_VISIBLE = "EXTRA_IS_DIALOG_RATE_ME_VISIBLE";
	private static final String EXTRA_IS_DIALOG_VERSION_VISIBLE = "EXTRA_IS_DIALOG_VERSION_VISIBLE";
	private static final String EXTRA_ANDROID_VERSION = "EXTRA_ANDROID_VERSION";
	private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";
	private static final String EXTRA_STORIES = "EXTRA_STORIES";
	private static final String EXTRA_LAST_UPDATE_MILLIS= "EXTRA_LAST_UPDATE_MILLIS";
	
	/**
	 * Span count of the grid; because every item spans all of it, the grid lays out as a single
	 * column.
	 */
	private static final int TOTAL_CELLS_PER_ROW = 12;

	private SavedInstanceHelper savedInstanceHelper;

	private ExtendedRecyclerView gridBookshelf;
	private GeneralAdapter adapter;
	private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
	private CoverPhotoAsyncLoader coverPhotoAsyncLoader;

	private TextView listHeader;

	/**
	 * True while either fetch task is running, so onShowingStory cannot start a second page
	 * request on top of it.
	 */
	private boolean findingStories;
	/**
	 * Set once a page comes back empty; cleared on a genre change so paging can start again.
	 */
	private boolean stopPaging;

	private boolean initializing;
	/**
	 * Makes doInitialChecks run its prompts only until the age check passes, not on every later
	 * reload.
	 */
	private boolean justCreated;

	private boolean showingRateMeDialog;
	private ITripleQuestionDialog rateMeDialog;
	private boolean showingVersionDialog;
	private ITripleQuestionDialog versionCheckingDialog;
	private String androidVersion;

	private boolean showingPrivacyDialog;

	private GoogleHelper googleHelper;

	private List<Story> stories;
	private FindStoriesTask task;

	/**
	 * lastUpdateMillis records when a fetch last finished; lastStoryUpdateMillis records when the
	 * list last changed and decides whether onSaveInstanceState rewrites the list.
	 */
	private long lastUpdateMillis;
	private long lastStoryUpdateMillis;

	private boolean fromNotification;

	/**
	 * Set in onDestroy before the task is cancelled so that onCancelled does not call finish on an
	 * activity already being destroyed.
	 */
	private boolean destroyingActivity;

	GeneralAdapter.StoryListener storyListener;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf_t2);

		checkActionBarT2(R.layout.toolbar_t2_top, R.layout.toolbar_t2_bottom);
		setCurrentActionbarComponent(ACTIONBAR_T2_HOME);

		savedInstanceHelper = new SavedInstanceHelper(this, "bookshelf");

		profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();
		coverPhotoAsyncLoader = new CoverPhotoAsyncLoader();

		gridBookshelf = (ExtendedRecyclerView) findViewById(R.id.gridBookshelf);

		storyListener = new GeneralAdapter.StoryListener() {
			@Override
			public boolean canCheckCurrentAuthor() {
				return false;
			}

			@Override
			public boolean canShowDots() {
				return true;
			}

			@Override
			public boolean canShowTrophy() {
				return false;
			}

			@Override
			public void onClickCreateNewStory() {
				// User has done nothing.
			}

			@Override
			public void onStoryClicked(Story story) {
				NavigationUtil.toComposeStoryForExistingStory(BookshelfActivity.this, story);
				// Saved with the instance state; after recreation it makes restoreStateIfPossible
				// return false.
				navigatingToOtherScreen = true;
			}

			@Override
			public void onStoryLongClicked(Story story) {
				// User has done nothing.
			}

			@Override
			public void onReportStory(Story story) {
				showReportAbuseDialog(story, null);
			}

			@Override
			public void onShowingStory(int position) {
				// Number of items after the one being shown; e.g. 20 items at position 15 leaves
				// 5, and a page request starts only if that is below the preload size and no fetch
				// is running or paging has stopped.
				int storiesLeft = adapter.getItemCount() - position;
				if ((storiesLeft < Constants.PAGING_PRELOADING_SIZE)&&(!findingStories)&&(!stopPaging)) {
					new FindNextStoriesTask().execute();
				}
			}
		};

		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, TOTAL_CELLS_PER_ROW);

		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// Every item takes the whole row.
				adapter.getItemViewType(position);
				// Returning the full span for each position gives every item a row of its own.
				return TOTAL_CELLS_PER_ROW;
			}
		});

		gridBookshelf.setLayoutManager(gridLayoutManager);

		adapter = new GeneralAdapter(this);
		gridBookshelf.setAdapter(adapter);

		String googleId = CorePrefsUtil.getLoggedInUser().getGoogleId();
		// The GoogleHelper is created only for users with a non-empty Google id; onStart and
		// LogoutTask receive it null otherwise.
		if (googleId != null && googleId.length() > 0) {
			googleHelper = new GoogleHelper(this);
		}

		justCreated = true;
	}

	@Override
	protected boolean onClickActionbarComponent(int actionbarComponent) {
		boolean handled = super.onClickActionbarComponent(actionbarComponent);

		if (!handled) {
			if (actionbarComponent == ACTIONBAR_T2_GENRE) {
				toggleGenres(true);
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected View[] getHiddenContainerMovingViews() {
		return new View[] { gridBookshelf };
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The loaders are started and the adapter listener attached here, and undone in onStop, so
		// the adapter only calls back while the activity is visible.
		profilePhotoAsyncLoader.onStart(this);
		coverPhotoAsyncLoader.onStart(this);
		adapter.setListener(this, storyListener, null, coverPhotoAsyncLoader, profilePhotoAsyncLoader);

		if (googleHelper != null) {
			googleHelper.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (fromNotification) {
			fromNotification = false;
		}

		checkMyStories();

		mTracker.setScreenName("Bookshelf Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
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
		// Only FindStoriesTask is stored in task, so only the first-page fetch is cancelled here.
		if (task != null) {
			destroyingActivity = true;
			task.cancelTask(true);
		}

		profilePhotoAsyncLoader.destroy();
		coverPhotoAsyncLoader.destroy();

		super.onDestroy();
	}

	@Override
	public int getNavigationBarColorResource() {
		return PrefsUtil.isNewTheme() ? R.color.t2_navigationBar : R.color.blue_light;
	}

	@Override
	protected void reloadScreen() {
		// Question Dialogs (Version Dialog and Rate Me dialog are treated in a special way for this screen)
		if (showingRateMeDialog) {
			showRateMeDialog();
		}
		if (showingVersionDialog) {
			showVersionCheckingDialog();
		}
		// EnD of Question Dialogs

		if (!initializing) {
			// A non-empty restored list is shown as is; otherwise a full fetch is started and the
			// result handled in doPostExecute.
			if (canRestore()) {
				updateStories();
			}
			else {
				task = new FindStoriesTask();
				task.execute();
			}
		}
	}

	private void showRateMeDialog() {
		// The flag is set before the null check so that a save while the dialog is open records it
		// as visible.
		showingRateMeDialog = true;

		if (rateMeDialog == null) {
			rateMeDialog = CustomDialogsFactory.showTripleQuestionDialog(this,
					customDialogContainer, R.string.rate_me_dialog,
					R.string.yes, R.string.remind_me_later, R.string.no,
					new ITripleQuestionDialog.Listener() {
						@Override
						public void onClickButton(int id) {
							switch (id) {
							// Yes and No both record an answer; only Remind Me Later and closing
							// the dialog defer it.
							case R.string.yes:
								ShareUtil.openUrl(BookshelfActivity.this,
										Constants.RATE_ME_URL);
								CorePrefsUtil.answeredRateMe();
								break;
							case R.string.no:
								CorePrefsUtil.answeredRateMe();
								break;
							case R.string.remind_me_later:
								CorePrefsUtil.remindRateMeLater();
								break;
							}
						}

						@Override
						public void onCloseDialog() {
							CorePrefsUtil.remindRateMeLater();
							rateMeDialog = null;
							showingRateMeDialog = false;
						}
					});

		}
	}

	private void showVersionCheckingDialog() {
		showingVersionDialog = true;

		if (versionCheckingDialog == null) {
			String message;
			// A non-empty custom message from the backend is placed into the formatted string;
			// otherwise the generic text is used.
			if (BackendManager.getNewVersionMessage() != null
					&& BackendManager.getNewVersionMessage().length() > 0) {
				message = getString(R.string.new_version_available_custom,
						BackendManager.getNewVersionMessage());
			} else {
				message = getString(R.string.new_version_available);
			}

			versionCheckingDialog = CustomDialogsFactory
					.showTripleQuestionDialog(this, customDialogContainer,
							message, R.string.download_now,
							R.string.remind_me_later, R.string.skip_version,
							new ITripleQuestionDialog.Listener() {
								@Override
								public void onClickButton(int id) {
									switch (id) {
									case R.string.download_now:
										ShareUtil
												.openUrl(
														BookshelfActivity.this,
														"https://play.google.com/store/apps/details?id=com.garvolin");
										// Every choice except skip only defers the prompt for this
										// version; skip records the version so it is not offered
										// again.
										CorePrefsUtil
												.remindVersionLater(androidVersion);
										break;
									case R.string.remind_me_later:
										CorePrefsUtil
												.remindVersionLater(androidVersion);
										break;
									case R.string.skip_version:
										CorePrefsUtil
												.skipVersion(androidVersion);
										break;
									}
								}

								@Override
								public void onCloseDialog() {
									CorePrefsUtil
											.remindVersionLater(androidVersion);
									versionCheckingDialog = null;
									showingVersionDialog = false;
								}
							});
		}
	}

	/**
	 * Returns true only when it has just shown the age dialog, which tells doInitialChecks to stop
	 * and leave justCreated set.
	 */
	private boolean checkPrivacyDialog() {
		if ((showingPrivacyDialog) || (CorePrefsUtil.getLoggedInUser().isAgeConfirmed())) {
			return false;
		}

		showingPrivacyDialog = true;
		questionDialog = CustomDialogsFactory.showQuestionDialog(this, customDialogContainer, R.string.privacy_info_msg,
				this.getString(R.string.privacy_info_msg_prefix, CorePrefsUtil.getLoggedInUser().getUsername()),
				new ICustomDialog.Listener() {
					// Tells onCloseDialog whether the user accepted; closing without accepting
					// logs the user out.
					public boolean acceptingPrivacyPolicy;

					@Override
					public boolean onClickPositiveButton() {
						acceptingPrivacyPolicy = true;
						new ConfirmAgeAsyncTask(BookshelfActivity.this) {
							@Override
							protected void doBeforePostExecute(Boolean result) {
								// On success the stored user is marked as age-confirmed, the
								// dialog is closed, and doInitialChecks runs again, now getting
								// past the privacy step.
								if (result) {
									User user = CorePrefsUtil.getLoggedInUser();
									user.setAgeConfirmed(true);
									CorePrefsUtil.setLoggedInUser(user);
									questionDialog.closeDialog();

									doInitialChecks();
								}
								else {
									// The flag is reset on failure, so closing the dialog after an
									// error counts as refusal and logs out.
									acceptingPrivacyPolicy = false;
									manageErrorMessage(errorResponse, R.string.error_backend_unknown);
								}
							}
						}.execute();
						// The dialog is not closed here; the task's success branch closes it once
						// the backend confirms.
						return false;
					}

					@Override
					public void onCloseDialog() {
						if (!acceptingPrivacyPolicy) {
							// Refuse privacy policy.
							new LogoutTask(BookshelfActivity.this, googleHelper, true).execute();
						}

						showingPrivacyDialog = false;
						questionDialog = null;
					}
				}, false, R.string.accept_terms_answer, R.string.refuse_terms);

		return true;
	}

	private boolean checkThemeDialog() {
		// Shows the theme information screen once until the preference is set, and reports whether
		// it navigated away.
		if (!PrefsUtil.getSettingValueBoolean(PrefsUtil.PREF_HAS_SHOWN_THEME_INFO)) {
			NavigationUtil.toThemeInformation(this);
			navigatingToOtherScreen = true;
			return true;
		}
		
		return false;
	}

	private void checkAppVersion() {
		androidVersion = BackendManager.getAndroidVersion();
		if (androidVersion != null) {
			// The version string 1.0.0 never triggers the dialog.
			if (!androidVersion.equals("1.0.0")) {
				// Runs after checkRateMeDialog, so if the rate-me dialog was just shown, the
				// version dialog is skipped on this pass.
				if ((versionCheckingDialog == null) && (rateMeDialog == null)) {
					// There is no other dialogs or they can be closed to show
					// this.
					if (CorePrefsUtil.canShowVersionUpdateDialog(androidVersion)) { 
						showVersionCheckingDialog();
					}
				}
			}
		}
	}

	private void checkRateMeDialog() {
		if (rateMeDialog == null) {
			if (CorePrefsUtil.canShowRateMeDialog()) {
				showRateMeDialog();
			}
		}
	}

	private void doInitialChecks() {
		// Order: age confirmation first; then the theme screen; then, only if no theme screen was
		// shown and the user arrived from login validation, the rate-me and version prompts.
		if (justCreated) {
			if (!checkPrivacyDialog()) {
				// Once privacy policy is checked (Fancy name for checking age).
				justCreated = false;

				// Check also theme dialogs
				boolean hasShownNewThemeDialog = checkThemeDialog();
				if (!hasShownNewThemeDialog) {
					// Only if new theme doesn't show a dialog.
					// Because checking app version may show a dialog, that we would like to hide.

					// Check rate me and new version only when coming from login validation
					boolean fromLoginValidation = getIntent().getBooleanExtra(EXTRA_FROM_LOGIN_VALIDATION, false);

					if (fromLoginValidation) {
						checkRateMeDialog();
						checkAppVersion();
					}
				}
			}
		}
	}

	@Override
	protected boolean canRestore() {
		// Only a non-null, non-empty list counts as restorable; an empty list forces a new fetch.
		return (stories != null && stories.size() > 0);
	}

	@Override
	protected boolean restoreStateIfPossible(Bundle savedInstance) {
		// Builds the helper if it does not exist yet, so restore works whether or not onCreate has
		// run first.
		if (savedInstanceHelper == null) {
			savedInstanceHelper = new SavedInstanceHelper(this, "bookshelf");
		}

		savedInstanceHelper.restoreState();

		stories = savedInstanceHelper.popList(KEY_STORY);

		lastUpdateMillis = savedInstance.getLong(EXTRA_LAST_UPDATE_MILLIS);

		navigatingToOtherScreen = savedInstance.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);

		showingRateMeDialog = savedInstance.getBoolean(EXTRA_IS_DIALOG_RATE_ME_VISIBLE);
		showingVersionDialog = savedInstance.getBoolean(EXTRA_IS_DIALOG_VERSION_VISIBLE);
		androidVersion = savedInstance.getString(EXTRA_ANDROID_VERSION);

		if (gridBookshelf != null) {
			gridBookshelf.onRestoreInternalState(savedInstance);
		}

		// Returns false when the activity had left for another screen before it was recreated.
		return !navigatingToOtherScreen;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (stories != null) {
			// The list is written only if it changed after the last save; e.g. a change at time
			// 1000 after a save at 900 is written, while an unchanged list is not written again.
			if (lastStoryUpdateMillis > savedInstanceHelper.getLastSave()) {
				savedInstanceHelper.pushList(KEY_STORY, stories);
				savedInstanceHelper.saveState();
			}
		}

		outState.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);

		outState.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);

		outState.putBoolean(EXTRA_IS_DIALOG_RATE_ME_VISIBLE, showingRateMeDialog);
		outState.putBoolean(EXTRA_IS_DIALOG_VERSION_VISIBLE, showingVersionDialog);

		if (androidVersion != null) {
			outState.putString(EXTRA_ANDROID_VERSION, androidVersion);
		}

		if (gridBookshelf != null) {
			gridBookshelf.onSaveInternalState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	private void updateStories() {
		if (stories != null) {
			// The adapter is handed the whole list each time, so appended pages show along with
			// the earlier ones.
			adapter.setStoriesWithoutHeader(stories);
		}
	}

	@Override
	protected void onHiddenContainerSelectedItemChange(int id, String newId) {
		// Clearing the list makes canRestore false, so reloadScreen fetches the newly chosen genre
		// instead of showing the old one.
		stories = null;
		stopPaging = false;

		lastStoryUpdateMillis = System.currentTimeMillis();

		switch (id) {
		case HIDDEN_ITEM_GENRE:
			CorePrefsUtil.setBookshelfGenre(newId);
			break;
		}

		reloadScreen();
	}

	private class FindStoriesTask extends
			DialogAsynTask<Void, Void, List<Story>> {
		private OnBackendErrorEvent errorResponse;

		public FindStoriesTask() {
			super(BookshelfActivity.this);
			// Registering in the constructor captures any backend error event posted during the
			// fetch, which doPostExecute then shows.
			EventBus.getDefault().register(this);
			findingStories = true;
		}

		@Override
		protected List<Story> doInBackground(Void... params) {
			BackendManager.checkTokenValidationIfNecessary();
			if (!isCancelled()) {
				List<Story> list;

				String genre = CorePrefsUtil.getBookshelfGenre();

				String language = PrefsUtil
						.getSettingValueString(PrefsUtil.PREF_POPULAR_STORY_LOCALE);

				// An empty or missing genre, or the popular filter, uses the call without a genre
				// argument.
				if (genre == null || genre.length() == 0
						|| genre.equals(SelectableElementHelper.GENRE_FILTER_POPULAR)) {
					list = BackendManager.findPopularStories(language, null);
				} else {
					list = BackendManager.findPopularStories(language, null,
							genre);
				}

				return list;
			}
			return null;
		}

		@Override
		protected void doPostExecute(List<Story> list) {
			// A null list means the fetch failed; the list is still replaced, so canRestore stays
			// false and a later reload retries.
			stories = list;
			lastStoryUpdateMillis = System.currentTimeMillis();
			findingStories = false;
			EventBus.getDefault().unregister(this);

			if (list != null) {
				updateStories();
				// Scrolls back to the top because a new list replaces the old one, e.g. after a
				// genre change.
				gridBookshelf.smoothScrollToPosition(0);

				doInitialChecks();

			}
			else {
				// Message priority: the error response's message, then the plain error message,
				// then the generic backend error text.
				String msg = getString(R.string.error_backend_unknown);
				if (errorResponse != null) {
					if (errorResponse.errorResponse != null) {
						msg = errorResponse.errorResponse.getMessage();
					} else if (errorResponse.errorMessage != null) {
						msg = errorResponse.errorMessage;
					}
				}
				ToastUtil.makeToastAndShow(BookshelfActivity.this, msg, Toast.LENGTH_LONG);
			}

			lastUpdateMillis = System.currentTimeMillis();
			initializing = false;
			task = null;
		}

		public void onEvent(OnBackendErrorEvent errorResponse) {
			this.errorResponse = errorResponse;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			EventBus.getDefault().unregister(this);
			if (!destroyingActivity) {
				// A user cancel closes the whole screen, since without the first page there is
				// nothing to show.
				finish();
			}
		}

		@Override
		protected boolean isCancelable() {
			return true;
		}
	}

	private class FindNextStoriesTask extends
			AsyncTask<Void, Void, List<Story>> {
		private OnBackendErrorEvent errorResponse;
		/**
		 * Captures the list reference at construction so onPostExecute can tell whether the list
		 * was replaced while this page was loading.
		 */
		private final List<Story> pagedStories = stories;

		public FindNextStoriesTask() {
			super();
			EventBus.getDefault().register(this);
			findingStories = true;
		}

		@Override
		protected List<Story> doInBackground(Void... params) {
			BackendManager.checkTokenValidationIfNecessary();
			if (!isCancelled()) {
				List<Story> list;

				String language = PrefsUtil
						.getSettingValueString(PrefsUtil.PREF_POPULAR_STORY_LOCALE);
				String lastStoryId = null;
				// The id of the last story loaded is the paging cursor; with no stories it stays
				// null and the first page is requested.
				if (pagedStories != null && pagedStories.size() > 0) {
					lastStoryId = pagedStories.get(pagedStories.size() - 1).getId();
				}

				String genre = CorePrefsUtil.getBookshelfGenre();

				if (genre == null || genre.length() == 0
						|| genre.equals(SelectableElementHelper.GENRE_FILTER_POPULAR)) {
					list = BackendManager.findPopularStories(language,
							lastStoryId);
				} else {
					list = BackendManager.findPopularStories(language,
							lastStoryId, genre);
				}

				return list;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Story> list) {
			EventBus.getDefault().unregister(this);
			findingStories = false;
			// Reference comparison: if a genre change or a new first-page load replaced stories
			// meanwhile, this page belongs to the old list and is dropped.
			if (!isCancelled() && stories == pagedStories) {
				if (list != null) {
					if (list.size() > 0) {
						if (stories == null) {
							stories = new ArrayList<Story>();
						}
						stories.addAll(list);
						lastStoryUpdateMillis = System.currentTimeMillis();
						updateStories();
					} else {
						// An empty page means the end of the list, so onShowingStory stops
						// requesting more until stopPaging is cleared.
						stopPaging = true;
					}

					lastUpdateMillis = System.currentTimeMillis();
				}
			}
			task = null;
		}

		public void onEvent(OnBackendErrorEvent errorResponse) {
			this.errorResponse = errorResponse;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			EventBus.getDefault().unregister(this);
			if (!destroyingActivity) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The back button closes an open dialog first, in this order; the age dialog cannot be
		// closed with back, and back only leaves the screen when no dialog is open.
		if (questionDialog != null) {
			if (!showingPrivacyDialog) {
				questionDialog.closeDialog();
			}
			return;
		} else if (rateMeDialog != null) {
			rateMeDialog.closeDialog();
			// Dismissing the rate-me dialog with back counts as remind-later, the same as closing
			// it.
			CorePrefsUtil.remindRateMeLater();
			return;
		} else if (versionCheckingDialog != null) {
			versionCheckingDialog.closeDialog();
			String version = BackendManager.getAndroidVersion();
			if (version != null) {
				CorePrefsUtil.remindVersionLater(version);
			}
			return;
		} else {
			super.onBackPressed();
			return;
		}
	}

	public void onEventMainThread(OnPushNotificationReceivedEvent event) {
		// Only these notification types refresh the user's own stories; others are ignored.
		if ((event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE)
				|| (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED)
				|| (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED_INFO)
				|| (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_MISSED_TURN)
				|| (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE)) {
			checkMyStories();
		}
	}

	public void onEvent(OnClickLinkEvent event) {
		// Links that NavigationUtil does not handle inside the app are opened as a URL instead.
		if (!NavigationUtil.checkClickEvent(this, event, null, true)) {
			ShareUtil.openUrl(this, event.url);
		}
	}
}
