/*
 * Keeps process-wide static state for the signed-in user's purchases: the user inventory (boosters
 * and upgrades), the shop catalogue with its lookup maps, and the flags that track setup. Setup
 * runs in order: initialize(Context) creates the single instance, initializeShop runs a background
 * task that loads the inventory and then the shop from BackendManager, and on success the task
 * marks the manager initialized and starts the Play purchase check. That check reconciles owned
 * store products against the shop maps and confirms them with the backend. The maps are only
 * filled by setShop, so shop lookups depend on a shop having loaded.
 */
package com.garvolin.core.utils;

import android.app.Activity;
import android.content.Context;

import com.ralvono.common.iab.Inventory;
import com.ralvono.common.iab.Purchase;
import com.ralvono.common.iab.PurchasesManager;
import com.garvolin.core.backend.BackendManager;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.Booster;
import com.garvolin.core.model.Sale;
import com.garvolin.core.model.Shop;
import com.garvolin.core.model.Upgrade;
import com.garvolin.core.model.UserInventory;
import com.garvolin.core.model.enums.Boosters;
import com.garvolin.core.model.enums.Upgrades;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventoryManager {
    private static final boolean DEBUG_VERBOSE = true;
    /**
     * Evaluates to false whatever DEBUG_VERBOSE holds, because false AND anything is false.
     */
    private static final boolean VERBOSE = false & DEBUG_VERBOSE;

    private static InventoryManager instance;
    /**
     * Static fields hold the state for the whole process; the Context passed at construction is
     * the only per-instance state.
     */
    private static UserInventory userInventory;
    private static Shop shop;
    private static String lastShopLanguage;
    /**
     * Boosters are keyed by their enum id, while upgrades and sales are keyed by their store
     * product id so that Play purchase SKUs can be matched against them.
     */
    private static HashMap<Boosters, Booster> boostersMap;
    private static HashMap<String, Upgrade> upgradesMap;
    private static HashMap<String, Sale> salesMap;
    private final Context context;
    private static boolean initialized;
    private static boolean purchasesInitialized;

    public static boolean hasInitializedPurchases() {
        return purchasesInitialized;
    }

    public InventoryManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance; later calls keep the first Context.
     */
    public static void initialize(Context context) {
        if (instance == null)
            instance = new InventoryManager(context);
    }

    public static boolean hasUpgrade(String id) {
        return userInventory != null && userInventory.getUpgrades() != null && userInventory.getUpgrades().contains(id);
    }

    /**
     * For example, a user holding EXTEND_AUTHOR_LIMIT gets 9, and any other user, including one
     * with no loaded inventory, gets 2.
     */
    public static int getMaxUsersInStory() {
        return hasUpgrade(Upgrades.EXTEND_AUTHOR_LIMIT.name()) ? 9 : 2;
    }

    /**
     * Returns 0 when there is no inventory, no booster map, or no entry for this booster.
     */
    public static int getBoosterQuantity(Boosters booster) {
        Map<String, Integer> boosters = userInventory == null ? null : userInventory.getBoosters();
        return boosters != null && boosters.containsKey(booster.name()) ? boosters.get(booster.name()) : 0;
    }

    /**
     * Requires a loaded inventory. If the inventory has no booster map, a new one is created and
     * set back on it; for example, holding 2 and adding 3 stores 5.
     */
    public static void increaseBoosterQuantity(Boosters boosterType, int quantity) {
        Map<String, Integer> maped = userInventory.getBoosters();
        if (maped == null)
            maped = new HashMap<String, Integer>();
        if (maped.containsKey(boosterType.name())) {
            Integer qnt = maped.get(boosterType.name());
            maped.put(boosterType.name(), qnt + quantity);
        } else {
            maped.put(boosterType.name(), quantity);
        }
        userInventory.setBoosters(maped);
    }

    /**
     * Subtracts one with no lower bound, so holding 0 stores -1; a booster with no entry is stored
     * as 0 rather than -1.
     */
    public static void decreaseBoosterQuantity(Boosters boosterType) {
        Map<String, Integer> maped = userInventory.getBoosters();
        if (maped == null)
            maped = new HashMap<String, Integer>();
        if (maped.containsKey(boosterType.name())) {
            Integer qnt = maped.get(boosterType.name());
            maped.put(boosterType.name(), qnt - 1);
        } else {
            maped.put(boosterType.name(), 0);
        }
        userInventory.setBoosters(maped);
    }

    /**
     * Adds the id only when the inventory and its upgrade set already exist and the id is not yet
     * there, so a missing set is never created.
     */
    public static void addUpgrade(String upgradeId) {
        if (userInventory != null && userInventory.getUpgrades() != null && !userInventory.getUpgrades().contains(upgradeId)) {
            Set<String> upgrades = userInventory.getUpgrades();
            upgrades.add(upgradeId);
            userInventory.setUpgrades(upgrades);
        }
    }

    // User inventory
    public static UserInventory getUserInventory() {
        // Loads from the backend only while nothing is cached; a null result leaves the cache
        // empty, so the next call tries again.
        if (userInventory == null) {
            UserInventory loaded = BackendManager.loadUserInventory();
            if (loaded != null)
                setUserInventory(loaded);
        }

        return userInventory;
    }

    public static boolean hasLoadedUserInventory() {
        return userInventory != null;
    }

    private static void setUserInventory(UserInventory inventory) {
        userInventory = inventory;
    }

    public static void resetUserInventory() {
        userInventory = null;
    }

    // Shop
    public static Shop getShop() {
        boolean downloadNewShop = false;
        String currentLanguage = CoreUtils.getCurrentLanguage();

        // The shop is reloaded when none is cached or the UI language has changed since the last
        // load, since its content depends on the language.
        if (shop == null || lastShopLanguage == null || !lastShopLanguage.equals(currentLanguage))
            downloadNewShop = true;

        if (downloadNewShop) {
            // The language is recorded before the load, and a null result leaves the previous shop
            // and maps in place.
            lastShopLanguage = currentLanguage;

            Shop loaded = BackendManager.loadShop();
            if (loaded != null)
                setShop(loaded);
        }

        return shop;
    }

    /**
     * True only when a shop is cached for the language now in use.
     */
    public static boolean hasUpdatedShop() {
        String currentLanguage = CoreUtils.getCurrentLanguage();
        return shop != null && lastShopLanguage != null && lastShopLanguage.equals(currentLanguage);
    }

    /**
     * Rebuilds all three lookup maps from the new shop; if two entries share a key, the later one
     * in the list replaces the earlier.
     */
    private static void setShop(Shop s) {
        shop = s;

        List<Booster> boosts = shop.getBoosters();
        boostersMap = new HashMap<Boosters, Booster>();
        for (Booster booster : boosts) {
            boostersMap.put(booster.getId(), booster);
        }

        List<Upgrade> upgrds = shop.getUpgrades();
        upgradesMap = new HashMap<String, Upgrade>();
        for (Upgrade upg : upgrds) {
            upgradesMap.put(upg.getAppleProductId(), upg);
        }

        List<Sale> sls = shop.getSales();
        salesMap = new HashMap<String, Sale>();
        for (Sale sale : sls) {
            salesMap.put(sale.getAppleProductId(), sale);
        }
    }

    public static void resetShop() {
        shop = null;
    }

    /**
     * Returns -1 when no shop has been loaded or the booster is not in it.
     */
    public static int getBoosterCoins(Boosters boosterId) {
        return boostersMap != null && boostersMap.containsKey(boosterId) ? boostersMap.get(boosterId).getCoins() : -1;
    }

    /**
     * These lookups use the maps without a null check, so they need a loaded shop.
     */
    public static boolean isUpgrade(String appleProductId) {
        return upgradesMap.containsKey(appleProductId);
    }

    public static Upgrade getUpgradeByStoreId(String appleProductId) {
        return upgradesMap.get(appleProductId);
    }

    public static Sale getSaleByStoreId(String appleProductId) {
        return salesMap.get(appleProductId);
    }

    public static void setInitialized(boolean b) {
        initialized = b;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /*****************************************************
     * Initialization.
     *****************************************************/
    public static void initializeShop(Activity activity, int style) {
        // Does nothing once initialization has succeeded; initialize(Context) must have run before
        // this, because the instance is used here.
        if (!initialized)
            instance._initializeShop(activity, style);
    }

    private void _initializeShop(Activity activity, int style) {
        new ShopInitializationTask(activity, style).execute();
    }

    public static void initializePurchases() {
        if (instance != null)
            instance._initializePurchases();
    }

    private void _initializePurchases() {
        Set<String> skus = new HashSet<String>();
        List<Sale> sales = shop.getSales();
        // Uses integer division, so only the first half of the sales list goes into the SKU set;
        // for example, 5 sales give the first 2 product ids.
        for (int i = 0; i < sales.size() / 2; i++)
            skus.add(sales.get(i).getAppleProductId());

        String key = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
        // The listener receives the SKUs the user already owns, along with the Play inventory that
        // holds their purchase records.
        PurchasesManager.init(context, new PurchasesManager.InitializationListener() {
            @Override
            public void onOwnedProductsLoaded(List<String> skus, Inventory inventory) {
                for (String sku : skus) {
                    if (InventoryManager.upgradesMap.containsKey(sku)) {
                        Upgrade upgr = InventoryManager.upgradesMap.get(sku);
                        // An owned upgrade that the user does not yet have is added locally only
                        // when the backend confirms the purchase JSON and signature.
                        if (!InventoryManager.hasUpgrade(upgr.getId())) {
                            Purchase purchase = inventory.getPurchase(sku);
                            if (BackendManager.confirmPurchase(purchase.getOriginalJson(), purchase.getSignature()))
                                InventoryManager.addUpgrade(upgr.getId());
                        }
                    } else if (InventoryManager.salesMap.containsKey(sku)) {
                        // Owned sale products are sent to the backend for confirmation, and the
                        // result is not checked.
                        Purchase purchase = inventory.getPurchase(sku);
                        BackendManager.confirmPurchase(purchase.getOriginalJson(), purchase.getSignature());
                    }
                }
                // Set after every owned SKU has been processed, so hasInitializedPurchases() turns
                // true only after this reconciliation.
                InventoryManager.purchasesInitialized = true;
            }
        }, key, false, skus, false);

    }


    /**
     * Runs as a dialog-backed async task, so the backend loads happen off the UI thread and the
     * result is handled by doPostExecute.
     */
    private class ShopInitializationTask extends DialogAsynTask<Void, Void, Boolean> {

        OnBackendErrorEvent errorResponse;

        public ShopInitializationTask(Activity activity, int style) {
            super(activity, style);
            // Registers so that backend error events posted while the task runs reach onEvent;
            // doPostExecute unregisters it.
            EventBus.getDefault().register(this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The shop is only requested after the user inventory has loaded, and the task
            // succeeds only if both are non-null.
            if (InventoryManager.getUserInventory() != null) {
                if (InventoryManager.getShop() != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void doPostExecute(Boolean result) {
            EventBus.getDefault().unregister(this);

            // Checks for null before unboxing. On success, initializeShop calls become no-ops and
            // the purchase check starts, and that check needs the shop loaded here.
            if (result != null && result) {
                InventoryManager.setInitialized(true);
                InventoryManager.initializePurchases();
            }
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }

        /**
         * Called by EventBus on a posted backend error; it keeps only the most recent event.
         */
        public void onEvent(OnBackendErrorEvent errorMsg) {
            errorResponse = errorMsg;
        }
    }

    /**
     * Drops the instance, the cached data and the maps, but leaves lastShopLanguage and both
     * initialization flags as they were.
     */
    public static void clearForTest() {
        instance = null;
        userInventory = null;
        shop = null;
        boostersMap = null;
        upgradesMap = null;
        salesMap = null;
    }
}
