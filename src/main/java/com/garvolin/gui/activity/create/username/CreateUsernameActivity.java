/*
 * Lets the user pick coauthors for a new story, either by searching all users by username on the
 * backend or by filtering the friend list locally, as chosen by the EXTRA_SHOW_FRIENDS intent
 * extra. Each edit of the search field goes through the text watcher to checkSuggestion. In
 * username mode, backend results come back as an OnFindUsersByUsernameEvent. Selection changes in
 * UsersAdapter update the counter and selectedUsers, and the start button checks that count
 * against InventoryManager's limit. The lists and navigatingToOtherScreen are saved in the bundle,
 * and reloadScreen either reuses them or runs InitializationTask to validate the token and load
 * friends.
 */
package com.garvolin.gui.activity.create.username;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnFindUsersByUsernameEvent;
import com.garvolin.core.model.User;
import com.garvolin.core.model.enums.Upgrades;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gui.activity.EventBusActivity;
import com.garvolin.gui.activity.bookshelf.HidingScrollListener;
import com.garvolin.gui.adapter.UsersAdapter;
import com.garvolin.gui.widgets.ExtendedRecyclerView;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.ProfilePhotoAsyncLoader;
import com.garvolin.utils.ShareUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorOverlayDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CreateUsernameActivity extends EventBusActivity {

	/**
	 * Bundle keys for saved state; EXTRA_SHOW_FRIENDS is public because it is read from the
	 * launching intent.
	 */
	private static final String EXTRA_USER_FRIENDS = "EXTRA_USER_FRIENDS";
	private static final String EXTRA_SELECTED_USERS = "EXTRA_SELECTED_USERS";
	public static final String EXTRA_SHOW_FRIENDS = "EXTRA_SHOW_FRIENDS";
	private static final String EXTRA_NAVIGATING_TO_OTHER_SCREEN = "EXTRA_NAVIGATING_TO_OTHER_SCREEN";

	private ProfilePhotoAsyncLoader profilePhotoAsyncLoader;
	private TextView tvStart;
	private UsersAdapter adapter;
	private HidingScrollListener onScrollListener;
	private ExtendedRecyclerView listView;

	private ICustomDialog.Listener errorOverlayDialogListener;
	private IErrorOverlayDialog errorOverlayDialog;

	private EditText editSearch;
	private View ivDeleteSearch;

	/**
	 * Set by clearEditText for 500 ms so that checkSuggestion ignores the search text while the
	 * list is being reset.
	 */
	private boolean stopAutocomplete;
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			// INVISIBLE rather than GONE keeps the delete icon's layout space when the field is
			// empty.
			ivDeleteSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			if (s.length() > 0) {
				checkSuggestion();
			} else {
				// Torno all'elenco dei registrati
				adapter.setUsers(isShowingFriends ? userFriends : selectedUsers, topPadding);
				listView.smoothScrollToPosition(0);
			}
		}
	};

	private static final boolean DEBUG_VERBOSE = true;
	private static final boolean VERBOSE = false;
	/**
	 * Non-null while an InitializationTask is pending; doPostExecute clears it and onDestroy
	 * cancels it.
	 */
	private InitializationTask task;
	/**
	 * Refreshed from the adapter on every selection change and shown when the search is empty in
	 * username mode.
	 */
	private List<User> selectedUsers;
	/**
	 * Filled by InitializationTask in friend mode, and also overwritten by every username search
	 * result event.
	 */
	private List<User> userFriends;
	private boolean isShowingFriends;
	private int topPadding;
	/**
	 * True from InitializationTask construction until doPostExecute, so reloadScreen never starts
	 * a second task meanwhile.
	 */
	private boolean initializing;

	// *******************************
	// Live

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the flag is already set for any override the base class
		// calls, such as getNavigationBarColorResource.
		isShowingFriends = getIntent().getBooleanExtra(EXTRA_SHOW_FRIENDS, false);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_username_t2);

		// Action bar
		checkActionBarT2(R.layout.toolbar_t2_bottom_create, R.layout.toolbar_t2_top_search);
		setActionBarText(ACTIONBAR_T2_TITLE, getString(isShowingFriends ? R.string.friends : R.string.username));
		setActionBarText(ACTIONBAR_T2_CREATE_BUTTON_LEFT, getString(R.string.invite));
		setActionBarElementVisibility(ACTIONBAR_T2_INFO1, View.VISIBLE);

		// Pixel height passed with every setUsers call so the first rows are offset by the search
		// bar's height.
		topPadding = (int) getResources().getDimension(R.dimen.actionbar_search_height_full_t2);

		profilePhotoAsyncLoader = new ProfilePhotoAsyncLoader();

		listView = (ExtendedRecyclerView) findViewById(R.id.listUsernames);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// every view type takes a single span
				adapter.getItemViewType(position);
				return 1;
			}
		});

		listView.setLayoutManager(gridLayoutManager);

		onScrollListener = createOnScrollListener();
		listView.addOnScrollListener(onScrollListener);

		UsersAdapter.Listener listener = new UsersAdapter.Listener() {

			@Override
			public void onClickInvite() {
			}

			@Override
			public void onClickedUserPicture(User user) {
				NavigationUtil.onClickedUserPicture(user, CreateUsernameActivity.this);
				// Saved in the bundle; while set, restoreStateIfPossible reports that state can't
				// be reused, and reloadScreen clears it.
				navigatingToOtherScreen = true;
			}

			@Override
			public void onCountUserSelectedChanged(int countUserSelected) {
				updateUsersInStory(countUserSelected);
				selectedUsers = adapter.getSelectedUsers();
				// In username mode a pick clears the search, so the list falls back to the
				// selected users.
				if (!isShowingFriends) {
					clearEditText();
				}
			}
		};

		// The flag picks the adapter's mode to match the screen.
		adapter = new UsersAdapter(this, listener, profilePhotoAsyncLoader, isShowingFriends ? UsersAdapter.FLAG_CREATE_WITH_FRIENDS : UsersAdapter.FLAG_CREATE_WITH_USERNAME);
		listView.setAdapter(adapter);

		editSearch = (EditText) findViewById(R.id.editSearch);
		ivDeleteSearch = findViewById(R.id.ivDeleteSearch);
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearEditText();
			}
		};
		ivDeleteSearch.setOnClickListener(onClickListener);

		editSearch.addTextChangedListener(textWatcher);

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

		// Shows "0/max" and disables the start button before anything is selected.
		updateUsersInStory(0);
	}

	/**
	 * With a limit of 3: 0 selected shows a toast, 4 opens the error overlay, and 1 to 3 starts
	 * the story.
	 */
	private void checkStartStory() {
		int usersInStory = adapter.getSelectedUsersCount();
		if (usersInStory == 0) {
			ToastUtil.makeToastAndShow(CreateUsernameActivity.this, R.string.no_coauthors, Toast.LENGTH_SHORT);
		} else if (usersInStory > InventoryManager.getMaxUsersInStory()) {
			// mostra dialog
			errorOverlayDialog = CustomDialogsFactory.showErrorOverlayDialog(CreateUsernameActivity.this, (ScrollView) findViewById(R.id.dialogContainer),
					InventoryManager.hasUpgrade(Upgrades.EXTEND_AUTHOR_LIMIT.name()) ? R.string.no_more_authors_full_msg : R.string.no_more_authors_msg, errorOverlayDialogListener);
			GUIUtils.checkAndCloseSoftKeyboardForView((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE), editSearch);
		} else {
			// avvia la creazione
			startStory();
		}
	}

	private void clearEditText() {
		// Set before the text is cleared and released 500 ms later, so no suggestion lookup runs
		// in that window.
		stopAutocomplete = true;
		editSearch.setText("");
		// Torno all'elenco dei registrati
		if (isShowingFriends) {
			adapter.setUsers(userFriends, topPadding);
		} else {
			adapter.setUsers(selectedUsers, topPadding);
		}
		listView.smoothScrollToPosition(0);
		editSearch.setText("");
		ivDeleteSearch.setVisibility(View.INVISIBLE);
		editSearch.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopAutocomplete = false;
			}
		}, 500);
	}

	/**
	 * Hands the selected users and the stored story-locale preference to the title screen.
	 */
	private void startStory() {
		String storyLocale = PrefsUtil.getSettingValueString(PrefsUtil.PREF_POPULAR_STORY_LOCALE);
		ArrayList<User> coauthors = adapter.getSelectedUsers();
		NavigationUtil.toWriteTitle(CreateUsernameActivity.this, coauthors, storyLocale);
		navigatingToOtherScreen = true;
	}

	private void updateUsersInStory(int countUserSelected) {
		// For example, 2 selected with a limit of 5 shows "2/5"; start stays disabled at 0.
		setActionBarText(ACTIONBAR_T2_INFO1, countUserSelected + "/" + InventoryManager.getMaxUsersInStory());
		setActionBarElementEnabled(ACTIONBAR_T2_CREATE_START, countUserSelected > 0);
	}

	@Override
	public void onBackPressed() {
		// Back closes the overlay first and leaves the screen only when no overlay is open.
		if (errorOverlayDialog != null) {
			errorOverlayDialog.closeDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected boolean onClickActionbarComponent(int id) {
		switch (id) {
		case ACTIONBAR_T2_CREATE_BUTTON_LEFT:
			ShareUtil.sendUserInvitation(CreateUsernameActivity.this);
			break;
		case ACTIONBAR_T2_CREATE_START:
			checkStartStory();
			break;
		// Unknown ids go to the base class; handled ones return true.
		default:
			return super.onClickActionbarComponent(id);
		}
		return true;
	}

	// **********************
	// Events

	@SuppressWarnings("unused")
	public void onEventMainThread(OnFindUsersByUsernameEvent event) {
		// Search results replace the shown list and are kept in userFriends, which
		// onSaveInstanceState then stores.
		userFriends = event.result;
		adapter.setUsers(userFriends, topPadding);
		listView.smoothScrollToPosition(0);
	}

	// *******************************
	// Activity Life Cycle

	@Override
	protected void onStart() {
		// The loader is started before super.onStart and stopped before super.onStop.
		profilePhotoAsyncLoader.onStart(CreateUsernameActivity.this);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (errorOverlayDialog != null) {
			errorOverlayDialog.onResume();
		}

		// Re-runs the lookup so that text still in the search field gets fresh results after a
		// resume.
		checkSuggestion();

		mTracker.setScreenName("Username Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (errorOverlayDialog != null) {
			errorOverlayDialog.onPause();
		}
	}

	@Override
	protected void onStop() {
		profilePhotoAsyncLoader.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			// Cancels a pending initialization so it does not outlive the activity.
			task.cancelTask(true);
		}
		profilePhotoAsyncLoader.destroy();
		super.onDestroy();
	}

	private void checkSuggestion() {
		Editable s = editSearch.getEditableText();
		// Whitespace-only text such as "   " passes the first test but fails the trimmed one, so
		// no lookup runs.
		if (s.length() > 0 && s.toString().trim().length() > 0 && !stopAutocomplete) {
			// Friend mode filters locally by case-insensitive prefix: "an" matches "Anna" but not
			// "Joan". If friends are not loaded yet, the list is left as is.
			if (isShowingFriends) {
				List<User> listUsers = new ArrayList<>();
				if (userFriends != null) {
					for (User user : userFriends) {
						String noncapitalized = s.toString().toLowerCase();
						if (user.getUsername().toLowerCase().startsWith(noncapitalized)) {
							listUsers.add(user);
						}
					}
					adapter.setUsers(listUsers, topPadding);
					listView.smoothScrollToPosition(0);
				}
			} else {
				// Returns without results; they arrive later through onEventMainThread.
				BackendManager.findUsersByName(s.toString());
			}
		}
	}

	@Override
	public int getNavigationBarColorResource() {
		// The new theme always uses blue; otherwise the color follows the mode.
		return PrefsUtil.isNewTheme() ? R.color.t2_blue : isShowingFriends ? R.color.pink_friends : R.color.green_username;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After request 10 returns OK with the overlay open, the upgrade state is read again so
		// the overlay's message matches it.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK && errorOverlayDialog != null) {
			errorOverlayDialog.updateMessage(InventoryManager.hasUpgrade(Upgrades.EXTEND_AUTHOR_LIMIT.name()) ? R.string.no_more_authors_full_msg : R.string.no_more_authors_msg);
		}
	}

	// ********************
	// Recreation

	@Override
	protected void reloadScreen() {
		// Restores the saved lists into the adapter.
		onScrollListener.reset();

		if (selectedUsers != null) {
			updateUsersInStory(selectedUsers.size());
			adapter.setUsers(selectedUsers, topPadding);
			// Loading the saved selection and calling selectAll marks those users as selected; in
			// friend mode the visible list is then switched to the friends.
			adapter.selectAll();
			if (isShowingFriends) {
				adapter.setUsers(userFriends, topPadding);
			}

			listView.smoothScrollToPosition(0);
		}

		// Loads from the backend only when no task is running and canRestore reports that saved
		// state can't be used.
		if (!initializing && !canRestore()) {
			task = new InitializationTask();
			task.execute();
		}

		navigatingToOtherScreen = false;
	}

	@Override
	protected boolean restoreStateIfPossible(Bundle bundle) {
		// Returns false when the screen was left for another one, which makes reloadScreen start a
		// fresh initialization.
		selectedUsers = bundle.getParcelableArrayList(EXTRA_SELECTED_USERS);
		userFriends = bundle.getParcelableArrayList(EXTRA_USER_FRIENDS);
		navigatingToOtherScreen = bundle.getBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN);

		if (listView != null)
			listView.onRestoreInternalState(bundle);

		return !navigatingToOtherScreen;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both lists and the navigation flag are stored so restoreStateIfPossible can read them
		// back under the same keys.
		outState.putParcelableArrayList(EXTRA_SELECTED_USERS, (ArrayList<? extends Parcelable>) selectedUsers);
		outState.putParcelableArrayList(EXTRA_USER_FRIENDS, (ArrayList<? extends Parcelable>) userFriends);
		outState.putBoolean(EXTRA_NAVIGATING_TO_OTHER_SCREEN, navigatingToOtherScreen);

		if (listView != null)
			listView.onSaveInternalState(outState);

		super.onSaveInstanceState(outState);
	}

	// ************
	// Inner Classes

	private class InitializationTask extends DialogAsynTask<Void, Void, Void> {
		/**
		 * Captured by onEvent while the background work runs, and reported once in doPostExecute.
		 */
		OnBackendErrorEvent errorResponse;

		public InitializationTask() {
			super(CreateUsernameActivity.this);
			// listener di ricezione chiamate backend
			EventBus.getDefault().register(this);
			initializing = true;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The token check runs in every mode; friends are fetched only in friend mode.
			BackendManager.checkTokenValidationIfNecessary();
			if (isShowingFriends) {
				userFriends = BackendManager.getFriends();
			}
			return null;
		}

		@Override
		protected void doPostExecute(Void aVoid) {
			EventBus.getDefault().unregister(this);

			if (isShowingFriends) {
				adapter.setUsers(userFriends, topPadding);
				listView.smoothScrollToPosition(0);
			}

			if (errorResponse != null) {
				// Errors are shown after the list update, using the generic backend message as
				// fallback.
				manageErrorMessage(errorResponse, R.string.error_backend_unknown, true);
			}

			initializing = false;
			task = null;
		}

		@SuppressWarnings("unused")
		public void onEvent(OnBackendErrorEvent event) {
			errorResponse = event;
		}

		@Override
		protected boolean isCancelable() {
			return false;
		}
	}
}
