/*
 * A RecyclerView adapter that shows one selectable list of either languages or genres, below a
 * single header row. setLanguages or setGenres replaces the whole list, sets the one shared
 * selection string, and rebinds every row; the list is always the header followed by one wrapper
 * per entry. onCreateViewHolder picks a layout from the wrapper's type, and onBindViewHolder sends
 * each row to the matching bind method. Tapping a row stores its locale or genre id as the
 * selection, tells the listener, and rebinds all rows so the check mark moves. setDrawableDashRes
 * must be called before header holders are created, because a header holder reads the resource
 * only in its constructor.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.common.utils.CommonUtils;
import com.garvolin.R;
import com.garvolin.core.model.Language;
import com.garvolin.utils.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class LanguagesGenresAdapter extends RecyclerView.Adapter<ViewHolder>{
	private Activity activity;
	private Listener listener;
	private List<ItemWrapper> items;
	/**
	 * Both modes share this field: it holds a locale in language mode, matched with contains, and
	 * a genre id in genre mode, matched with equals.
	 */
	private String selected;
	/**
	 * Read only when a header holder is created; it stays 0 until setDrawableDashRes is called.
	 */
	private int drawableDashRes;

	/**
	 * These values are stored in ItemWrapper.itemType and returned as view types, so they key both
	 * switches below.
	 */
	private static final int ITEM_HEADER = 0;
	private static final int ITEM_LANGUAGE = 1;
	private static final int ITEM_GENRE = 2;

	public LanguagesGenresAdapter(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setDrawableDashRes(int drawableDashRes) {
		this.drawableDashRes = drawableDashRes;
	}

	public void setLanguages(List<Language> list, String selectedLanguage){
		this.selected = selectedLanguage;

		// The list is cleared rather than appended to, so each call leaves exactly one header at
		// position 0 followed by the new entries.
		if (items == null) {
			items = new ArrayList<>();
		} else {
			items.clear();
		}

		items.add(ItemWrapper.createHeaderItem(activity.getString(R.string.settings_language)));

		for (Language language : list) {
			items.add(ItemWrapper.createLanguageItem(language));
		}

		notifyDataSetChanged();
	}

	public void setGenres(List<Pair<String, String>> list, String selectedGenre) {
		this.selected = selectedGenre;

		if (items == null) {
			items = new ArrayList<>();
		} else {
			items.clear();
		}

		items.add(ItemWrapper.createHeaderItem(activity.getString(R.string.settings_genre)));

		for (Pair<String, String> pair : list) {
			items.add(ItemWrapper.createGenreItem(pair.first, pair.second));
		}

		notifyDataSetChanged();
	}



	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder view = null;
		View convertView;
		switch (viewType){
			case ITEM_HEADER:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_setting_language_header,null);
				view = new HeaderViewHolder(convertView,drawableDashRes);
				break;
			case ITEM_LANGUAGE:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_language,null);
				view = new LanguageViewHolder(convertView);
				break;
			case ITEM_GENRE:
				convertView = activity.getLayoutInflater().inflate(R.layout.view_language,null);
				view = new GenreViewHolder(convertView);
				break;
		}
		return view;
	}

	@Override
	public void onBindViewHolder(ViewHolder rHolder, int position) {
		switch (getItemViewType(position)){
			case ITEM_HEADER:
				getHeaderView(position,(HeaderViewHolder)rHolder);
				break;
			case ITEM_LANGUAGE:
				getLanguageView(position, (LanguageViewHolder) rHolder);
				break;
			case ITEM_GENRE:
				getGenreView(position, (GenreViewHolder) rHolder);
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		ItemWrapper item = getItem(position);

		// A position outside the list reports the header type instead of failing.
		return item != null ? item.itemType : ITEM_HEADER;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's slot, so it follows the position, not the entry, when the list is
		// replaced.
		return position;
	}

	public ItemWrapper getItem(int position){
		return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	public void getHeaderView(int position, HeaderViewHolder holder) {
		ItemWrapper item = getItem(position);
		holder.tvTitle.setText(item.header);


	}

	public void getLanguageView(int position, LanguageViewHolder holder) {
		final Language item = getItem(position).language;
		// Languages from the APK take their text and flag from resources, and a flag id of 0 means
		// no flag is set. Other languages show their name and load a non-empty flag value through
		// GUIUtils, with empty_image as the placeholder.
		if (item.isFromApk()) {
			holder.tvText.setText(item.getLanguageRes());
			if (item.getFlagResId() != 0) {
				holder.ivFlag.setImageResource(item.getFlagResId());
			}
		} else {
			holder.tvText.setText(item.getLanguageName());
			String flag = item.getFlag();
			if (flag != null && flag.length() > 0) {
				GUIUtils.loadImageToView(activity, holder.ivFlag, flag, R.drawable.empty_image);
			}
		}

		// The match is a substring test: a selection of "en_US" marks a row whose locale is "en",
		// because "en_US".contains("en") is true.
		boolean selected = this.selected != null && this.selected.contains(item.getLocale());
		holder.selected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The captured item sets the new selection before the listener runs, so
				// getSelectedItem already returns it inside the callback. The full rebind then
				// redraws every check mark.
				LanguagesGenresAdapter.this.selected = item.getLocale();
				if (listener != null) {
					listener.onSelectedItemChange(item.getLocale());
				}

				notifyDataSetChanged();
			}
		});
	}

	public void getGenreView(int position, GenreViewHolder holder) {
		final ItemWrapper item = getItem(position);
		holder.tvText.setText(item.genreName);

		// Genres need an exact id match, unlike the substring test for languages.
		boolean selected = this.selected != null && this.selected.equals(item.genreId);
		holder.selected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LanguagesGenresAdapter.this.selected = item.genreId;
				if (listener != null){
					listener.onSelectedItemChange(item.genreId);
				}

				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Returns the value passed to the last setter, or the id of the row tapped after that.
	 */
	public String getSelectedItem(){
		return selected;
	}

	public interface Listener {
		void onSelectedItemChange(String selectedItem);
	}

	private static class HeaderViewHolder extends ViewHolder {
		TextView tvTitle;

		/**
		 * The same background resource goes on both lines that frame the title.
		 */
		public HeaderViewHolder(View header,int drawDash) {
			super(header);
			tvTitle = (TextView) header.findViewById(R.id.tvHeader);
			View r = header.findViewById(R.id.viewRightLine);
			View l = header.findViewById(R.id.viewLeftLine);
			r.setBackgroundResource(drawDash);
			l.setBackgroundResource(drawDash);
			CommonUtils.fixBackgroundRepeat(r);
			CommonUtils.fixBackgroundRepeat(l);
		}
	}

	private static class LanguageViewHolder extends RecyclerView.ViewHolder {
		ImageView ivFlag;
		TextView tvText;
		View selected;

		public LanguageViewHolder(View view) {
			super(view);
			tvText = (TextView) view.findViewById(R.id.tvText);
			ivFlag = (ImageView) view.findViewById(R.id.ivFlag);
			selected = view.findViewById(R.id.ivSelected);
		}
	}

	private static class GenreViewHolder extends RecyclerView.ViewHolder {
		TextView tvText;
		ImageView ivIcon;
		View selected;

		public GenreViewHolder(View view) {
			super(view);
			tvText = (TextView) view.findViewById(R.id.tvText);
			ivIcon = (ImageView) view.findViewById(R.id.ivFlag);
			selected = view.findViewById(R.id.ivSelected);

			// Genre rows reuse the language row layout with the flag view hidden, so only the text
			// and check mark show.
			ivIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Each factory fills only the fields of its own type and leaves the others null; the private
	 * constructor forces callers to use the factories.
	 */
	public static class ItemWrapper {
		private String header;
		private Language language;
		private String genreId, genreName;
		private int itemType;

		private ItemWrapper() {
		}

		public static ItemWrapper createLanguageItem(Language language) {
			ItemWrapper wrapper = new ItemWrapper();
			wrapper.language = language;
			wrapper.itemType = ITEM_LANGUAGE;
			return wrapper;
		}

		public static ItemWrapper createGenreItem(String genreId, String name) {
			ItemWrapper wrapper = new ItemWrapper();
			wrapper.genreId = genreId;
			wrapper.genreName = name;
			wrapper.itemType = ITEM_GENRE;
			return wrapper;
		}

		public static ItemWrapper createHeaderItem(String header) {
			ItemWrapper wrapper = new ItemWrapper();
			wrapper.header = header;
			wrapper.itemType = ITEM_HEADER;

			return wrapper;
		}

	}
}
