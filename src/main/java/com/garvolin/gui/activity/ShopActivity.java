/*
 * Runs the store screen: a two-column grid with the user's six boosters and the shop's boosters,
 * upgrades and sales, plus coin-priced booster buying and billed upgrade and sale buying.
 * reloadScreen either refills the adapter from restored state or starts LoadInventoryTask, which
 * waits in the background for purchase initialization and product prices and then calls
 * fillAdapter. A booster click opens a quantity dialog, checks the cost against the stored coins
 * and runs BuyInventoryTask. An upgrade or sale click runs PrepareBuyItemTask to get a backend
 * payload and start billing; onActivityResult then confirms through ConfirmPurchaseTask while
 * purchaseListener consumes non-upgrade purchases. The resumed flag decides whether purchase
 * callbacks are handled at once or kept until onResume.
 */
package com.garvolin.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ralvono.common.iab.IabResult;
import com.ralvono.common.iab.Purchase;
import com.ralvono.common.iab.PurchasesManager;
import com.ralvono.common.widget.ToastUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.garvolin.R;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.events.OnCoinsUpdatedEvent;
import com.garvolin.core.events.OnPurchaseConsumedEvent;
import com.garvolin.core.events.OnPushNotificationReceivedEvent;
import com.garvolin.core.model.Booster;
import com.garvolin.core.model.PurchasesFinishedBundle;
import com.garvolin.core.model.Sale;
import com.garvolin.core.model.Shop;
import com.garvolin.core.model.Upgrade;
import com.garvolin.core.model.User;
import com.garvolin.core.model.UserInventory;
import com.garvolin.core.model.UserInventoryItem;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.InventoryManager;
import com.garvolin.gcm.NotificationChannelsHelper;
import com.garvolin.gui.adapter.ShopAdapter;
import com.garvolin.utils.DialogAsynTask;
import com.garvolin.utils.PrefsUtil;
import com.garvolin.utils.dialogs.CustomDialogsFactory;
import com.garvolin.utils.dialogs.interfaces.IChooseQuantityDialog;
import com.garvolin.utils.dialogs.interfaces.ICustomDialog;
import com.garvolin.utils.dialogs.interfaces.IErrorDialog;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Overrides the reloadScreen and restoreStateIfPossible hooks of EventBusActivity, and receives
 * EventBus events through the onEvent and onEventMainThread methods.
 */
public class ShopActivity extends EventBusActivity {
	
	private static final boolean VERBOSE = false;
	private static final boolean VERBOSE_ERROR = false;
	
	/* DEBUG */
	private static final boolean DEBUG_VERBOSE = true;
	private static final boolean DEBUG_VERBOSE_ERROR = true;
	
	/**
	 * User inventory cells span one column and every other row type spans this full count, so the
	 * six user boosters fill three rows of two.
	 */
	private static final int TOTAL_CELLS_PER_ROW = 2;

	/**
	 * A true value shows both the top and the bottom toolbar and hides the back button; otherwise
	 * the bottom toolbar root is removed from layout.
	 */
	public static final String EXTRA_FROM_BOTTOM_BAR = "EXTRA_FROM_BOTTOM_BAR";
	/**
	 * Key for lastUpdateMillis. When it is missing, getLong yields 0, which forces a fresh load in
	 * reloadScreen.
	 */
	private static final String EXTRA_LAST_UPDATE_MILLIS = "EXTRA_LAST_UPDATE_MILLIS";
	private static final String EXTRA_PRODUCT_PRICES_MAP = "EXTRA_PRODUCT_PRICES_MAP";
	private static final String EXTRA_SELECTED_BOOSTER = "EXTRA_SELECTED_BOOSTER";
	
	/**
	 * Stays 0 until the first successful LoadInventoryTask. It is compared with the last
	 * publish-winner notification time to decide whether cached data is stale.
	 */
	private long lastUpdateMillis;
	private int lastThemeChange;
	/**
	 * Set by the LoadInventoryTask constructor and cleared in its doPostExecute; reloadScreen
	 * returns early while it is true.
	 */
	private boolean isLoadingInventory;
	/**
	 * True only between onResume and onPause. Purchase results arriving while it is false are
	 * stored in lastPurchaseResult.
	 */
	private boolean resumed;
	
