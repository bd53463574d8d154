// Stand-in for the Google Play billing manager: an unpaid store with no owned products, where only a purchase a test allows goes through.
package com.ralvono.common.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasesManager {

    private static final int REQUEST_PURCHASE = 10001;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_UNAVAILABLE = 4;

    private static PurchasesManager instance;
    private static String[] allowedPurchase;

    private String[] purchaseInFlight;

    public interface InitializationListener {
        void onOwnedProductsLoaded(List<String> skus, Inventory inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(IabResult result, String originalJson, String signature);
    }

    public interface PurchaseConsumptionListener {
        void onIabPurchaseConsumed(List<Purchase> purchases, List<IabResult> results);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    /**
     * Lets the next purchase go through with the given store data, to which the store adds the app's payload.
     */
    public static void allowNextPurchase(String originalJson, String signature) {
        allowedPurchase = new String[]{originalJson, signature};
    }

    public static void init(Context context, InitializationListener listener, String key, boolean debug, Set<String> skus, boolean consumeOwned) {
        instance = new PurchasesManager();
        listener.onOwnedProductsLoaded(new ArrayList<String>(), new Inventory());
    }

    public static PurchasesManager getInstance() {
        return instance;
    }

    public Map<String, String> findProductPrices(Activity activity, ArrayList<String> productIds) {
        Map<String, String> prices = new HashMap<>();
        for (String productId : productIds) {
            prices.put(productId, (Math.abs(productId.hashCode() % 9) + 1) + ".99 EUR");
        }
        return prices;
    }

    /**
     * Without an allowed purchase the listener hears at once that the item is unavailable; with one, the store
     * "activity" is started for result and handleActivityResult reports the purchase.
     */
    public void onBuyItemClicked(Activity activity, String productId, String payload, PurchaseListener listener) {
        if (allowedPurchase == null) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ITEM_UNAVAILABLE, "Item unavailable"), null, null);
            return;
        }
        try {
            purchaseInFlight = new String[]{new JSONObject(allowedPurchase[0]).put("developerPayload", payload).toString(),
                    allowedPurchase[1]};
        } catch (JSONException e) {
            purchaseInFlight = allowedPurchase;
        }
        allowedPurchase = null;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("productId", productId), REQUEST_PURCHASE);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, PurchaseListener listener) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        String[] purchase = purchaseInFlight;
        purchaseInFlight = null;
        if (purchase == null || resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase canceled"), null, null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), purchase[0], purchase[1]);
        }
        return true;
    }

    public void waitToCounsume() {
    }

    public void consumeAsync(Purchase purchase, boolean notify, PurchaseConsumptionListener listener) throws IabAsyncInProgressException {
        listener.onIabPurchaseConsumed(Collections.singletonList(purchase),
                Collections.singletonList(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume")));
    }
}
