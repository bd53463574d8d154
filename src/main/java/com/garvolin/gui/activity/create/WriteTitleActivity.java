/*
 * Runs the screen that creates a new story. It collects a title, a first post, a genre, a
 * language, an optional cover image and an "once upon a time" toggle, checks them, and sends them
 * to the backend through a background task. onCreate wires up the views, the character counters
 * and a cover-image helper whose implementation depends on the theme. Genre and language choices
 * arrive from the base class's hidden container through onHiddenContainerSelectedItemChange. Saved
 * state is written in onSaveInstanceState, read back in restoreStateIfPossible and applied in
 * reloadScreen. A successful create updates the cached logged-in user and opens the compose screen
 * for the new story.
 */
package com.garvolin.gui.activity.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.garvolin.core.model.Post;
import com.garvolin.core.model.Story;
import com.garvolin.core.model.User;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.LoadSelectedImageAdapter;
import com.garvolin.utils.LoadSelectedImageHelper;
import com.garvolin.utils.LoadSelectedImageHelperT2;
import com.garvolin.utils.NavigationUtil;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.SelectableElementHelper;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IQuestionDialog;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

public class WriteTitleActivity extends BaseActivity
{
	private final static boolean DEBUG_VERBOSE = true;
	private final static boolean DEBUG_VERBOSE_ERROR = true;
	private final static boolean VERBOSE = false;
	private final static boolean VERBOSE_ERROR = false;

	/**
	 * Public keys read from the launching Intent in onCreate; EXTRA_INITIAL_LOCALE only seeds
	 * selectedLanguage, which a later language pick or saved state can replace.
	 */
	public static final String EXTRA_IS_SINGLE_MODE = "EXTRA_IS_SINGLE_MODE";
	public static final String EXTRA_INITIAL_LOCALE = "EXTRA_INITIAL_LOCALE";
	public static final String EXTRA_AUTHORS = "EXTRA_AUTHORS";
	/**
	 * Passed to the backend only by the multi-author create call; single mode ignores it.
	 */
	private List<User> authors;
	private boolean isSingleMode;

	/**
	 * Private keys for the saved-instance Bundle, written in onSaveInstanceState and read in
	 * restoreStateIfPossible.
	 */
	private static final String EXTRA_HAS_COVER = "EXTRA_HAS_COVER";
	private static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
	private static final String EXTRA_START_WITH_ONCE_UPON_A_TIME = "EXTRA_START_WITH_ONCE_UPON_A_TIME";
	private static final String EXTRA_TITLE = "EXTRA_TITLE";
	private static final String EXTRA_POST = "EXTRA_POST";
	private static final String EXTRA_SELECTED_GENRE = "EXTRA_SELECTED_GENRE";
	private static final String EXTRA_SELECTED_LANGUAGE = "EXTRA_SELECTED_LANGUAGE";

	// Views
	private View checkboxOnceUpon;
	private ImageView ivCover, ivCoverBorder;
	private TextView tvText;
	private EditText editStoryTitle;
	private TextView tvRemainingChars;
	private TextView tvRemainingCharsPost;
	private EditText editPost;
	private TextView tvGenre;
	private View containerMain;
	private ScrollView customDialogContainer;

	// View data
	private boolean startWithOnceUponATime;
	/**
	 * Filled from saved state and applied to the views by reloadScreen; title and post are also
	 * refreshed from the fields whenever state is saved.
	 */
	private String title;
	private String post;
	private String restoredImagePath;
	private String selectedGenre;
	private String selectedLanguage;

	/**
	 * The fields' own hint colours, captured the first time a field is flagged as missing; 0 means
	 * not captured yet, so the text watchers restore a colour only after an error tint was
	 * applied.
	 */
	private int currentHintTitleColor;
	private int currentHintPostColor;

	/**
	 * Side results of the last canSubmitStory call; onClickActionbarComponent reads them right
	 * after it to decide which fields to flag.
	 */
	private boolean hasGenre;
	private boolean hasStoryTitle;
	private boolean hasStorPost;

	/**
	 * Handles picking, permission and activity results, saving and destroying the cover image; the
	 * concrete class is chosen by theme in onCreate.
	 */
	private LoadSelectedImageAdapter loadSelectedImageHelper;