	private Shop shop;
	/**
	 * Maps product ids to the price strings from billing. A null map means prices were
	 * unavailable, so fillAdapter leaves out the upgrade and sale sections and shows a toast.
	 */
	private Map<String, String> productPrices;
	/**
	 * Set when a booster cell is clicked and cleared when the quantity dialog closes; saved by
	 * ordinal so the dialog can be reopened.
	 */
	private Boosters selectedBooster;
	
	private ScrollView customDialogContainer;
	private IChooseQuantityDialog chooseQuantityDialog;
	private IErrorDialog errorDialog;
	
	private ExecutorService executorService;
	private ShopAdapter adapter;
	
	/** Processed as soon as onResume is called. */
	private PurchasesFinishedBundle lastPurchaseResult;
	/** Kept while the activity is not resumed. */
	private OnPurchaseConsumedEvent lastPurchaseConsumed;
	
	/**
	 * Holds the latest LoadInventoryTask or BuyInventoryTask so onDestroy can cancel it. Each of
	 * those tasks sets it back to null when it finishes.
	 */
	private DialogAsynTask<Void, Void, ?> task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_t2);
		
		final Intent myIntent = getIntent();
		boolean fromBottomBar = myIntent.getBooleanExtra(EXTRA_FROM_BOTTOM_BAR, false);
		if (fromBottomBar) {
			checkActionBarT2(
					R.layout.toolbar_t2_top_simple,
					R.layout.toolbar_t2_bottom);
		} else {
			checkActionBarT2(R.layout.toolbar_t2_top_simple);
			findViewById(R.id.toolbarT2BottomRoot).setVisibility(View.GONE);
		}
		setCurrentActionbarComponent(ACTIONBAR_T2_SHOP);
		// Shows the logged-in user's coin count, with the coin icon to the left of the text.
		setActionBarText(ACTIONBAR_T2_INFO1, "" + CorePrefsUtil.getLoggedInUser().getCoins(), R.drawable.coin_shop, TEXT_DRAWABLE_LEFT);
		setActionBarElementVisibility(ACTIONBAR_T2_INFO1, View.VISIBLE);
		setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.shop));
		setActionBarElementVisibility(ACTIONBAR_T2_BACK, fromBottomBar ? View.INVISIBLE : View.VISIBLE);
		customDialogContainer = (ScrollView) findViewById(R.id.dialogContainer);
		
		RecyclerView gridShop = (RecyclerView) findViewById(R.id.gridShop);
		ShopAdapter.Listener listener = new ShopAdapter.Listener() {
			
			@Override
			public void onBoosterClicked(Boosters booster) {
				selectedBooster = booster;
				showQuantityDialog();
			}
			
			@Override
			public void onUpgradeClicked(Upgrade upgrade) {
				// An upgrade the inventory already has only triggers a toast; otherwise a payload
				// is requested before billing starts.
				if (!InventoryManager.hasUpgrade(upgrade.getId())) {
					new PrepareBuyItemTask(upgrade.getId(), upgrade.getAppleProductId()).execute();
				} else {
					ToastUtil.makeToastAndShow(ShopActivity.this, R.string.upgrade_in_inventory, Toast.LENGTH_LONG);
				}
			}
			
			@Override
			public void onSaleClicked(Sale sale) {
				new PrepareBuyItemTask(sale.getId(), sale.getAppleProductId()).execute();
			}
			
		};
		GridLayoutManager layoutManager = new GridLayoutManager(this, TOTAL_CELLS_PER_ROW);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			
			@Override
			public int getSpanSize(int position) {
				// Every view type other than the user inventory takes the full row.
				return adapter.getItemViewType(position) != ShopAdapter.ITEM_TYPE_USER_INVENTORY ?
						TOTAL_CELLS_PER_ROW : 1;
			}
		});
		gridShop.setLayoutManager(layoutManager);
		adapter = new ShopAdapter(this, listener);
		gridShop.setAdapter(adapter);
		
		// Reopen the quantity dialog if a booster was selected.
		if (selectedBooster != null) {
			showQuantityDialog();
		}
	}

	/**
	 * The positive button multiplies the booster's coin cost by the chosen quantity. For example,
	 * 50 coins times 3 is 150; with 120 coins the error dialog opens and the quantity dialog is
	 * hidden, then shown again when the error closes. With enough coins BuyInventoryTask is
	 * started, and it closes the dialog on success.
	 */
	private void showQuantityDialog() {
		chooseQuantityDialog = CustomDialogsFactory.showChooseQuantityDialog(this, customDialogContainer,
				R.string.buy_booster, R.string.buy_booster_message, new ICustomDialog.Listener() {

			@Override
			public boolean onClickPositiveButton() {
				int quantity = chooseQuantityDialog.getQuantity();
				int totalCoins = InventoryManager.getBoosterCoins(selectedBooster) * quantity;
				int score = CorePrefsUtil.getLoggedInUser().getCoins();
				if (totalCoins > score) {
					errorDialog = CustomDialogsFactory.showErrorDialog(ShopActivity.this, customDialogContainer, 
							R.string.missing_coins_title, R.string.missing_coins, new ICustomDialog.Listener() {
						
						@Override
						public void onCloseDialog() {
							errorDialog = null;
							chooseQuantityDialog.show();
						}
						
						@Override
						public boolean onClickPositiveButton() {
							return false;
						}
					});
					chooseQuantityDialog.hide();
				} else {
					// Stored in task so onDestroy can cancel the purchase if the activity goes
					// away mid-request.
					task = new BuyInventoryTask(selectedBooster, quantity);
					task.execute();
				}
				return false;
			}
			
			@Override
			public void onCloseDialog() {
				// Clearing both fields lets onBackPressed fall through to the default behaviour
				// and stops a saved state from reopening the dialog.
				chooseQuantityDialog = null;
				selectedBooster = null;
			}
		});
	}
	
	@Override
	protected void reloadScreen() {
		// Avoids starting a second load while LoadInventoryTask is still running.
		if (isLoadingInventory) {
			return;
		}
		
		// A reload is forced when nothing has been loaded yet or when a publish-winner
		// notification came after the last load. For example, a load at time 1000 and a
		// notification at 2000 give true.
		boolean reloadView = (lastUpdateMillis == 0 || lastUpdateMillis < NotificationChannelsHelper.getLastNotificationTime(
				NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_PUBLISH_WINNER));
		// With restorable state and nothing stale, the saved shop and prices are shown without any
		// background work.
		if (canRestore() && !reloadView) {
			fillAdapter();
		} else {
			task = new LoadInventoryTask();
			task.execute();
		}
	}
	
	@Override
	protected boolean restoreStateIfPossible(Bundle savedInstanceState) {
		lastUpdateMillis = savedInstanceState.getLong(EXTRA_LAST_UPDATE_MILLIS);
		productPrices = (Map<String, String>) savedInstanceState.getSerializable(EXTRA_PRODUCT_PRICES_MAP);
		// -1 means no booster was saved. The ordinal is mapped back through values(), so the
		// Boosters order must match between save and restore.
		int selectedBoosterNumber = savedInstanceState.getInt(EXTRA_SELECTED_BOOSTER, -1);
		if (selectedBoosterNumber > -1) {
			selectedBooster = Boosters.values()[selectedBoosterNumber];
		}
		// The shop is taken only when InventoryManager reports it as updated; otherwise it stays
		// null and restoration fails.
		if (InventoryManager.hasUpdatedShop()) {
			shop = InventoryManager.getShop();
		}
		// Restoration counts only when both the shop and the prices are present.
		return shop != null && productPrices != null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong(EXTRA_LAST_UPDATE_MILLIS, lastUpdateMillis);
		if (selectedBooster != null) {
			outState.putInt(EXTRA_SELECTED_BOOSTER, selectedBooster.ordinal());
		}
		// A null map is stored as-is; after restore it makes restoreStateIfPossible return false
		// and triggers a reload.
		outState.putSerializable(EXTRA_PRODUCT_PRICES_MAP, (Serializable) productPrices);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Pass on the billing result to the helper for handling */
		if (requestCode == 10001){
			new ConfirmPurchaseTask(requestCode, resultCode, data).execute();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Passed to onBuyItemClicked by PrepareBuyItemTask. It receives the finished billing flow and
	 * builds a Purchase from the signed data.
	 */
	private PurchasesManager.PurchaseListener purchaseListener = new PurchasesManager.PurchaseListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, String signedData, String signature) {
			Purchase purchase = null;
			try {
				// If parsing throws, purchase stays null and managePurchaseFinished returns
				// without consuming.
				purchase = new Purchase("inapp", signedData, signature);
			} catch (Exception e) {
				// Nothing.
			}
			if (resumed) {
				managePurchaseFinished(result, purchase);
			} else {
				// Delay the processing until the activity is resumed.
				lastPurchaseResult = new PurchasesFinishedBundle(result, purchase);
			}
		}
	};
	
	private PurchasesManager.PurchaseConsumptionListener purchaseConsumptionListener = new PurchasesManager.PurchaseConsumptionListener() {
		
		@Override
		public void onIabPurchaseConsumed(List<Purchase> purchases, List<IabResult> results) {
			// Posts the outcome on EventBus, where onEvent keeps it only while the activity is not
			// resumed.
			EventBus.getDefault().post(new OnPurchaseConsumedEvent(purchases, results));
		}
	};

	public void onEvent(OnPurchaseConsumedEvent event) {
		if (resumed) {
			// Nothing to do.
			lastPurchaseConsumed = null;
		} else {
			lastPurchaseConsumed = event;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		
		checkMyStories();
		
		// Processes a purchase result that arrived while paused; managePurchaseFinished clears it
		// so it runs once.
		if (lastPurchaseResult != null) {
			managePurchaseFinished(lastPurchaseResult.result, lastPurchaseResult.purchase);
		}
		
		mTracker.setScreenName("Shop Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the pending load or booster purchase before the activity is torn down.
		if (task != null) {
			task.cancelTask(true);
		}
		super.onDestroy();
	}
	
	private void managePurchaseFinished(IabResult result, Purchase purchase) {
		// Cleared first so a later onResume cannot process the same result again.
		lastPurchaseResult = null;

		// Nothing to consume if the purchase failed.
		if (result == null || !result.isSuccess() || purchase == null) {
			return;
		}			
		// There are some upgrades that cannot be consumed.
		if (!InventoryManager.isUpgrade(purchase.getSku())) {
			/* Consuming the purchase. */
			try {
				// Consumption runs asynchronously and reports through purchaseConsumptionListener.
				// If another billing operation is busy, the exception is swallowed and this
				// purchase is left unconsumed.
				PurchasesManager.getInstance().consumeAsync(purchase, true, purchaseConsumptionListener);
			} catch (PurchasesManager.IabAsyncInProgressException e) {
				// Another operation is in progress; nothing to do.
			}
		}
		
	}
	
	/**
	 * Refreshes only the coin text; the icon set in onCreate is not passed again here.
	 */
	public void onEventMainThread(OnCoinsUpdatedEvent event){
		setActionBarText(ACTIONBAR_T2_INFO1, "" + CorePrefsUtil.getLoggedInUser().getCoins());
	}
	
	public void onEventMainThread(OnPushNotificationReceivedEvent event) {
		// Turn-related notifications only refresh stories, while a publish-winner notification
		// reloads the whole shop.
		if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_CO_AUTHOR_INVITE_YOUR_MOVE
				|| event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED
				|| event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_KICKED_INFO
				|| event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_MISSED_TURN
				|| event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_YOUR_MOVE) {
			checkMyStories();
		}
		
		if (event.type == NotificationChannelsHelper.PUSH_NOTIFICATION_MESSAGE_PUBLISH_WINNER) {
			task = new LoadInventoryTask();
			task.execute();
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back closes the error dialog first, then the quantity dialog, and only then leaves the
		// screen.
		if (errorDialog != null) {
			errorDialog.closeDialog();
		} else if (chooseQuantityDialog != null) {
			chooseQuantityDialog.closeDialog();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public int getNavigationBarColorResource() {
		return PrefsUtil.isNewTheme() ? R.color.t2_navigationBar : R.color.green_dark;
	}

	/**
	 * Runs on the worker thread of LoadInventoryTask or ConfirmPurchaseTask. It gathers the
	 * upgrade and sale product ids and polls every 500 ms, for at most 10 seconds (about 20
	 * checks), until purchases are initialized. It then asks billing for prices. It returns true
	 * whenever the shop and inventory exist, even if no prices were found.
	 */
	private Boolean initializeInventoryIfNecessary() {
		BackendManager.checkTokenValidationIfNecessary();
		UserInventory userInventory = InventoryManager.getUserInventory();
		Shop shop = InventoryManager.getShop();
		if (shop != null && userInventory != null) {
			this.shop = shop;
			ArrayList<String> productIds = new ArrayList<String>();
			for (Upgrade upgrade : shop.getUpgrades()) {
				productIds.add(upgrade.getAppleProductId());
			}
			for (Sale sale : shop.getSales()) {
				productIds.add(sale.getAppleProductId());
			}
			try {
				// We must wait until all the purchases have been processed after the startup.
				boolean hasPurchasesInitialized = InventoryManager.hasInitializedPurchases();
				if (!hasPurchasesInitialized) {
					// Only starts initialization; the loop below waits for it to finish.
					InventoryManager.initializePurchases();
					
					long billingInitialTime = System.currentTimeMillis();
					while(!InventoryManager.hasInitializedPurchases()
							&& (System.currentTimeMillis() - billingInitialTime < 10 * 1000)){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// That's OK. I didn't finish waiting, but at least I checked again.
						}
					}
				}
				PurchasesManager manager = PurchasesManager.getInstance();
				// With no billing manager the prices become null, and fillAdapter then shows the
				// error toast.
				productPrices = manager != null ? manager.findProductPrices(this, productIds) : null;					
			} catch (Exception e) {
				// Prices stay unavailable.
			}
		}
		// Uses the local shop variable, so a missing shop gives false even when an older field
		// value exists.
		return shop != null && userInventory != null;
	}
	
	/**
	 * Rebuilds every row in display order: top padding, the inventory header with six fixed
	 * boosters, then the shop boosters, and upgrades and sales only when prices are known. It ends
	 * with padding as tall as the bottom bar and a single notifyDataSetChanged.
	 */
	private void fillAdapter() {
		adapter.reset();
		adapter.setPrices(productPrices);
		boolean isNewTheme = PrefsUtil.isNewTheme();
		
		adapter.addItem(ShopAdapter.ItemWrapper.createDefaultPaddingItem());
		
		adapter.addHeader(getString(R.string.my_inventory));
		adapter.addUserInventoryItem(new UserInventoryItem(Boosters.SHAKESPEARE, R.drawable.user_booster_shakespeare));
		adapter.addUserInventoryItem(new UserInventoryItem(Boosters.TRIPPLE_TAP, R.drawable.user_booster_triple));
		adapter.addUserInventoryItem(new UserInventoryItem(Boosters.BOOM, R.drawable.user_booster_bomb));
		adapter.addUserInventoryItem(new UserInventoryItem(Boosters.SLIGHT_OF_HAND, R.drawable.user_booster_slight));
		adapter.addUserInventoryItem(new UserInventoryItem(Boosters.EXTENDER, R.drawable.user_booster_extender));
		adapter.addUserInventoryItem(new UserInventoryItem(Boosters.SKIPPER, R.drawable.user_booster_skipper));
		
		// Dividers between sections appear only with the new theme.
		if (isNewTheme) {
			adapter.addItem(ShopAdapter.ItemWrapper.createSimpleItem(ShopAdapter.ITEM_TYPE_DIVIDER));
		}

		if (shop != null) {
			adapter.addHeader(getString(R.string.boosters));
			for (Booster booster : shop.getBoosters()) {
				adapter.addInventoryItem(booster);
			}
			if (isNewTheme) {
				adapter.addItem(ShopAdapter.ItemWrapper.createSimpleItem(ShopAdapter.ITEM_TYPE_DIVIDER));
			}
			
			if (productPrices != null) {
				adapter.addHeader(getString(R.string.upgrades));
				for (Upgrade upgrade : shop.getUpgrades()) {
					adapter.addInventoryItem(upgrade);
				}
				if (isNewTheme) {
					adapter.addItem(ShopAdapter.ItemWrapper.createSimpleItem(ShopAdapter.ITEM_TYPE_DIVIDER));
				}
				adapter.addHeader(getString(R.string.sale));
				for (Sale sale : shop.getSales()) {
					adapter.addSaleItem(sale);
				}
			} else {
				ToastUtil.makeToastAndShow(this, R.string.error_in_app_purchases, Toast.LENGTH_LONG);
			}
		}
		
		adapter.addItem(ShopAdapter.ItemWrapper.createPaddingItem(
				(int) getResources().getDimension(R.dimen.dimBottomBar)));
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Registers on EventBus in its constructor so backend errors posted during the background load
	 * are captured. It unregisters in doPostExecute.
	 */
	private class LoadInventoryTask extends DialogAsynTask<Void, Void, Boolean> {
		
		private OnBackendErrorEvent errorResponse;
		
		LoadInventoryTask() {
			super(ShopActivity.this);
			
			isLoadingInventory = true;
			
			EventBus.getDefault().register(this);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return initializeInventoryIfNecessary();
		}
		
		@Override
		protected void doPostExecute(Boolean result) {
			isLoadingInventory = false;
			
			EventBus.getDefault().unregister(this);
			
			if (result != null && result) {
				// Recorded only on success, so a failed load leaves reloadScreen ready to retry.
				lastUpdateMillis = System.currentTimeMillis();
				fillAdapter();
			} else {
				// The message is chosen in this order: the backend response message, then the
				// plain error message, then the default string.
				String error = getString(R.string.load_inventory_error);
				if (errorResponse != null) {
					if (errorResponse.errorResponse != null) {
						error = errorResponse.errorResponse.getMessage();
					} else if (errorResponse.errorMessage != null) {
						error = errorResponse.errorMessage;
					}
				}
				ToastUtil.makeToastAndShow(ShopActivity.this, error, Toast.LENGTH_LONG);
			}
			
			task = null;
		}
		
		public void onEvent(OnBackendErrorEvent event) {
			errorResponse = event;
		}
		
		@Override
		protected boolean isCancelable() {
			return true;
		}
	}
	
	/**
	 * Passes the billing activity result to PurchasesManager and, on success, confirms the
	 * purchase with the backend from the worker thread.
	 */
	private class ConfirmPurchaseTask extends DialogAsynTask<Void, Void, Boolean> {
		
		private final int requestCode;
		private final int resultCode;
		private final Intent data;
		private OnBackendErrorEvent errorResponse;
		
		boolean completed = false;
		private boolean success;
		
		ConfirmPurchaseTask(int requestCode, int resultCode, Intent data) {
			super(ShopActivity.this);
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
			
			EventBus.getDefault().register(this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null manager means billing has not been set up in this process, so the inventory
			// and billing are initialized first.
			boolean billingRecentlyCreated = PurchasesManager.getInstance() == null;
			if (billingRecentlyCreated) {
				initializeInventoryIfNecessary();
			}
			
			// The returned flag tells whether the result belonged to PurchasesManager; the
			// listener sets success and completed.
			boolean wating = PurchasesManager.getInstance().handleActivityResult(requestCode, resultCode, data, new PurchasesManager.PurchaseListener() {
				
				@Override
				public void onIabPurchaseFinished(IabResult result, String originalJson, String signature) {
					if (result.isSuccess()) {
						success = true;
						BackendManager.confirmPurchase(originalJson, signature);
						// RESULT_OK tells the calling screen that a purchase went through.
						setResult(RESULT_OK);
					}
					completed = true;
				}
			});
			
			/* The waiting is done only if the result is in fact for PurchasesManager. */
			while(wating && !completed && errorResponse == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			return success;
		}
		
		@Override
		protected void doPostExecute(Boolean result) {
			EventBus.getDefault().unregister(this);
			
			// The returned Boolean is unboxed here; a successful purchase refreshes the grid.
			if (result) {
				adapter.notifyDataSetChanged();
			}
		}
		
		public void onEvent(OnBackendErrorEvent event) {
			errorResponse = event;
		}
	}
	
	/**
	 * Asks the backend for a payload tied to backendId, then starts the billing flow for productId
	 * with that payload and purchaseListener. It cannot be cancelled.
	 */
	private class PrepareBuyItemTask extends DialogAsynTask<Void, Void, String> {
		
		private String backendId;
		private String productId;
		private OnBackendErrorEvent errorResponse;
		
		PrepareBuyItemTask(String backendId, String productId) {
			super(ShopActivity.this);
			this.backendId = backendId;
			this.productId = productId;
			
			EventBus.getDefault().register(this);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return BackendManager.generatePayloadForUser(backendId);
		}
		
		@Override
		protected void doPostExecute(String payload) {
			EventBus.getDefault().unregister(this);
			
			if (payload != null) {
				// The purchase result later reaches onActivityResult and purchaseListener.
				PurchasesManager.getInstance().onBuyItemClicked(ShopActivity.this, productId,
						payload, purchaseListener);
			} else {
				String error = getString(R.string.prepare_payload_error);
				if (errorResponse != null) {
					if (errorResponse.errorResponse != null) {
						error = errorResponse.errorResponse.getMessage();
					} else if (errorResponse.errorMessage != null) {
						error = errorResponse.errorMessage;
					}
				}
				ToastUtil.makeToastAndShow(ShopActivity.this, error, Toast.LENGTH_LONG);
			}
		}
		
		public void onEvent(OnBackendErrorEvent event) {
			errorResponse = event;
		}
		
		@Override
		protected boolean isCancelable() {
			return false;
		}
	}
	
	private class BuyInventoryTask extends DialogAsynTask<Void, Void, User> {
		
		private Boosters boosters;
		private OnBackendErrorEvent errorResponse;
		private int quantity;
		
		public BuyInventoryTask(Boosters boosters, int quantity) {
			super(ShopActivity.this);
			this.boosters = boosters;
			this.quantity = quantity;
			
			EventBus.getDefault().register(this);
		}
		
		@Override
		protected User doInBackground(Void... params) {
			// A null booster skips the request; the null result leads to the error toast.
			return boosters != null ? BackendManager.buyBooster(boosters, quantity) : null;
		}
		
		@Override
		protected void doPostExecute(User updatedUser) {
			EventBus.getDefault().unregister(this);
			
			if (updatedUser != null) {
				int updatedScore = updatedUser.getCoins();

				// Only the coins are taken from the returned user.
				User user = CorePrefsUtil.getLoggedInUser();
				user.setCoins(updatedScore);
				// Persists the new coin balance before the local booster count is raised by the
				// bought quantity.
				CorePrefsUtil.setLoggedInUser(user);
				InventoryManager.increaseBoosterQuantity(boosters, quantity);
				setResult(RESULT_OK);
				adapter.notifyDataSetChanged();
				setActionBarText(ACTIONBAR_T2_INFO1, "" + updatedScore, R.drawable.coin_shop, TEXT_DRAWABLE_LEFT);
				// Closing the dialog runs its onCloseDialog, which clears chooseQuantityDialog and
				// selectedBooster.
				chooseQuantityDialog.closeDialog();
			} else {
				String error = getString(R.string.buy_item_error);
				if (errorResponse != null) {
					if (errorResponse.errorResponse != null) {
						error = errorResponse.errorResponse.getMessage();
					} else if (errorResponse.errorMessage != null) {
						error = errorResponse.errorMessage;
					}
				}
				ToastUtil.makeToastAndShow(ShopActivity.this, error, Toast.LENGTH_LONG);
			}
			
			task = null;
		}
		
		public void onEvent(OnBackendErrorEvent event) {
			errorResponse = event;
		}
		
		@Override
		protected boolean isCancelable() {
			return false;
		}
	}

}
