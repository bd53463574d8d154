/*
 * Builds the scrolling story screen as a RecyclerView adapter. setPosts flattens the story into
 * typed rows: top padding lines, header, introduction, winners, finished posts, a locked teaser,
 * the post being composed, a booster slider, an action button and bottom padding. Each row type
 * has its own holder and bind method. Binding reads shared adapter state such as locked,
 * published, isAuthor, isTutorial, isSoloStory, the booster selection and the character limit, so
 * setTutorialMode and setActionButton must run before setPosts to shape the list. The compose
 * row's watcher copies each edit into its Post, which getNewText reads back, and user actions
 * reach the host through Listener, partly relayed from a nested HiddenControlsAdapter.
 */
package com.garvolin.gui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.widget.ToastUtil;
import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.model.Post;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.gui.widgets.StaticTextSpan;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.HiddenControlsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private static final boolean TESTING_LINE_SPACING = false;

	private static final boolean VERBOSE = false;
	private static final boolean VERBOSE_ERROR = false;
	private static final boolean DEBUG_VERBOSE = true;
	private static final boolean DEBUG_VERBOSE_ERROR = true;


	/**
	 * Callbacks to the host screen. Booster callbacks arrive indirectly through hCAListener, and
	 * canFocusPostToCompose is consulted before the compose box is focused.
	 */
	public static interface Listener {

		void onUnlockStory();
		void hasShownCover(int currentFont);
		void onClickAuthor(String username, String timestamp);
		void onClickEditLastPost();
		void onClickKickAuthor(String username, String timestamp);
		void onShowingLastPost();


		/** receives the number of characters of the trimmed text */
		void onChangedNewPostText(int textWordsLength);
		void onMissingBoosterClick(Boosters booster);

		/**
		 * Its result is handed straight back to HiddenControlsAdapter through hCAListener, which
		 * returns false when no listener is set.
		 */
		boolean onBoosterClick(Boosters selectedBooster, Boosters previousSelectedBooster);
		void onClickActionButton();
		/**
		 * Asked inside the delayed focus runnables, so the host can veto focusing the compose box
		 * at the moment the delay expires.
		 */
		boolean canFocusPostToCompose();
		void onClickShop();
		void onClickInvite();
		void onCoverClicked(View v);
		void onPostToComposeDisappear();

	}

	/**
	 * Marks postToComposePosition and lastComposedPostPosition when the list has no such row.
	 */
	public static final int POSITION_INVALID = -1;

	/**
	 * Row view types returned by getItemViewType and switched on in onCreateViewHolder and
	 * onBindViewHolder; a value with no case there gets no holder.
	 */
	public static final int ITEM_EMPTY_LINE = 0;

	public static final int ITEM_POST_TO_COMPOSE = 1;

	public static final int ITEM_POST = 2;
	public static final int ITEM_ONCE_UPON_A_TIME = 3;

	public static final int ITEM_WINNER = 5;

	public static final int ITEM_POST_LOCKED = 6;

	public static final int ITEM_HEADER = 9;

	public static final int ITEM_BOOSTERS = 10;

	public static final int ITEM_BUTTONS = 11;

	private final BaseActivity activity;
	private Listener listener;

	private String introduction;
	private String storyCreator;
	/**
	 * Replaced wholesale by setPosts; null before the first call, in which case getItemCount
	 * reports 0.
	 */
	private List<ItemWrapper> items;

	private int numberOfUsers;

	private String title, coverPhotoTmb, genre;

	/**
	 * Index of the compose row, reset to POSITION_INVALID at the start of every setPosts and set
	 * only when a post to compose is given.
	 */
	private int postToComposePosition;
	/**
	 * When true, the next bind of the compose row overwrites the EditText with the post's stored
	 * text and then clears the flag; setPosts and setMaxChars raise it.
	 */
	private boolean newPosts;

	// Should mark an internal variable to know whether it has already shown an edittext in this lifetime.
	// Reset on each new user turn
	private boolean hasShownEditText;

	/**
	 * String resource id for the action button; the button row is added by setPosts only when this
	 * is greater than zero at that moment.
	 */
	private int actionButtonStringId;

	private final float density;
	private final float singleLineHeight, dividerHeight;

	private final StaticTextSpan authorTextSpan;
	private final StaticTextSpan postTextSpan;
	private final ForegroundColorSpan magicWordColorSpan;
	private final ImageSpan coinsImageSpan;
	private final ImageSpan coinsLockedImageSpan;
	private final Map<Boosters, ImageSpan> boostersImageSpan;

	/**
	 * Index of the last row appended from the posts list, which is the locked row when the story
	 * is locked. Bind methods compare against it to find the newest post.
	 */
	private int lastComposedPostPosition = POSITION_INVALID;

	/**
	 * Offset at which the argument lands in the formatted magic_word string, found by formatting
	 * with a marker and searching for that marker.
	 */
	private final int firstMagicWordChar;

	private final Typeface fontHelvetica, fontGooddog, fontRumpel;
	private int fontsCounter;

	private boolean locked;
	private boolean published;
	private boolean isTutorial;
	private boolean isSoloStory;

	/**
	 * Set by resetEditText and cleared by the next text change, so getEditTextText returns null in
	 * between.
	 */
	private boolean resetEditText;
	private boolean isAuthor;

	private boolean isEditingPost;
	/**
	 * The EditText of the most recently bound compose row; getEditText and getEditTextText read
	 * it, and it stays null until that row is bound.
	 */
	private EditText editText;
	/**
	 * Character limit for the compose box, reset to the default by setPosts and raised by
	 * setMaxChars; unused in solo stories where no length filter is set.
	 */
	private int maxCharsPost;

	/**
	 * Booster to push into hiddenControlsAdapter on the next booster-row bind after
	 * hasInitializedBoosters has been cleared.
	 */
	private Boosters selectedBooster;
	/**
	 * Last slider state reported by HiddenControlsHelper, restored whenever a booster row is
	 * rebound so a recycled holder keeps the open or closed state.
	 */
	private int boostersSliderStatus;
	private boolean hasInitializedBoosters;
	private boolean isLastTurn;

	private HiddenControlsAdapter hiddenControlsAdapter;
	private HiddenControlsAdapter.Listener hCAListener;

	public PostsAdapter(BaseActivity activity, final Listener listener, String introduction, String storyCreator, int numberOfUsers, boolean locked, boolean isAuthor, boolean isSoloStory){
		this.activity = activity;


		this.listener = listener;

		this.introduction = introduction;
		this.storyCreator = storyCreator;
		this.numberOfUsers = numberOfUsers;
		this.locked = locked;
		this.isAuthor = isAuthor;
		this.isSoloStory = isSoloStory;

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		maxCharsPost = Constants.MAX_CHARS_POST;
		density = metrics.density;
		singleLineHeight = activity.getResources().getDimension(R.dimen.text_line_height);
		dividerHeight = activity.getResources().getDimension(R.dimen.dividerHeight);

		// Spans are created once here and shared by every row bound later, rather than built per
		// bind.
		authorTextSpan = new StaticTextSpan(36);
		postTextSpan = new StaticTextSpan(36);
		magicWordColorSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.text_secondary));

		coinsImageSpan = new ImageSpan(activity, R.drawable.coin_post, ImageSpan.ALIGN_BASELINE);
		coinsLockedImageSpan = new ImageSpan(activity, R.drawable.coin_post_locked, ImageSpan.ALIGN_BOTTOM);

		// Keyed by booster so getPostView can append the matching small icon to a creator label.
		boostersImageSpan = new HashMap<>();
		boostersImageSpan.put(Boosters.BOOM, new ImageSpan(activity, R.drawable.booster_bomb_mini, ImageSpan.ALIGN_BASELINE));
		boostersImageSpan.put(Boosters.EXTENDER, new ImageSpan(activity, R.drawable.booster_double_mini, ImageSpan.ALIGN_BASELINE));
		boostersImageSpan.put(Boosters.SHAKESPEARE, new ImageSpan(activity, R.drawable.booster_shakespeare_mini, ImageSpan.ALIGN_BASELINE));
		boostersImageSpan.put(Boosters.SKIPPER, new ImageSpan(activity, R.drawable.booster_skipper_mini, ImageSpan.ALIGN_BASELINE));
		boostersImageSpan.put(Boosters.SLIGHT_OF_HAND, new ImageSpan(activity, R.drawable.booster_slight_mini, ImageSpan.ALIGN_BASELINE));
		boostersImageSpan.put(Boosters.TRIPPLE_TAP, new ImageSpan(activity, R.drawable.booster_triple_mini, ImageSpan.ALIGN_BASELINE));

		// Example: if the formatted string reads as five characters of text before the argument,
		// indexOf returns 5.
		firstMagicWordChar = activity.getString(R.string.magic_word, "#asd#").indexOf("#asd#");

		fontHelvetica = Typeface.createFromAsset(activity.getAssets(),  "fonts/helvetica-normal.ttf");
		fontGooddog = Typeface.createFromAsset(activity.getAssets(),  "fonts/GoodDog.otf");
		fontRumpel = Typeface.createFromAsset(activity.getAssets(),  "fonts/Rumpelstiltskin.ttf");

		hiddenControlsAdapter = new HiddenControlsAdapter(activity);
		// Relays booster clicks to the host listener; an unusable booster is handled locally with
		// a toast and never reaches the host.
		hCAListener = new HiddenControlsAdapter.Listener() {

			@Override
			public void onMissingBoosterClick(Boosters booster) {
				if(listener != null)
					listener.onMissingBoosterClick(booster);
			}

			@Override
			public boolean onBoosterClick(Boosters selectedBooster, Boosters prevSelectedBooster) {
				if(listener != null)
					return listener.onBoosterClick(selectedBooster, prevSelectedBooster);

				return false;
			}

			@Override
			public void onUnusableBoosterClick(Boosters booster) {
				ToastUtil.makeToastAndShow(activity, R.string.booster_not_usable, Toast.LENGTH_LONG);
			}
		};
		hiddenControlsAdapter.setListener(hCAListener);
	}

	public void setActionButton(int actionButtonStringId){
		this.actionButtonStringId = actionButtonStringId;
	}

	public void setHeader(String title, String coverPhotoTmb, String genre){
		this.title = title;
		this.coverPhotoTmb = coverPhotoTmb;
		this.genre = genre;
	}

	/**
	 * Rebuilds the full row list in display order and triggers a full rebind. isTutorial,
	 * isSoloStory and actionButtonStringId are read here, so their setters must be called first to
	 * affect the list.
	 */
	public void setPosts(List<Post> posts, Post postToCompose, List<String> winners, int packUpPadding, boolean published, boolean isEditingPost){
		this.isEditingPost = isEditingPost;
		postToComposePosition = POSITION_INVALID;
		this.published = published;

		items = new ArrayList<>();

		// Enough blank rows to cover the action bar, rounded up: e.g. an action bar of 56 units
		// over lines of 24 units gives ceil(2.33) = 3 empty rows.
		int initialEmptyLines = (int)Math.ceil((activity.getResources().getDimension(R.dimen.actionbar_height)) / activity.getResources().getDimension(R.dimen.text_line_height));
		for(int i=0; i<initialEmptyLines; i++){
			items.add(ItemWrapper.createEmptyLine());
		}

		items.add(ItemWrapper.createHeader());


		if(introduction != null){

			items.add(ItemWrapper.createOnceUponATimeItem());

		}

		if(winners != null && winners.size() > 0){

			items.add(ItemWrapper.createWinner(winners));

			items.add(ItemWrapper.createEmptyLine());

		}

		// For a locked story only three posts show. With 5 posts, posts 1 to 3 become normal rows,
		// post 4 becomes the locked row and the loop stops. With 2 or 3 posts, all are normal and
		// a locked row with a null post is appended below.
		if(posts != null && posts.size() > 0){

			int count = 0;
			for(Post post : posts){

				if(locked && count >= 3){
					items.add(ItemWrapper.createPost(post, ITEM_POST_LOCKED));
					break;
				}

				items.add(ItemWrapper.createPost(post, ITEM_POST));

				count++;

			}

			if(locked && posts.size() <= 3){

				items.add(ItemWrapper.createPost(null, ITEM_POST_LOCKED));

			}

			// Points at the last row just added, which is the locked row whenever the story is
			// locked.
			lastComposedPostPosition = items.size() - 1;

		}



		if(postToCompose != null){

			// postToComposePosition was reset to -1 above and the list already holds the header,
			// so this test passes. Together with the else branch, every setPosts call leaves
			// newPosts set.
			if(items.size() != postToComposePosition)
				newPosts = true;

			postToComposePosition = items.size();
			items.add(ItemWrapper.createPostToCompose(postToCompose));
			// The booster slider row follows the compose row only in a normal multi-user turn, not
			// when editing a post, in the tutorial or in a solo story.
			if(!isEditingPost && !isTutorial && !isSoloStory){
				items.add(ItemWrapper.createBoosterItem());
			}



		}
		else{
			newPosts = true;
		}

		// A fresh list clears any booster choice and restores the default character limit before
		// the compose row is bound.
		if(newPosts){
			selectedBooster = null;
			maxCharsPost = Constants.MAX_CHARS_POST;
		}

		if(actionButtonStringId > 0){
			items.add(ItemWrapper.createButtonItem());

		}

		// Trailing blank rows requested by the caller; zero or negative adds none.
		if(packUpPadding > 0){
			for(int i=0; i<packUpPadding; i++){
				items.add(ItemWrapper.createEmptyLine());
			}
		}

		notifyDataSetChanged();


	}
	/**
	 * Lets the next compose-row bind auto-focus the box and open the keyboard again.
	 */
	public void newUserTurn(){
		hasShownEditText = false;
	}

	public void setLastTurn(){
		isLastTurn = true;
	}


	/**
	 * Each case inflates without a parent; a view type outside the listed constants leaves holder
	 * null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View convertView = null;
		RecyclerView.ViewHolder holder = null;

		switch (viewType) {

			case ITEM_ONCE_UPON_A_TIME:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_once_upon_a_time, null);
				holder = new PostsAdapter.OnceUponATimeHolder(convertView);
				break;
			case ITEM_EMPTY_LINE:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_empty_line, null);
				holder = new PostsAdapter.EmptyLineHolder(convertView);
				break;
			case ITEM_POST_TO_COMPOSE:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_post_to_compose, null);
				holder = new PostsAdapter.PostToComposeHolder(convertView);
				break;

			case ITEM_POST:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_post, null);
				holder = new PostsAdapter.PostHolder(convertView);
				break;
			case ITEM_WINNER:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_winner_line, null);
				holder = new PostsAdapter.WinnerHolder(convertView);
				break;
			case ITEM_POST_LOCKED:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_post_locked_t2, null);
				holder = new PostsAdapter.PostLockedHolder(convertView);
				break;

			case ITEM_HEADER:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_compose_story_header, null);
				holder = new PostsAdapter.HeaderHolder(convertView);
				break;
			case ITEM_BOOSTERS:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_item_boosters, null);
				holder = new PostsAdapter.BoostersHolder(activity, convertView);
				break;
			case ITEM_BUTTONS:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_item_button, null);
				holder = new PostsAdapter.ButtonHolder(convertView);
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Dispatch relies on the same type lookup used at creation, so each cast matches the
		// holder built for that type.
		int itemViewType = getItemViewType(position);
		switch(itemViewType){

			case ITEM_EMPTY_LINE:
				getEmptyLineView(position, (PostsAdapter.EmptyLineHolder) holder);
				break;

			case ITEM_ONCE_UPON_A_TIME:
				getOnceUponATimeView(position, (PostsAdapter.OnceUponATimeHolder)holder);
				break;
			case ITEM_POST_TO_COMPOSE:
				getPostToComposeView(position, (PostsAdapter.PostToComposeHolder) holder);
				break;
			case ITEM_POST:{
				getPostView(position, (PostsAdapter.PostHolder) holder);
				break;
			}
			case ITEM_WINNER:
				getWinnersView(position, (PostsAdapter.WinnerHolder)holder);
				break;
			case ITEM_POST_LOCKED:{
				getPostLockedView(position, (PostsAdapter.PostLockedHolder) holder);
				break;
			}

			case ITEM_HEADER:
				getHeaderView(position, (PostsAdapter.HeaderHolder) holder);
				break;
			case ITEM_BOOSTERS:
				getBoostersView(position, (PostsAdapter.BoostersHolder) holder);
				break;
			case ITEM_BUTTONS:
				getButtonView(position, (PostsAdapter.ButtonHolder) holder);
				break;
		}
	}

	/**
	 * Positions outside the list report an empty line instead of failing.
	 */
	@Override
	public int getItemViewType(int position) {
		ItemWrapper item = getItem(position);
		return item != null ? item.itemType : ITEM_EMPTY_LINE;
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}


	/**
	 * Returns null for a missing list or any out-of-range index, including POSITION_INVALID.
	 */
	public ItemWrapper getItem(int position){
		if(items == null || position < 0 || position >= items.size()) return null;
		return items.get(position);
	}


	/**
	 * One row of the list: post is set only for post and compose rows and is null for the locked
	 * placeholder, and winners only for the winner row.
	 */
	private static class ItemWrapper{

		Post post;
		List<String> winners;
		int itemType;

		public static ItemWrapper createHeader() {
			ItemWrapper item = new ItemWrapper();
			item.itemType = ITEM_HEADER;
			return item;
		}

		public static ItemWrapper createPost(Post post, int itemType){
			ItemWrapper item = new ItemWrapper();
			item.post = post;
			item.itemType = itemType;
			return item;
		}

		public static ItemWrapper createPostToCompose(Post post) {
			ItemWrapper item = new ItemWrapper();
			item.post = post;
			item.itemType = ITEM_POST_TO_COMPOSE;
			return item;
		}

		public static ItemWrapper createEmptyLine() {
			ItemWrapper item = new ItemWrapper();
			item.itemType = ITEM_EMPTY_LINE;
			return item;
		}

		public static ItemWrapper createOnceUponATimeItem() {
			ItemWrapper item = new ItemWrapper();
			item.itemType = ITEM_ONCE_UPON_A_TIME;
			return item;
		}

		public static ItemWrapper createBoosterItem() {
			ItemWrapper item = new ItemWrapper();
			item.itemType = ITEM_BOOSTERS;
			return item;
		}

		public static ItemWrapper createButtonItem() {
			ItemWrapper item = new ItemWrapper();
			item.itemType = ITEM_BUTTONS;
			return item;
		}

		public static ItemWrapper createWinner(List<String> winners) {
			ItemWrapper item = new ItemWrapper();
			item.winners = winners;
			item.itemType = ITEM_WINNER;
			return item;
		}

	}

	private static class HeaderHolder extends RecyclerView.ViewHolder {

		View coverContainer;
		ImageView ivCover, ivCoverBorder;
		TextView tvGenre, tvTitle;

		public HeaderHolder(View convertView) {
			super(convertView);

			coverContainer = convertView.findViewById(R.id.coverContainer);
			ivCover = (ImageView)convertView.findViewById(R.id.ivCover);
			ivCoverBorder = (ImageView)convertView.findViewById(R.id.ivCoverBorder);
			tvGenre = (TextView)convertView.findViewById(R.id.tvGenre);
			tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);

		}
	}

	private static class OnceUponATimeHolder extends RecyclerView.ViewHolder {

		int currentFont;
		TextView tvHeader;

		public OnceUponATimeHolder(View convertView) {
			super(convertView);

			tvHeader = (TextView)convertView.findViewById(R.id.tvHeader);

		}
	}

	private static class EmptyLineHolder extends RecyclerView.ViewHolder {

		public EmptyLineHolder(View convertView) {
			super(convertView);
		}
	}

	/**
	 * textWatcher is kept so a rebind can remove the previous watcher before adding a new one;
	 * otherwise a recycled holder would stack watchers writing into older Post objects.
	 */
	private static class PostToComposeHolder extends RecyclerView.ViewHolder {

		int currentFont;
		EditText editPost;
		TextView tvAuthor;
		TextView tvRemainingChars;
		TextWatcher textWatcher;

		public PostToComposeHolder(View convertView) {
			super(convertView);

			editPost = (EditText)convertView.findViewById(R.id.editPost);
			tvAuthor = (TextView)convertView.findViewById(R.id.tvAuthor);
			tvRemainingChars = (TextView)convertView.findViewById(R.id.tvRemainingChars);

		}
	}

	private static class PostHolder extends RecyclerView.ViewHolder {
		int currentFont;

		View containerPost;

		TextView tvAuthorLeft, tvAuthorRight, tvPost;
		TextView tvKickUser;
		ImageView ivEditPost;

		public PostHolder(View convertView) {
			super(convertView);

			containerPost = convertView.findViewById(R.id.containerPost);

			tvAuthorLeft = (TextView)convertView.findViewById(R.id.tvAuthorLeft);
			tvAuthorRight = (TextView)convertView.findViewById(R.id.tvAuthorRight);
			tvPost = (TextView)convertView.findViewById(R.id.tvPost);
			tvKickUser = (TextView)convertView.findViewById(R.id.tvKickUser);
			ivEditPost = (ImageView)convertView.findViewById(R.id.ivEditPost);
		}
	}

	private static class PostLockedHolder extends RecyclerView.ViewHolder {
		View containerPost;

		View dialogGreenContainer;
		View dialogRedContainer;

		TextView tvUnlockPrice, tvShop, tvUnfinishedStory, tvInvite;
		TextView tvRemainingCoins, tvRemainingCoins2, tvAuthorLeft, tvAuthorRight, tvPost;
		TextView tvKickUser;

		public PostLockedHolder(View convertView) {
			super(convertView);

			containerPost = convertView.findViewById(R.id.containerPost);

			dialogGreenContainer = convertView.findViewById(R.id.dialogGreenContainer);
			dialogRedContainer = convertView.findViewById(R.id.dialogRedContainer);

			tvRemainingCoins = (TextView)convertView.findViewById(R.id.tvRemainingCoins);
			tvRemainingCoins2 = (TextView)convertView.findViewById(R.id.tvRemainingCoins2);
			tvAuthorLeft = (TextView)convertView.findViewById(R.id.tvAuthorLeft);
			tvAuthorRight = (TextView)convertView.findViewById(R.id.tvAuthorRight);
			tvPost = (TextView)convertView.findViewById(R.id.tvPost);
			tvKickUser = (TextView)convertView.findViewById(R.id.tvKickUser);

			tvUnlockPrice = (TextView)convertView.findViewById(R.id.tvUnlockPrice);
			tvShop = (TextView)convertView.findViewById(R.id.tvShop);
			tvUnfinishedStory = (TextView)convertView.findViewById(R.id.tvUnfinishedStory);
			tvInvite = (TextView)convertView.findViewById(R.id.tvInvite);



		}
	}

	private static class WinnerHolder extends RecyclerView.ViewHolder {

		TextView tvWinners;

		public WinnerHolder(View convertView) {
			super(convertView);

			tvWinners = (TextView)convertView.findViewById(R.id.tvWinners);

		}
	}

	/**
	 * The helper manages the collapsible booster panel inside this row; its listener is assigned
	 * on every bind.
	 */
	private static class BoostersHolder extends RecyclerView.ViewHolder {

		private HiddenControlsHelper.Listener hCHListener;
		private HiddenControlsHelper hiddenControlsHelper;

		public BoostersHolder(BaseActivity activity, View convertView) {
			super(convertView);
			hiddenControlsHelper = new HiddenControlsHelper(activity, convertView, R.id.hiddenControlsTopContainer, R.layout.view_boosters);

		}
	}

	private static class ButtonHolder extends RecyclerView.ViewHolder {

		TextView tvButton;

		public ButtonHolder(View convertView) {
			super(convertView);

			tvButton = (TextView)convertView.findViewById(R.id.tvButton);

		}
	}

	/**
	 * Reads the selection held by hiddenControlsAdapter, which may differ from the pending
	 * selectedBooster field.
	 */
	public Boosters getSelectedBooster() {
		return hiddenControlsAdapter.getSelectedBooster();
	}

	private void getEmptyLineView(int position, PostsAdapter.EmptyLineHolder holder){

	}

	/**
	 * A null introduction shows as empty text, though setPosts adds this row only when one is set.
	 */
	private void getOnceUponATimeView(int position, PostsAdapter.OnceUponATimeHolder holder){

		String onceUponATime = introduction;

		onceUponATime = onceUponATime == null ? "" : onceUponATime;

		holder.tvHeader.setText(onceUponATime);

	}

	private void getHeaderView(int position, PostsAdapter.HeaderHolder holder){

		// A null or empty thumbnail hides the whole cover block, so no click listener is attached.
		boolean noCover = coverPhotoTmb == null || coverPhotoTmb.length() == 0;

		if(noCover){

			holder.coverContainer.setVisibility(View.GONE);

		}
		else{

			holder.coverContainer.setVisibility(View.VISIBLE);

			GUIUtils.loadImageToView(activity, holder.ivCover, coverPhotoTmb, R.drawable.border);
			holder.ivCoverBorder.setSelected(true);
			holder.ivCoverBorder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null)
						listener.onCoverClicked(v);

				}
			});

		}

		holder.tvTitle.setText(title);
		// A null genre shows an empty label; otherwise BackendManager maps the stored key to a
		// display name.
		holder.tvGenre.setText(genre == null ? "" : BackendManager.getGenreName(genre));
		holder.tvGenre.setSelected(true);
	}

	/**
	 * Joins the winner names with commas, e.g. a list of "x" and "y" becomes "x, y".
	 */
	private void getWinnersView(int position, PostsAdapter.WinnerHolder holder) {

		ItemWrapper item = getItem(position);

		List<String> winners = item.winners;

		StringBuilder winnersString = new StringBuilder();
		for(int i=0; i<winners.size(); i++){
			if(i > 0)
				winnersString.append(", ");
			winnersString.append(winners.get(i));
		}

		holder.tvWinners.setText(winnersString.toString());

	}

	/**
	 * Binds the compose box: the author label, the hint, the remaining-character counter, the
	 * input filters and a watcher that stores every edit in the row's Post. The box is then
	 * focused by one of three delayed paths.
	 */
	private void getPostToComposeView(int position, PostsAdapter.PostToComposeHolder holder){

		Post post = getItem(position).post;

		// The tutorial shows a fixed label instead of the logged-in user's name.
		holder.tvAuthor.setText(isTutorial ? activity.getString(R.string.me) : CorePrefsUtil.getLoggedInUser().getUsername());

		holder.tvAuthor.setVisibility(isSoloStory ? View.INVISIBLE : View.VISIBLE);

		holder.tvRemainingChars.setVisibility(View.INVISIBLE);

		// Saved in the field so getEditText, getEditTextText and the delayed runnables below
		// operate on this box.
		editText = holder.editPost;
		holder.editPost.setHint(isTutorial ? R.string.post_hint_tutorial : R.string.post_hint);
		if(!isTutorial)
			holder.editPost.setCursorVisible(true);


		// Only a new list or a changed limit reloads the text, so ordinary rebinds leave what is
		// typed in place.
		if(newPosts){

			holder.editPost.setText(post.getText() != null ? post.getText() : "");

			newPosts = false;

		}


		if(!isSoloStory){

			// Counter shows limit minus typed length and hides at zero characters, e.g. with a
			// limit of 200 and 35 characters typed it shows 165.
			int wordsAmount = post.getText() != null ? post.getText().length() : 0;

			holder.tvRemainingChars.setVisibility(wordsAmount > 0 ? View.VISIBLE : View.INVISIBLE);
			holder.tvRemainingChars.setText("" + (maxCharsPost - wordsAmount));

		}

		// Solo stories only filter emoji; other stories also cap input at maxCharsPost characters.
		if(isSoloStory){

			holder.editPost.setFilters(new InputFilter[]{GUIUtils.getEmojiFilter()});

		}
		else{

			holder.editPost.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(maxCharsPost),
					GUIUtils.getEmojiFilter()});

		}

		holder.editPost.removeTextChangedListener(holder.textWatcher);
		holder.editPost.addTextChangedListener(holder.textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Keeps the Post in sync with the box so getNewText and later rebinds see the latest
			// text.
			@Override
			public void afterTextChanged(Editable s) {

				/** Store the typed text in the post, also after a reset */
				resetEditText = false;

				String postText = s.toString();

				post.setText(postText);

				int wordsAmount = postText.length();

				if(!isSoloStory){

					holder.tvRemainingChars.setVisibility(wordsAmount > 0 ? View.VISIBLE : View.INVISIBLE);
					holder.tvRemainingChars.setText(""+(maxCharsPost - wordsAmount));

				}

				// The host gets the trimmed length, so a text of only spaces reports 0.
				if(listener != null)
					listener.onChangedNewPostText(postText.trim().length());

			}
		});

		// The first bind in a user turn opens the keyboard after 200 ms. The flag is set
		// immediately, so later binds in the same turn take the other branches.
		if(!hasShownEditText && !isTutorial){

			editText.postDelayed(new Runnable() {
				@Override
				public void run() {

					// Without a listener, focusing is allowed by default.
					if(listener != null ? listener.canFocusPostToCompose() : true){
						editText.requestFocus();
						if(editText.getText() != null)
							editText.setSelection(editText.getText().length());
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}

				}
			}, 200);

			hasShownEditText = true;

		}
		else if(isTutorial){

			// In the tutorial the box loses focus and is hidden for 100 ms before reappearing, so
			// no keyboard opens.
			editText.clearFocus();
			editText.setVisibility(View.INVISIBLE);

			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					editText.setVisibility(View.VISIBLE);
				}
			}, 100);

		}

		else{

			// Later binds refocus without opening the keyboard, after 800 ms and only if the host
			// allows both now and when the delay expires.
			if(listener != null ? listener.canFocusPostToCompose() : false){

				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(listener.canFocusPostToCompose()){

							editText.requestFocus();
							if(editText.getText() != null)
								editText.setSelection(editText.getText().length());

						}

					}
				}, 800);

			}


		}

	}

	/**
	 * The label comes from the resource id passed to setActionButton.
	 */
	private void getButtonView(int position, PostsAdapter.ButtonHolder holder){
		holder.tvButton.setText(actionButtonStringId);
		holder.tvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClickActionButton();
			}
		});
	}

	/**
	 * Binds a finished post. It builds the creator label with a coin icon and an optional booster
	 * icon, places it left or right depending on ownership, and highlights the magic word. It then
	 * decides whether to offer kicking a silent author or editing the last post.
	 */
	private void getPostView(int position, PostsAdapter.PostHolder holder){

		Post post = getItem(position).post;
		String boosterId = post.getBoosterId();
		String postCreator = post.getCreatorUsername();
		String username = isTutorial ? "" : CorePrefsUtil.getLoggedInUser().getUsername();

		// In the tutorial the username is empty, so a post counts as mine only if its creator name
		// is also empty.
		boolean isMyPost = username.equals(postCreator);

		Boosters usedBooster = null;
		boolean hasBooster = false;
		// valueOf throws for an id that names no Boosters constant; the exception is swallowed,
		// leaving no booster icon.
		try{

				if (boosterId != null)
					usedBooster = Boosters.valueOf(boosterId);
				// USED BOOSTER BY NON-AUTHOR ON MY LAST POST CANNOT BE SHOWN
				if (position == lastComposedPostPosition && !isMyPost && (usedBooster == Boosters.BOOM || usedBooster == Boosters.SLIGHT_OF_HAND))
					usedBooster = null;
				hasBooster = usedBooster != null;


		}catch(Exception e){}

		int coins = post.getCoins();
		// The tutorial label omits coins; otherwise a booster-aware format gets the creator name
		// and coin count.
		String creatorText = isTutorial ? activity.getString(R.string.post_creator_no_coins, postCreator) : activity.getString(hasBooster ? R.string.post_creator_with_booster : R.string.post_creator, postCreator, coins);

		SpannableString text = new SpannableString(creatorText);

		if(!isTutorial){
			// The coin icon covers one character at 4 + name length + digit count − 1. For creator
			// "ann" with 25 coins that is 4 + 3 + 1 = 8. For 0 coins, log10 gives negative
			// infinity and the max clamps the term to 0.
			int coinsPosition = 4 + postCreator.length() + Math.max(0, (int)Math.floor(Math.log10(coins)));
			text.setSpan(coinsImageSpan, coinsPosition, coinsPosition+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The booster icon replaces the last character of the label.
			if(hasBooster)
				text.setSpan(boostersImageSpan.get(usedBooster), creatorText.length() - 1, creatorText.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if(isMyPost)
				holder.tvAuthorRight.setText(text);
			else {
				holder.tvAuthorLeft.setText(text);
				holder.tvAuthorLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(!isMyPost){
							listener.onClickAuthor(postCreator, post.getTimestamp());
						}

					}
				});
			}
		}
		else{
			holder.tvAuthorLeft.setText(text);

		}


		// Solo stories hide both author labels; otherwise only the side matching ownership is
		// shown.
		if(isSoloStory){
			holder.tvAuthorRight.setVisibility(View.INVISIBLE);
			holder.tvAuthorLeft.setVisibility(View.INVISIBLE);
		}
		else{
			holder.tvAuthorRight.setVisibility(isMyPost ? View.VISIBLE : View.GONE);
			holder.tvAuthorLeft.setVisibility(isMyPost ? View.GONE : View.VISIBLE);
		}


		final String postStr = post.getText();

		boolean hasText = postStr != null && postStr.length() > 0;

		if(hasText){

			SpannableString txt = new SpannableString(postStr);
			txt.setSpan(postTextSpan,
					0,
					postStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.tvPost.setText(txt);

			// When a magic word is set, the text is set again from a fresh SpannableString
			// carrying only the colour span, replacing the one with postTextSpan.
			SpannableString str = new SpannableString(postStr);

			String magicW = post.getMagicWord();

			if(magicW != null){

				// The match is case-insensitive and covers only the first occurrence, e.g. "the
				// Cat sat" with magic word "cat" colours characters 4 to 7.
				int index = postStr.toLowerCase().indexOf(magicW.toLowerCase());
				if(index > -1)
					str.setSpan(magicWordColorSpan,
							index,  // Start
							index+magicW.length(),  // End
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.tvPost.setText(str);
			}
		}
		else{
			holder.tvPost.setText(R.string.missed_turn);
		}


		boolean isLastAuthor = false;
		// A kick offer requires all of these: the viewer owns the story, the post is an empty
		// missed turn, the story is unpublished and not being edited, and the post belongs to
		// neither the viewer nor the story creator. It also needs more than two users.
		if(!isEditingPost && isAuthor && !hasText && !published && !isMyPost && !postCreator.equals(storyCreator)){


			if(numberOfUsers > 2){

				// Only the newest post of the list can offer to kick its author
				for(int i=items.size()-1; i >= position; i--){

					// The scan stops at the first normal post found from the end; the offer shows
					// only when that post is this row and has the same creator.
					if(getItemViewType(i) == ITEM_POST){

						ItemWrapper item = getItem(i);

						if(item.post != null && item.post.getCreatorUsername() != null && item.post.getCreatorUsername().equals(postCreator)){
							if(i == position)
								isLastAuthor = true;
						}
						break;
					}
				}
			}


		}

		holder.tvKickUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click rechecks the captured empty-text and published values before asking
				// the host to kick.
				if(!hasText && !published)
					listener.onClickKickAuthor(postCreator,  post.getTimestamp());
			}
		});
		holder.tvKickUser.setVisibility(isLastAuthor ? View.VISIBLE : View.GONE);

		// Empty posts show the missed-turn text in red.
		holder.tvPost.setTextColor(activity.getResources().getColor(hasText ? R.color.story_text_primary : R.color.red));

		// Binding the newest post of an unlocked story notifies the host each time that row is
		// bound.
		if(!locked && position == lastComposedPostPosition){
			listener.onShowingLastPost();
		}

		// Non-owners see the author label only after tapping the post text, and never get the edit
		// icon.
		if(!isAuthor){
			holder.tvAuthorLeft.setVisibility(View.INVISIBLE);
			holder.tvPost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(holder.tvAuthorLeft.getVisibility() == View.INVISIBLE)
						holder.tvAuthorLeft.setVisibility(View.VISIBLE);

				}
			});
			holder.ivEditPost.setVisibility(View.GONE);
		}
		else{

			// For the story owner, the edit icon appears only on their own post at the newest
			// position, while not editing and before publication.
			holder.ivEditPost.setVisibility(!isMyPost || position != lastComposedPostPosition || isEditingPost || published ? View.GONE : View.VISIBLE);
			holder.ivEditPost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null)
						listener.onClickEditLastPost();
				}
			});
		}

		holder.itemView.setClickable(!isAuthor);

	}

	/**
	 * Binds the locked teaser. It shows an unlock offer or a shop and invite panel based on the
	 * user's coins, and repeats the post rendering of getPostView when a fourth post exists. A
	 * null post leaves only the dialog visible.
	 */
	private void getPostLockedView(int position, PostsAdapter.PostLockedHolder holder){

		Post post = getItem(position).post;

		int remainingCoins = CorePrefsUtil.getLoggedInUser().getCoins();
		// Unlocking costs 5 coins here, matching the value formatted into the unlock label below.
		boolean canUnlock = remainingCoins >= 5;

		if(canUnlock){

			holder.dialogGreenContainer.setVisibility(View.VISIBLE);
			holder.dialogRedContainer.setVisibility(View.GONE);

			String completeText = activity.getString(R.string.unlock_for2, 5);
			SpannableString text = new SpannableString(completeText);
			// The coin image is drawn in place of the marker characters inside the formatted
			// unlock text.
			int coinsPosition = completeText.indexOf("#ASD#");
			text.setSpan(coinsLockedImageSpan, coinsPosition, coinsPosition+"#ASD#".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.tvUnlockPrice.setText(text);

			// The unfinished-story note is hidden once the story is published.
			holder.tvUnfinishedStory.setVisibility(published ? View.GONE : View.VISIBLE);

		}
		else{

			holder.dialogGreenContainer.setVisibility(View.GONE);
			holder.dialogRedContainer.setVisibility(View.VISIBLE);

		}

		holder.tvRemainingCoins.setText("" + remainingCoins);
		holder.tvRemainingCoins2.setText("" + remainingCoins);
		if(post != null){

			String boosterId = post.getBoosterId();

			String postCreator = post.getCreatorUsername();
			String username = CorePrefsUtil.getLoggedInUser().getUsername();

			boolean isMyPost = username.equals(postCreator);

			Boosters usedBooster = null;
			boolean hasBooster = false;
			try{

				if (boosterId != null)
					usedBooster = Boosters.valueOf(boosterId);
				// USED BOOSTER BY NON-AUTHOR ON MY LAST POST CANNOT BE SHOWN
				if (position == lastComposedPostPosition && !isMyPost && (usedBooster == Boosters.BOOM || usedBooster == Boosters.SLIGHT_OF_HAND))
					usedBooster = null;
				hasBooster = usedBooster != null;

			}catch(Exception e){}

			String creatorText = activity.getString(hasBooster ? R.string.post_creator_with_booster : R.string.post_creator, postCreator, post.getCoins());
			SpannableString text = new SpannableString(creatorText);

			// Same offset rule as getPostView, e.g. creator "bo" with 120 coins gives 4 + 2 + 2 =
			// 8.
			int coinsPosition = 4 + postCreator.length() + Math.max(0, (int)Math.floor(Math.log10(post.getCoins())));
			text.setSpan(coinsImageSpan, coinsPosition, coinsPosition+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(hasBooster)
				text.setSpan(boostersImageSpan.get(usedBooster), creatorText.length() - 1, creatorText.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if(isMyPost)
				holder.tvAuthorRight.setText(text);
			else{
				holder.tvAuthorLeft.setText(text);
			}

			holder.tvAuthorRight.setVisibility(isMyPost ? View.VISIBLE : View.GONE);
			holder.tvAuthorLeft.setVisibility(isMyPost ? View.GONE : View.VISIBLE);

			final String postStr = post.getText();

			boolean hasText = postStr != null && postStr.length() > 0;

			if(hasText){

				SpannableString txt = new SpannableString(postStr);
				txt.setSpan(postTextSpan,
						0,
						postStr.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.tvPost.setText(txt);

				SpannableString str = new SpannableString(postStr);

				String magicW = post.getMagicWord();

				if(magicW != null){

					int index = postStr.toLowerCase().indexOf(magicW.toLowerCase());
					if(index > -1)
						str.setSpan(magicWordColorSpan,
								index,  // Start
								index+magicW.length(),  // End
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					holder.tvPost.setText(str);
				}
			}
			else{
				holder.tvPost.setText(R.string.missed_turn);
			}

			// Locked rows never offer to kick an author.
			holder.tvKickUser.setVisibility(View.GONE);

			holder.tvPost.setTextColor(activity.getResources().getColor(hasText ? R.color.story_text_primary : R.color.red));
			holder.tvPost.setVisibility(View.VISIBLE);

			if(!isAuthor){
				holder.tvAuthorLeft.setVisibility(View.INVISIBLE);

				holder.tvPost.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(holder.tvAuthorLeft.getVisibility() == View.INVISIBLE)
							holder.tvAuthorLeft.setVisibility(View.VISIBLE);

					}
				});

			}
			holder.itemView.setClickable(!isAuthor);

		}
		else{
			// The placeholder appended for short locked stories has no post, so all post widgets
			// are hidden.
			holder.tvAuthorRight.setVisibility(View.GONE);
			holder.tvAuthorLeft.setVisibility(View.GONE);
			holder.tvKickUser.setVisibility(View.GONE);
			holder.tvPost.setVisibility(View.GONE);
		}


		holder.tvUnlockPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onUnlockStory();

			}
		});

		holder.tvShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClickShop();
			}
		});

		holder.tvInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClickInvite();
			}
		});


	}

	/**
	 * Binds the booster slider. It refreshes the booster list, pushes a pending selection once,
	 * passes on last-turn state, and reconnects the helper with the saved slider status before
	 * starting it.
	 */
	private void getBoostersView(int position, PostsAdapter.BoostersHolder holder){

		hiddenControlsAdapter.addBoosters();

		// setSelectedBooster clears this flag, so the pending choice is applied once and later
		// rebinds keep the user's own selection in the slider.
		if(!hasInitializedBoosters){
			hasInitializedBoosters = true;
			hiddenControlsAdapter.setSelectedBooster(selectedBooster);
		}

		if(isLastTurn){
			hiddenControlsAdapter.setLastTurn();
		}


		holder.hCHListener = new HiddenControlsHelper.Listener() {
			@Override
			public void onInitialize() {

				LinearLayoutManager llm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
				// Looks the list up through the activity's whole view tree, not through this
				// holder's view.
				RecyclerView listBooster = (RecyclerView)activity.findViewById(R.id.listBooster);

				listBooster.setLayoutManager(llm);
				listBooster.setAdapter(hiddenControlsAdapter);

			}

			@Override
			public void onStatusChange(int newStatus) {

				// Saved on the adapter so a rebound or recycled holder restores the same state via
				// setStatus.
				boostersSliderStatus = newStatus;

			}
		};

		holder.hiddenControlsHelper.setListener(holder.hCHListener);
		holder.hiddenControlsHelper.setStatus(boostersSliderStatus);
		holder.hiddenControlsHelper.onStart();

	}

	/**
	 * Returns the trimmed compose text, or null when it is empty or only spaces. With no compose
	 * row, postToComposePosition is -1, getItemViewType falls back to an empty line and the result
	 * is null.
	 */
	public String getNewText() {
		String newText = null;

		if(items != null && items.size() > 0 && getItemViewType(postToComposePosition) == ITEM_POST_TO_COMPOSE){

			String text = getItem(postToComposePosition).post.getText();

			if(text != null && text.trim().length() > 0)
				newText = text.trim();

		}

		return newText;
	}


	/**
	 * Reads the live EditText rather than the Post, and returns null after resetEditText until the
	 * next edit.
	 */
	public String getEditTextText() {
		if(resetEditText)
			return null;
		return editText != null ? editText.getText().toString() : null;
	}

	/**
	 * Clears both the pending selection and the slider's own selection, then rebinds all rows.
	 */
	public void unselectBooster(){
		selectedBooster = null;
		hiddenControlsAdapter.unselectBooster();
		notifyDataSetChanged();
	}

	/**
	 * Storing the booster and clearing hasInitializedBoosters makes the next booster-row bind push
	 * it into the slider; only EXTENDER changes the character limit here.
	 */
	public void setSelectedBooster(Boosters booster) {

		selectedBooster = booster;
		hasInitializedBoosters = false;

		if(booster != null && booster == Boosters.EXTENDER)
			setMaxChars(Constants.MAX_CHARS_POST_EXTENDED);

		notifyDataSetChanged();

	}

	/**
	 * Raising newPosts makes the compose rebind reload the text kept in the Post and apply the new
	 * length filter and counter.
	 */
	public void setMaxChars(int maxChars) {
		maxCharsPost = maxChars;
		newPosts = true;
		notifyItemChanged(postToComposePosition);
	}

	public int getPostToComposePosition() {
		return postToComposePosition;
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * Clears the lock flag and rebinds, but the row list itself still holds the locked row until
	 * setPosts is called again.
	 */
	public void setUnlocked() {
		locked = false;
		notifyDataSetChanged();
	}

	/**
	 * Makes getEditTextText return null until the user types again.
	 */
	public void resetEditText() {
		resetEditText = true;
	}

	/**
	 * Stores the counter and rebinds every row.
	 */
	public void changeFont(int fontCounter) {

		fontsCounter = fontCounter;
		notifyDataSetChanged();

	}

	/**
	 * Must precede setPosts to keep the booster row out, and it takes effect on bound rows only at
	 * the next rebind.
	 */
	public void setTutorialMode() {

		isTutorial = true;

	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);

		// A compose row leaving the screen while still in the adapter (position not -1) tells the
		// host the box has disappeared.
		if(holder.getItemViewType() == PostsAdapter.ITEM_POST_TO_COMPOSE){
			if(holder.getAdapterPosition() >= 0 && listener != null){
				listener.onPostToComposeDisappear();
			}
		}
	}
}
