/*
 * Feeds a shop screen's RecyclerView from a flat list of ItemWrapper rows, each tagged with one of
 * the ITEM_TYPE constants. Callers fill the list through the add methods or addItem, and set
 * prices. The RecyclerView then calls getItemViewType, onCreateViewHolder and onBindViewHolder,
 * which all switch on that tag to inflate a layout, build the matching holder and fill it.
 * Booster, upgrade and sale rows show an icon, text and a price, and taps on the price go to the
 * Listener given at construction. Prices from setPrices take precedence over an item's own cent
 * price, and owned upgrades show a tick label instead of a price.
 */
package com.garvolin.gui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.backend.Services;
import com.garvolin.core.model.Booster;
import com.garvolin.core.model.Sale;
import com.garvolin.core.model.Upgrade;
import com.garvolin.core.model.UserInventoryItem;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.model.enums.Upgrades;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.utils.GUIUtils;
import com.garvolin.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final boolean VERBOSE = false;
	private static final boolean DEBUG_VERBOSE = true;

	/**
	 * Drawable for each booster or upgrade, keyed by enum constant name. getBoosterView looks up
	 * booster ids by name(), while getUpgradeSaleView uses Upgrade.getId() directly as the key, so
	 * an id with no entry here has no icon.
	 */
	private static Map<String, Integer> mapIcons = new HashMap();

	static {
		mapIcons.put(Boosters.BOOM.name(), R.drawable.booster_bomb);
		mapIcons.put(Boosters.SHAKESPEARE.name(), R.drawable.booster_shakespeare);
		mapIcons.put(Boosters.EXTENDER.name(), R.drawable.booster_double);
		mapIcons.put(Boosters.SKIPPER.name(), R.drawable.booster_skipper);
		mapIcons.put(Boosters.SLIGHT_OF_HAND.name(), R.drawable.booster_slight);
		mapIcons.put(Boosters.TRIPPLE_TAP.name(), R.drawable.booster_triple);

		mapIcons.put(Upgrades.EXTEND_AUTHOR_LIMIT.name(), R.drawable.upgrade_extend_authors_limit);
		mapIcons.put(Upgrades.REMOVE_ADS.name(), R.drawable.upgrade_remove_ads);
		mapIcons.put(Upgrades.REMOVE_STORY_LIMIT.name(), R.drawable.red_cross);

	}

    /**
     * Rows in display order. The add methods create the list lazily, so it is null until the first
     * add, and getItemCount reports 0 then.
     */
    private List<ItemWrapper> items;
    private int firstPublishedIndex;
    private Activity activity;
    private Listener listener;
    private final int headerPaddingTop;
    /**
     * Default top padding for padding rows whose padding is -1.
     */
    private final int actionbarHeight;
    private final float density;
    /**
     * Made once in the constructor and shared by every bought-upgrade label.
     */
    private final ImageSpan upgradeBoughtImageSpan;
    /**
     * Store-formatted prices keyed by product id, used for any upgrade or sale whose product id is
     * present. It must be set before an unbought upgrade or any sale is bound, since it is read
     * directly.
     */
    private Map<String, String> prices;
    public static final int ITEM_TYPE_USER_INVENTORY = 0;
    public static final int ITEM_TYPE_BOOSTER = 2;
	public static final int ITEM_TYPE_UPGRADE = 3;
	public static final int ITEM_TYPE_SALE = 4;
	public static final int ITEM_TYPE_HEADER_T2 = 5;
	public static final int ITEM_TYPE_DIVIDER = 6;
	public static final int ITEM_TYPE_PADDING = 7;

	public void setPrices(Map<String, String> prices) {
		this.prices = prices;
	}

	/**
	 * Appends a prebuilt wrapper, for row kinds without a dedicated add method, such as padding
	 * rows from createPaddingItem or dividers from createSimpleItem. Nothing here notifies the
	 * RecyclerView, so callers refresh after adding.
	 */
	public void addItem(ItemWrapper item) {
		if (items == null)
			items = new ArrayList();

		items.add(item);

	}

	/**
	 * Drops all rows by swapping in a new list; the caller must notify the adapter afterwards.
	 */
	public void reset() {
		items = new ArrayList<>();
	}

    public ShopAdapter(Activity activity, Listener listener) {
        this.activity = activity;
		this.listener = listener;
        // Density is read once here and later picks which sale icon resolution to load.
        this.density = activity.getResources().getDisplayMetrics().density;
        headerPaddingTop = (int) activity.getResources().getDimension(R.dimen.headerPaddingTop);
        // The actionbar height depends on the theme flag at construction time, so an existing
        // adapter keeps the height it started with.
        int actionbarHeightid = PrefsUtil.isNewTheme() ? R.dimen.actionbar_height_t2 : R.dimen.actionbar_height;
        actionbarHeight = (int) activity.getResources().getDimension(actionbarHeightid);
        upgradeBoughtImageSpan = new ImageSpan(activity, R.drawable.green_tick_small);

    }

	public void addSaleItem(Sale item) {
		if (items == null)
			items = new ArrayList();

		items.add(ItemWrapper.createSaleItem(item));
	}



	public void addUserInventoryItem(UserInventoryItem item) {
		if (items == null)
			items = new ArrayList();

		items.add(ItemWrapper.createUserInventoryItem(item));

	}

	public void addInventoryItem(Booster item) {
		if (items == null)
			items = new ArrayList();

		items.add(ItemWrapper.createBoosterItem(item));

	}

	public void addInventoryItem(Upgrade item) {
		if (items == null)
			items = new ArrayList();

		items.add(ItemWrapper.createUpgradeItem(item));

	}

	public void addHeader(String text) {
		if (items == null)
			items = new ArrayList();

		items.add(ItemWrapper.createHeaderItem(text));
	}


	/**
	 * Returns null for an out-of-range position, or before any item is added, rather than
	 * throwing.
	 */
	public ItemWrapper getItem(int position) {
		ItemWrapper item= items != null && position >= 0 && position < items.size() ? items.get(position) : null;
		return item;
	}



	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}


	/**
	 * Each type constant maps to one layout and holder. Upgrades and sales share the buyable-item
	 * layout and UpgradeSaleHolder, and boosters use the same layout with BoosterHolder. An
	 * unlisted type returns null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder h = null;
		View view;
		switch (viewType) {
			case ITEM_TYPE_USER_INVENTORY:
				view = activity.getLayoutInflater().inflate(R.layout.view_shop_user_inventory, null);
				h = new UserInventoryHolder(view);
				break;
			case ITEM_TYPE_PADDING:
				view = activity.getLayoutInflater().inflate(R.layout.view_empty_line, null);
				h = new AdapterUtils.EmptyLineHolder(view);
				break;

			case ITEM_TYPE_BOOSTER:
				view = activity.getLayoutInflater().inflate(R.layout.view_shop_buyable_item_t2,null);
				h = new BoosterHolder(view);
				break;

			case ITEM_TYPE_UPGRADE:
				view = activity.getLayoutInflater().inflate(R.layout.view_shop_buyable_item_t2, null);
				h = new UpgradeSaleHolder(view);
				break;

			case ITEM_TYPE_SALE:
				view = activity.getLayoutInflater().inflate(R.layout.view_shop_buyable_item_t2,null);
				h = new UpgradeSaleHolder(view);
				break;

			case ITEM_TYPE_HEADER_T2:
				view = activity.getLayoutInflater().inflate(R.layout.view_shop_header_t2,null);
				h = new HeaderT2ViewHolder(view);
				break;

			case ITEM_TYPE_DIVIDER:
				view = activity.getLayoutInflater().inflate(R.layout.view_divider, null);
				h = new BackgroundViewHolder(view);
				break;
		}

        return h;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// The type comes from the same wrapper that decided the holder in onCreateViewHolder, so
		// each cast below matches that holder.
		int type = getItemViewType(position);
		switch (type) {

			case ITEM_TYPE_USER_INVENTORY:
				getUserInventoryView(position, (UserInventoryHolder) holder);
				break;

			case ITEM_TYPE_PADDING:
				ItemWrapper item = getItem(position);
				// A padding of -1, set by createDefaultPaddingItem, means the actionbar height is
				// used; any other value, including 0, is used as given.
				int topPaddingInt = actionbarHeight;
				if(item.padding>-1){
					topPaddingInt = item.padding;
				}

				AdapterUtils.getEmptyLineView(position, (AdapterUtils.EmptyLineHolder) holder,topPaddingInt);

				break;

			case ITEM_TYPE_HEADER_T2:
				getHeaderT2View(position, (HeaderT2ViewHolder) holder);
				break;

			case ITEM_TYPE_BOOSTER:
				getBoosterView(position, (BoosterHolder) holder);
				break;

			case ITEM_TYPE_UPGRADE:
				getUpgradeSaleView(position, (UpgradeSaleHolder) holder, true);
				break;
			case ITEM_TYPE_SALE:
				getUpgradeSaleView(position, (UpgradeSaleHolder) holder, false);
				break;

			case ITEM_TYPE_DIVIDER:
				getBackgroundView(position, (BackgroundViewHolder) holder);
				break;
		}
	}

	/**
	 * Fills the shared buyable-item holder for an upgrade (isUpgrade true) or for a sale; only the
	 * sale branch uses the density index.
	 */
	private void getUpgradeSaleView(int position, UpgradeSaleHolder holder, boolean isUpgrade) {
		final ItemWrapper item = getItem(position);

		// Icons for different screen densities
		// LDPI = 0.75
		// MDPI = 1
		// HDPI = 1.5
		// XHDPI = 2
		// XXHDPI = 3
		int index = 0;
		// Maps density to a position in the sale's icon list: 1.0 gives 1, 1.5 gives 0, 2.0 gives
		// 2 and 3.0 gives 3.
		if(density < 1.5){
			index = 1;
		}
		else if(density < 2){
			index = 0;
		}
		else if(density < 2.5){
			index = 2;
		}
		else{
			index = 3;
		}

		String price;
		if (isUpgrade) {
			final Upgrade upgrade = item.upgrade;
			holder.ivIcon.setImageResource(mapIcons.get(upgrade.getId()));
			holder.tvTitle.setText(upgrade.getName());
			holder.tvSubtitle.setText(upgrade.getDescription());
			final boolean hasUpgrade = InventoryManager.hasUpgrade(upgrade.getId());
			if (hasUpgrade) {
				String upgradeBoughtStr = activity.getString(R.string.upgrade_bought);
				SpannableString upgradeBoughtLabel = new SpannableString(upgradeBoughtStr);
				// The tick image covers the first character of the bought text, so that character
				// is drawn as the image.
				upgradeBoughtLabel.setSpan(upgradeBoughtImageSpan,
						0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.tvPrice.setText(upgradeBoughtLabel);
			} else {
				// The fallback is cents divided by 100 with a dollar sign appended: 199 gives
				// "1.99$" and 100 gives "1.0$".
				if (prices.containsKey(upgrade.getAppleProductId())) {
					price = prices.get(upgrade.getAppleProductId());
				} else {
					price = upgrade.getPrice() / 100.0 + "$";
				}

				holder.tvPrice.setText(price);

				// hasUpgrade is captured at bind time, and this listener is attached only when the
				// upgrade was not owned.
				holder.tvPrice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							if (!hasUpgrade) {
								listener.onUpgradeClicked(upgrade);
							}
						}
					}
				});
			}

		} else {

            final Sale saleItem = item.saleItem;

            List<String> icons = saleItem.getIcons();
			// Clamps to the last icon when the list is shorter: with two icons and index 3,
			// icons.get(1) is used. The chosen path is appended to the service base URL, and
			// sale_type1 is the placeholder while it loads.
			int iconIndex = (index<icons.size())?index:icons.size()-1;
			String iconUrl = Services.getBaseUrl() + icons.get(iconIndex);
			GUIUtils.loadImageToView(activity, holder.ivIcon, iconUrl, R.drawable.sale_type1,true);
			holder.tvTitle.setText(saleItem.getName());
			holder.tvSubtitle.setText(saleItem.getDescription());
			// Sale taps go to the listener without any ownership check, unlike upgrades.
			holder.tvPrice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSaleClicked(saleItem);
					}
				}
			});
			if (prices.containsKey(saleItem.getAppleProductId())) {
				price = prices.get(saleItem.getAppleProductId());
			} else {
				price = saleItem.getPrice() / 100.0 + "$";
			}
			holder.tvPrice.setText(price);
		}
	}

	private void getBoosterView(int position, BoosterHolder holder) {
		final ItemWrapper item = getItem(position);

		// The icon is looked up by enum name, and the price is the coin cost shown as plain
		// digits.
		holder.ivIcon.setImageResource(mapIcons.get(item.booster.getId().name()));
		holder.tvTitle.setText(item.booster.getName());
		holder.tvSubtitle.setText(item.booster.getDescription());
		holder.tvPrice.setText(""+item.booster.getCoins());


		holder.tvPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener receives the booster's enum id, not the Booster object.
					listener.onBoosterClicked(item.booster.getId());
				}
			}
		});
	}


	private void getUserInventoryView(int position, UserInventoryHolder holder) {

		final ItemWrapper item = getItem(position);



		holder.ivIcon.setImageResource(item.userItem.getIconResId());
		// The count is read from the inventory at bind time, so 3 shows "x3"; a row must be
		// rebound to show a changed count.
		int quantity = InventoryManager.getBoosterQuantity(item.userItem.getBooster());
		holder.tvQuantity.setText("x" + quantity);
	}

	private void getHeaderT2View(int position, HeaderT2ViewHolder holder) {
		ItemWrapper item = getItem(position);
		holder.tvHeader.setText(item.header);
	}


	/**
	 * Returns the tag the wrapper was built with.
	 */
	@Override
	public int getItemViewType(int position) {
		ItemWrapper item = getItem(position);
		return item.itemType;
	}

	/**
	 * Ids equal positions, so a row's id changes when rows before it are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	private void getBackgroundView(int position, BackgroundViewHolder holder) {

	}


	/**
	 * One row of the list. itemType picks the view, and each factory sets at most the payload
	 * field for its type, leaving the others null.
	 */
	public static class ItemWrapper {

		private int itemType;
		private Sale saleItem;
		Booster booster;
		Upgrade upgrade;
		String header;
		UserInventoryItem userItem;
		/**
		 * Top padding in pixels for padding rows; -1 defers to actionbarHeight at bind time.
		 */
		public int padding;

		private ItemWrapper(int itemType){
			this.itemType = itemType;
		}

		public static ItemWrapper createHeaderItem(String text){
			ItemWrapper item = new ItemWrapper(ITEM_TYPE_HEADER_T2);
			item.header = text;

			return item;
		}

		public static ItemWrapper createUserInventoryItem(UserInventoryItem item) {
			ItemWrapper wrapper = new ItemWrapper(ITEM_TYPE_USER_INVENTORY);
			wrapper.userItem = item;
			return wrapper;
		}

		public static ItemWrapper createSaleItem(Sale item){
			ItemWrapper wrapper = new ItemWrapper(ITEM_TYPE_SALE);
			wrapper.saleItem = item;
			return wrapper;
		}


		public static ItemWrapper createBoosterItem(Booster item){
			ItemWrapper wrapper = new ItemWrapper(ITEM_TYPE_BOOSTER);
			wrapper.booster = item;
			return wrapper;
		}

		public static ItemWrapper createUpgradeItem(Upgrade upgrade){
			ItemWrapper wrapper = new ItemWrapper(ITEM_TYPE_UPGRADE);
			wrapper.upgrade = upgrade;
			return wrapper;
		}

		public static ItemWrapper createDefaultPaddingItem() {
			ItemWrapper wrapper = new ItemWrapper(ITEM_TYPE_PADDING);
			wrapper.padding = -1;
			return wrapper;
		}
		public static ItemWrapper createPaddingItem(int padding) {
			ItemWrapper wrapper = new ItemWrapper(ITEM_TYPE_PADDING);
			wrapper.padding = padding;
			return wrapper;
		}

		/**
		 * Builds a row carrying only a type and no payload, as used for dividers.
		 */
		public static ItemWrapper createSimpleItem(int type) {
			return new ItemWrapper(type);
		}
	}

	// ///////////////////////////////////////////////
	// View Holders
	// ///////////////////////////////////////////////

	private static class HeaderT2ViewHolder extends RecyclerView.ViewHolder{
		TextView tvHeader;
		View container;
		public HeaderT2ViewHolder(View view){
			super(view);
			container = view.findViewById(R.id.container);
			tvHeader = (TextView) view.findViewById(R.id.tvHeader);
		}
	}

	private static class BackgroundViewHolder extends RecyclerView.ViewHolder {
		private final View container;
		public BackgroundViewHolder(View view) {
			super(view);
			container = view.findViewById(R.id.container);

		}
	}

	private static class UserInventoryHolder extends RecyclerView.ViewHolder {



		TextView tvQuantity;
		ImageView ivIcon;

		public UserInventoryHolder(View itemView) {
			super(itemView);
			tvQuantity = (TextView) itemView.findViewById(R.id.tvQuantity);
			ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
		}
	}

	private static class BoosterHolder extends RecyclerView.ViewHolder {

		TextView tvTitle;
		TextView tvSubtitle;
		TextView tvPrice;
		ImageView ivIcon;

		public BoosterHolder(View itemView) {
			super(itemView);
			tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			tvSubtitle = (TextView) itemView.findViewById(R.id.tvSubtitle);
			tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
			ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
		}
	}


	/**
	 * Shared by upgrade and sale rows, which fill the same four views.
	 */
	private static class UpgradeSaleHolder extends RecyclerView.ViewHolder {
		TextView tvTitle;
		TextView tvSubtitle;
		TextView tvPrice;
		ImageView ivIcon;

		public UpgradeSaleHolder(View itemView) {
			super(itemView);
			tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			tvSubtitle = (TextView) itemView.findViewById(R.id.tvSubtitle);
			tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
			ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
		}
	}


	/**
	 * Receives taps on the price of buyable rows; each tap is dropped when no listener was given.
	 */
	public interface Listener {
		void onSaleClicked(Sale saleItem);
		void onBoosterClicked(Boosters id);

		void onUpgradeClicked(Upgrade upgrade);
	}
}
