package com.ralvono.common.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns in the store, by sku.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase of the same sku replaces the first; getPurchase returns null for a sku
        // never added.
        purchases.put(purchase.getSku(), purchase);
    }
}
