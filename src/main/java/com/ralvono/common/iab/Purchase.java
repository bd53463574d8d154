/*
 * Wraps one store purchase. It keeps the raw JSON and its signature exactly as received and parses
 * the main fields out of that JSON once, in the constructor. All fields are final, so a purchase
 * never changes after it is built.
 */
package com.ralvono.common.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase, read from the purchase JSON the store signs.
 */
public class Purchase {

    private final String itemType; // "inapp" or "subs"
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Only malformed JSON throws. Each missing field falls back to its opt default: an empty
        // string or 0.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken". The value is empty when neither
        // is present.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Leaves out the token, the raw JSON and the signature.
        return "Purchase{itemType=" + itemType + ", orderId=" + orderId + ", packageName=" + packageName
                + ", sku=" + sku + ", purchaseTime=" + purchaseTime + ", purchaseState=" + purchaseState
                + ", developerPayload=" + developerPayload + "}";
    }
}