	/**
	 * Non-null while the back-confirmation dialog is open; its onCloseDialog callback resets it to
	 * null.
	 */
	private IQuestionDialog customDialog;

	/**
	 * Stays true while the restored cover path could not be applied, keeping the delayed retry in
	 * postImageRunnable going.
	 */
	private boolean forceRestore;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_write_title_t2);

		checkActionBarT2(R.layout.toolbar_t2_top_create_new_story, R.layout.toolbar_t2_bottom_simple);

		containerMain = findViewById(R.id.containerMain);
		customDialogContainer = (ScrollView) findViewById(R.id.dialogContainer);

		checkboxOnceUpon = findViewById(R.id.checkboxOnceUponATime);
		// Default before any restore; the checkbox view is only synced to this value in
		// reloadScreen.
		startWithOnceUponATime = true;
		checkboxOnceUpon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isSelected = !checkboxOnceUpon.isSelected();
				updateCheckboxOnceUpon(isSelected);
			}
		});

		ivCover = (ImageView) findViewById(R.id.ivCover);
		ivCoverBorder = (ImageView) findViewById(R.id.ivCoverBorder);
		ivCoverBorder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the cover picker; the loading listener below turns this click off while an
				// image is loading, so the picker can't be reopened mid-load.
				loadSelectedImageHelper.showDialog();
			}
		});

		tvText = (TextView) findViewById(R.id.tvText);

		editStoryTitle = (EditText) findViewById(R.id.editStoryTitle);
		// Caps the title at MAX_CHARS_TITLE characters and drops emoji input.
		editStoryTitle.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Constants.MAX_CHARS_TITLE),
				GUIUtils.getEmojiFilter() });
		editStoryTitle.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The keyboard's Done key submits, but doSubmit re-checks the fields and silently
				// does nothing if any is missing, unlike the toolbar button, which reports them.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					doSubmit();
					return true;
				}
				return false;
			}
		});

		tvRemainingChars = (TextView) findViewById(R.id.tvRemainingChars);
		// Fixed starting text; after the first edit the watcher shows MAX_CHARS_TITLE minus the
		// current length.
		tvRemainingChars.setText("22");

		authors = getIntent().getParcelableArrayListExtra(EXTRA_AUTHORS);
		isSingleMode = getIntent().getBooleanExtra(EXTRA_IS_SINGLE_MODE, false);
		// May be null; updateLanguage then falls back to "en".
		selectedLanguage = getIntent().getStringExtra(EXTRA_INITIAL_LOCALE);

		updateLanguage();

		editStoryTitle.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				// Remaining characters, e.g. with a limit of 40 and 12 typed characters it shows
				// 28.
				int numberOfChars = Constants.MAX_CHARS_TITLE - s.length();
				tvRemainingChars.setText("" + numberOfChars);
				// Undoes the error tint set by a failed submit as soon as the user types.
				if (currentHintTitleColor != 0)
				{
					editStoryTitle.setHintTextColor(currentHintTitleColor);
				}
			}
		});

		tvRemainingCharsPost = (TextView) findViewById(R.id.tvRemainingCharsPost);
		editPost = (EditText) findViewById(R.id.editPost);
		// In single mode the post has no length cap and its counter is never updated; in other
		// modes it is capped at MAX_CHARS_POST.
		if (isSingleMode)
		{
			editPost.setFilters(new InputFilter[] { GUIUtils.getEmojiFilter() });
		}
		else
		{
			editPost.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Constants.MAX_CHARS_POST),
					GUIUtils.getEmojiFilter() });
		}
		editPost.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				final int numberOfChars = s.toString().length();
				if (!isSingleMode)
				{
					// The counter stays hidden while the post is empty and appears once typing
					// starts.
					tvRemainingCharsPost.setVisibility(numberOfChars > 0 ? View.VISIBLE : View.INVISIBLE);
					tvRemainingCharsPost.setText("" + (Constants.MAX_CHARS_POST - numberOfChars));
				}
				if (currentHintPostColor != 0)
				{
					editPost.setHintTextColor(currentHintPostColor);
				}
			}
		});

		tvGenre = (TextView) findViewById(R.id.tvGenre);
		tvGenre.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleGenres(false);
			}
		});

		setActionBarElementEnabled(ACTIONBAR_T2_BOTTOM_SIMPLE_BUTTON, true);

		// Both theme branches use the same listener, which disables the cover frame while an image
		// loads; the classic helper also needs the dialog container to draw in.
		if (PrefsUtil.isNewTheme())
		{
			LoadSelectedImageAdapter.Listener mListener = new LoadSelectedImageAdapter.Listener()
			{
				@Override
				public void onStartLoadingImage()
				{
					ivCoverBorder.setClickable(false);
				}

				@Override
				public void onImageLoaded()
				{
					ivCoverBorder.setClickable(true);
				}
			};
			loadSelectedImageHelper = new LoadSelectedImageHelperT2(this, savedInstanceState, mListener,
					R.string.set_cover_photo,
					Constants.WIDTH_COVER_IMAGE,
					Constants.HEIGHT_COVER_IMAGE);
		}
		else
		{
			LoadSelectedImageAdapter.Listener mListener = new LoadSelectedImageAdapter.Listener()
			{
				@Override
				public void onStartLoadingImage()
				{
					ivCoverBorder.setClickable(false);
				}

				@Override
				public void onImageLoaded()
				{
					ivCoverBorder.setClickable(true);
				}
			};
			loadSelectedImageHelper = new LoadSelectedImageHelper(this, customDialogContainer, savedInstanceState,
					mListener,
					R.string.set_cover_photo,
					Constants.WIDTH_COVER_IMAGE, Constants.HEIGHT_COVER_IMAGE);
		}

		// The helper shows the chosen image in ivCover, and the later save, restore and submit
		// code reads the path back from it.
		loadSelectedImageHelper.setEditTexts(editPost, editStoryTitle);
		loadSelectedImageHelper.setImageView(ivCover);

	}

	/**
	 * Struck-through header text means the checkbox is off. The flag is first OR-ed in and then
	 * subtracted, so it ends cleared whether or not it was set before: flags F becomes F|S, then
	 * (F|S)-S, which is F without S.
	 */
	private void updateCheckboxOnceUpon(boolean isSelected)
	{
		checkboxOnceUpon.setSelected(isSelected);
		int flags = tvText.getPaintFlags();
		flags |= Paint.STRIKE_THRU_TEXT_FLAG;
		if (isSelected)
		{
			flags -= Paint.STRIKE_THRU_TEXT_FLAG;
		}
		tvText.setPaintFlags(flags);
	}

	private void updateLanguage()
	{
		// The header is fetched in the story's chosen language rather than the app's UI language.
		Locale locale = new Locale(selectedLanguage != null ? selectedLanguage : "en");
		String storyHeaderText = CommonUtils.getString(this, R.string.story_header, locale);
		tvText.setText(storyHeaderText);
	}

	/**
	 * Requires a genre plus a non-blank title and post, and stores each check in the has* fields
	 * as a side effect.
	 */
	private boolean canSubmitStory()
	{
		hasGenre = selectedGenre != null;
		hasStoryTitle = hasStoryTitle();
		hasStorPost = hasStoryPost();
		return hasGenre && hasStoryTitle && hasStorPost;
	}

	private boolean hasStoryPost()
	{
		// Whitespace-only text counts as empty, matching the trim applied before submitting.
		return editPost.getText() != null && editPost.getText().length() > 0
				&& editPost.getText().toString().trim().length() > 0;
	}

	private boolean hasStoryTitle()
	{
		return editStoryTitle.getText() != null && editStoryTitle.getText().length() > 0
				&& editStoryTitle.getText().toString().trim().length() > 0;
	}

	@Override
	protected boolean onClickActionbarComponent(int actionID)
	{
		boolean isActionDone = false;
		if (actionID == ACTIONBAR_T2_BOTTOM_SIMPLE_BUTTON)
		{
			if (canSubmitStory())
			{
				doSubmit();
			}
			else
			{
				// Builds a comma-joined list in the fixed order genre, title, first post; e.g. a
				// missing genre and post give "<genre>, <first post>".
				StringBuilder missingFields = new StringBuilder();
				boolean hadFirstMissingField = false;
				if (!hasGenre)
				{
					// Activated marks the genre field as in error; picking a genre clears it.
					tvGenre.setActivated(true);
					missingFields.append(getString(R.string.genre));
					hadFirstMissingField = true;
				}
				if (!hasStoryTitle)
				{
					if (hadFirstMissingField)
					{
						missingFields.append(", ");
					}
					missingFields.append(getString(R.string.title));
					hadFirstMissingField = true;
					// The original colour is captured only once, so repeated failed attempts don't
					// store the error colour as the original.
					if (currentHintTitleColor == 0)
					{
						currentHintTitleColor = editStoryTitle.getCurrentHintTextColor();
					}
					editStoryTitle.setHintTextColor(getResources().getColor(R.color.error_overlay));
				}
				if (!hasStorPost)
				{
					if (hadFirstMissingField)
					{
						missingFields.append(", ");
					}
					missingFields.append(getString(R.string.first_post));
					if (currentHintPostColor == 0)
					{
						currentHintPostColor = editPost.getCurrentHintTextColor();
					}
					editPost.setHintTextColor(getResources().getColor(R.color.error_overlay));
				}
				ToastUtil.makeToastAndShow(this,
						getString(R.string.write_story_missing_fields, missingFields.toString()),
						Toast.LENGTH_LONG);
			}
			// The button is always consumed here, even when the check fails, so the base class
			// never handles it.
			isActionDone = true;
		}
		return isActionDone || super.onClickActionbarComponent(actionID);
	}

	private void doSubmit()
	{
		if (canSubmitStory())
		{
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			GUIUtils.checkAndCloseSoftKeyboardForView(imm, editStoryTitle);
			GUIUtils.checkAndCloseSoftKeyboardForView(imm, editPost);
			editStoryTitle.setCursorVisible(true);

			String titleString = editStoryTitle.getText().toString();
			String postString = editPost.getText().toString();

			// Title and post are trimmed; the toggle is read from the checkbox view, not from
			// startWithOnceUponATime.
			new CreateStoryTask(titleString.trim(),
					postString.trim(),
					checkboxOnceUpon.isSelected(),
					selectedGenre,
					selectedLanguage).execute();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Picker results go to the helper, which owns the cover selection.
		loadSelectedImageHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		loadSelectedImageHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void showCover()
	{
		if (loadSelectedImageHelper.hasImagePath())
		{
			ivCoverBorder.setSelected(true);
		}
		else
		{
			ivCoverBorder.setSelected(false);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The helper is released before the base teardown.
		loadSelectedImageHelper.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// The helper gets the first chance to consume Back, e.g. while its own picker dialog is
		// showing.
		if (!loadSelectedImageHelper.onBackPressed())
		{

			// Back while the confirmation is open just closes it instead of leaving.
			if (customDialog != null)
			{
				customDialog.closeDialog();
			}
			else if (hasCompiledSomeField())
			{
				if (customDialog == null)
				{
					customDialog = CustomDialogsFactory.showQuestionDialog(this, customDialogContainer,
							R.string.confirm_create_story_back,
							new ICustomDialog.Listener()
							{
								@Override
								public boolean onClickPositiveButton()
								{
									// Confirming leaves through the base Back behaviour, bypassing
									// this override's checks.
									WriteTitleActivity.super.onBackPressed();
									return true;
								}

								@Override
								public void onCloseDialog()
								{
									customDialog = null;
								}
							});
				}

			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	private boolean hasCompiledSomeField()
	{
		// Any entered data, including a cover alone, makes Back ask for confirmation.
		return selectedGenre != null || hasStoryTitle() || hasStoryPost() || loadSelectedImageHelper.hasImagePath();

	}

	@Override
	protected void reloadScreen()
	{

		// Restores the cover first so showCover can then mark the frame from the helper's path.
		restoreImage();

		showCover();

		updateCheckboxOnceUpon(startWithOnceUponATime);

		if (title != null)
		{
			editStoryTitle.setText(title);
		}

		if (post != null)
		{
			editPost.setText(post);
			editPost.setSelected(true);
		}

		if (selectedGenre != null)
		{
			// The stored value is a genre code; its display name is resolved here.
			String genreStr = SelectableElementHelper.getInstance().getGenreName(selectedGenre);
			tvGenre.setText(genreStr);
			tvGenre.setSelected(true);
		}

		updateLanguage();

	}

	private void restoreImage()
	{
		if (restoredImagePath != null)
		{
			// A false return from setImagePath starts the delayed retry loop below.
			forceRestore = !loadSelectedImageHelper.setImagePath(restoredImagePath);
			if (forceRestore)
			{
				postImageRunnable();
			}
		}
	}

	private void postImageRunnable()
	{
		// Every 100 ms it retries until the cover view has a non-zero size and setImagePath
		// succeeds, or stops once the activity is no longer resumed.
		ivCover.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Guard - Make sure the ImageView is not null before trying to
				// access it
				if (ivCover != null)
				{
					if (ivCover.getWidth() > 0 && ivCover.getHeight() > 0)
					{
						boolean success = loadSelectedImageHelper.setImagePath(restoredImagePath);
						forceRestore = !success;
					}
					if (forceRestore && resumed)
					{
						postImageRunnable();
					}
				}
			}
		}, 100L);
	}

	@Override
	protected boolean restoreStateIfPossible(Bundle savedInstanceState)
	{
		// Keys that were never saved read as null, or false for the toggle; returning true reports
		// that state was restored.
		startWithOnceUponATime = savedInstanceState.getBoolean(EXTRA_START_WITH_ONCE_UPON_A_TIME);
		title = savedInstanceState.getString(EXTRA_TITLE);
		post = savedInstanceState.getString(EXTRA_POST);
		selectedLanguage = savedInstanceState.getString(EXTRA_SELECTED_LANGUAGE);
		selectedGenre = savedInstanceState.getString(EXTRA_SELECTED_GENRE);
		restoredImagePath = savedInstanceState.getString(EXTRA_IMAGE_PATH);

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (editStoryTitle != null && editStoryTitle.getText() != null)
		{
			title = editStoryTitle.getText().toString();
			outState.putString(EXTRA_TITLE, title);
		}
		if (editPost != null && editPost.getText() != null)
		{
			post = editPost.getText().toString();
			outState.putString(EXTRA_POST, post);
		}
		if (selectedGenre != null)
		{
			outState.putString(EXTRA_SELECTED_GENRE, selectedGenre);
		}
		if (selectedLanguage != null)
		{
			outState.putString(EXTRA_SELECTED_LANGUAGE, selectedLanguage);
		}
		// The helper saves its own state; the path is also stored separately so restoreImage can
		// apply it again.
		loadSelectedImageHelper.onSaveInstanceState(outState);
		outState.putString(EXTRA_IMAGE_PATH, loadSelectedImageHelper.getImagePath());
		// Takes the toggle from the checkbox view so reloadScreen restores exactly what was shown.
		startWithOnceUponATime = checkboxOnceUpon.isSelected();
		outState.putBoolean(EXTRA_START_WITH_ONCE_UPON_A_TIME, startWithOnceUponATime);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean canRestore()
	{
		return true;
	}

	@Override
	protected View[] getHiddenContainerMovingViews()
	{
		// containerMain is the view moved when the base class shows its hidden selection
		// container.
		return new View[] { containerMain };
	}

	@Override
	protected int getLanguageSettingId()
	{
		return PrefsUtil.PREF_WRITE_STORY_LOCALE;
	}

	@Override
	protected void onHiddenContainerSelectedItemChange(int itemType, String codeValue)
	{
		// A genre pick shows its name and clears the error mark; a language pick only changes the
		// header text and the locale sent on submit.
		if (itemType == HIDDEN_ITEM_GENRE)
		{
			String genreStr = SelectableElementHelper.getInstance().getGenreName(codeValue);
			tvGenre.setText(genreStr);
			tvGenre.setSelected(true);
			tvGenre.setActivated(false);
			selectedGenre = codeValue;
		}
		else if (itemType == HIDDEN_ITEM_LANGUAGE)
		{
			selectedLanguage = codeValue;
			updateLanguage();
		}
	}

	/**
	 * Creates the story off the UI thread. It listens on the EventBus from construction until
	 * doPostExecute, so a backend error event raised during the create is kept in errorResponse
	 * for the failure message.
	 */
	private class CreateStoryTask extends DialogAsynTask<Void, Void, Story>
	{
		private OnBackendErrorEvent errorResponse;
		private final String title;
		private final String firstPost;
		private final String genre;
		private final String locale;
		private boolean startWithOnceUponATime;

		public CreateStoryTask(String storyTitle, String firstPost, boolean startWithOnceUponATime, String genreCodValue, String locale)
		{
			super(WriteTitleActivity.this);
			this.title = storyTitle;
			this.firstPost = firstPost;
			this.startWithOnceUponATime = startWithOnceUponATime;
			this.genre = genreCodValue;
			this.locale = locale;
			EventBus.getDefault().register(this);
		}

		@Override
		protected Story doInBackground(Void... params)
		{
			Story story = null;

			// Creation is only attempted if the locale update succeeds; otherwise story stays null
			// and the error toast is shown.
			BackendManager.checkTokenValidationIfNecessary();
			boolean localeUpdated = BackendManager.updateLocale(locale);
			if (localeUpdated)
			{
				if (isSingleMode)
				{
					String authorId = null;
					String friendIdToAssign = null;
					// The backend flag is the inverse of the checkbox: a checked box sends false.
					story = BackendManager.createStorySingle(title,
							firstPost,
							authorId,
							friendIdToAssign,
							!startWithOnceUponATime,
							loadSelectedImageHelper.getImagePath(),
							genre);
				}
				else
				{
					// The multi-author call also receives the authors list from the launching
					// Intent.
					story = BackendManager.createStoryV020(authors,
							title,
							firstPost,
							null, // authorId
							null, // friendIdToAssign
							!startWithOnceUponATime,
							loadSelectedImageHelper.getImagePath(),
							genre);
				}
			}
			if (story != null)
			{
				// On success the cached user is updated: story count plus one and coins plus the
				// first post's coins, e.g. 3 stories and 50 coins with a 5-coin post become 4 and
				// 55.
				NotificationChannelsHelper.setActiveStoryId(story.getId());

				User currentUser = CorePrefsUtil.getLoggedInUser();
				int currentStoriesCount = currentUser.getCurrentStoriesCount();
				int newCurrentStoriesCount = currentStoriesCount + 1;
				currentUser.setCurrentStoriesCount(newCurrentStoriesCount);

				Post postToCalculate = null;
				if (story.getPosts() != null && story.getPosts().size() > 0)
				{
					postToCalculate = story.getPosts().get(0);
				}
				int coins = postToCalculate != null ? postToCalculate.getCoins() : 0;
				int totalCoins = currentUser.getCoins();
				int newTotalCoins = totalCoins + coins;
				currentUser.setCoins(newTotalCoins);

				CorePrefsUtil.setLoggedInUser(currentUser);
			}

			return story;
		}

		@Override
		protected void doPostExecute(Story story)
		{
			// Unregistered first so events arriving after the task finishes no longer reach it.
			EventBus.getDefault().unregister(this);

			if (story != null)
			{
				mTracker.send(new HitBuilders.EventBuilder().setCategory("app_interaction").setAction("create story").build());

				// The helper is released before leaving for the compose screen.
				loadSelectedImageHelper.destroy();
				NavigationUtil.toComposeStoryForNewlyCreatedStory(WriteTitleActivity.this, story);
			}
			else
			{
				// Message precedence: the backend error response's message, then the event's plain
				// error message, then the generic creation error.
				String mMessageFeedback = getString(R.string.story_creation_error);

				if (errorResponse != null)
				{
					if (errorResponse.errorResponse != null)
					{
						mMessageFeedback = errorResponse.errorResponse.getMessage();
					}
					else if (errorResponse.errorMessage != null)
					{
						mMessageFeedback = errorResponse.errorMessage;
					}
				}

				ToastUtil.makeToastAndShow(WriteTitleActivity.this, mMessageFeedback, Toast.LENGTH_LONG);
			}
		}

		/**
		 * Called by the EventBus; if several errors arrive, the last one wins.
		 */
		public void onEvent(OnBackendErrorEvent event)
		{
			errorResponse = event;
		}

		@Override
		protected boolean isCancelable()
		{
			// Reports the task as not cancelable to DialogAsynTask.
			return false;
		}
	}

}
