/*
 * A RecyclerView adapter for a settings list made of a profile row and simple text-and-icon rows,
 * each followed by a divider row. addProfileItem and addItems append to the list and never clear
 * it, so the profile row is first only if it is added first. Binding routes by item type, and
 * divider rows are inflated but never bound. The profile row shows a replacement bitmap once one
 * is set, otherwise the user's thumbnail, and it forwards picture clicks unless a load is flagged.
 * Simple rows report their text resource id when clicked.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.model.User;
import com.garvolin.gui.adapter.general.DividerHolder;
import com.garvolin.utils.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<ViewHolder>{
	private static final boolean VERBOSE = false;
	private static final boolean DEBUG_VERBOSE = true;

	private static final int ITEM_TYPE_PROFILE = 0;
	private static final int ITEM_TYPE_SIMPLE = 1;
	private static final int ITEM_TYPE_DIVIDER = 2;

	private Activity activity;
	private Listener listener;
	private List<ItemWrapper> items;
	/**
	 * Once this is non-null it takes priority over the user's thumbnail on every bind.
	 */
	private Bitmap newProfilePicture;
	/**
	 * Checked only when the picture is clicked, so changing it needs no rebind.
	 */
	private boolean loadingProfilePicture;

	public SettingsAdapter(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void addProfileItem(User user) {
		if (items == null) {
			items = new ArrayList<>();
		}

		// The divider is added directly after the profile row, which keeps the item-then-divider
		// pattern used by addItems.
		items.add(ItemWrapper.createProfileItem(user));
		items.add(ItemWrapper.createDividerItem());

		notifyDataSetChanged();
	}


	public void addItems(List<Pair<Integer, Integer>> items) {
		if (this.items == null) {
			this.items = new ArrayList<>();
		}

		// Each pair holds a text resource id and an icon resource id, where 0 means no icon. Three
		// pairs append six rows: item, divider, item, divider, item, divider.
		for (Pair<Integer, Integer>item:items){
			this.items.add(ItemWrapper.createSimpleItem(item));
			this.items.add(ItemWrapper.createDividerItem());
		}

		notifyDataSetChanged();
	}

	public ItemWrapper getItem(int position) {
		return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).itemType;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		ViewHolder view = null;
		View convertView;
		switch (viewType){
			case ITEM_TYPE_PROFILE:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_setting_profile_t2,null);
				view = new ProfileViewHolder(convertView);
				break;
			case ITEM_TYPE_SIMPLE:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_setting_simple_t2,null);
				view = new SimpleViewHolder(convertView);
				break;
			case ITEM_TYPE_DIVIDER:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_divider, null);
				view = new DividerHolder(convertView);
				break;
		}

		return view;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Divider rows have no case here and keep their inflated layout.
		switch (getItemViewType(position)){
			case ITEM_TYPE_PROFILE:
				getAuthorView(position, (ProfileViewHolder) holder);
				break;
			case ITEM_TYPE_SIMPLE:
				getSimpleView(position, (SimpleViewHolder) holder);
				break;
		}
	}

	private void getSimpleView(int position, SimpleViewHolder holder) {
		final ItemWrapper item = getItem(position);
		holder.tvText.setText(item.simpleItem.first);
		// The icon is set only when its id is non-zero and the layout has an ivIcon view, since
		// findViewById returns null when the id is absent.
		if (item.simpleItem.second != 0 && holder.ivIcon != null) {
			holder.ivIcon.setImageResource(item.simpleItem.second);
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The text resource id serves as the element id, so two rows with the same
					// text report the same id.
					listener.onElementClicked(item.simpleItem.first);
				}
			}
		});
	}

	private void getAuthorView(int position, ProfileViewHolder holder) {
		// The listener receives the ImageView on every bind, before the picture is set below.
		if (listener != null) listener.onShowProfilePicture(holder.ivProfilePicture);

		User profile = getItem(position).profile;
		holder.tvUsername.setText(profile.getUsername());

		if (newProfilePicture != null) {
			holder.ivProfilePicture.setImageBitmap(newProfilePicture);
		} else {
			GUIUtils.loadImageToView(activity, holder.ivProfilePicture, profile.getPhotoTmb(), R.drawable.ic_avatar64_c);
		}

		holder.ivProfilePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && !loadingProfilePicture) {
					listener.onProfilePictureClicked(v);
				}
			}
		});
	}

	public static interface Listener {
		void onProfilePictureClicked(View view);

		void onShowProfilePicture(ImageView ivProfilePicture);

		void onElementClicked(Integer id);
	}

	public void loadingProfilePicture(boolean loading) {
		loadingProfilePicture = loading;
	}

	/**
	 * Rebinds everything so the profile row picks up the bitmap. Passing null makes the row load
	 * the user's thumbnail again.
	 */
	public void setNewProfilePicture(Bitmap newProfilePicture) {
		this.newProfilePicture = newProfilePicture;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class SimpleViewHolder extends ViewHolder {
		TextView tvText;
		ImageView ivIcon;

		public SimpleViewHolder(View view) {
			super(view);
			tvText = (TextView) view.findViewById(R.id.tvText);
			ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
		}
	}

	private static class ProfileViewHolder extends ViewHolder {
		ImageView ivProfilePicture;
		TextView tvUsername;
		View container;

		public ProfileViewHolder(View view) {
			super(view);
			ivProfilePicture = (ImageView) view.findViewById(R.id.ivProfilePicture);
			tvUsername = (TextView) view.findViewById(R.id.tvUsername);
			container = view.findViewById(R.id.container);
		}
	}

	/**
	 * Only the fields for its type are set: simpleItem for simple rows, profile for the profile
	 * row, and neither for dividers.
	 */
	private static class ItemWrapper {
		private int itemType;
		public Pair<Integer, Integer> simpleItem;
		public User profile;

		public static ItemWrapper createSimpleItem(Pair<Integer, Integer> item) {
			ItemWrapper wrapper = new ItemWrapper();
			wrapper.itemType = ITEM_TYPE_SIMPLE;
			wrapper.simpleItem = item;
			return wrapper;
		}

		public static ItemWrapper createProfileItem(User user) {
			ItemWrapper wrapper = new ItemWrapper();
			wrapper.itemType = ITEM_TYPE_PROFILE;
			wrapper.profile = user;
			return wrapper;
		}

		public static ItemWrapper createDividerItem() {
			ItemWrapper wrapper = new ItemWrapper();
			wrapper.itemType = ITEM_TYPE_DIVIDER;
			return wrapper;
		}
	}
}
