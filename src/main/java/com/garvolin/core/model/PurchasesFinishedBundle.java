/*
 * Pairs an in-app billing result with the purchase it concerns; the one-argument constructor
 * leaves purchase null, and both fields are public and set directly.
 */
package com.garvolin.core.model;

import com.ralvono.common.iab.IabResult;
import com.ralvono.common.iab.Purchase;

public class PurchasesFinishedBundle {

    public IabResult result;
    public Purchase purchase;

    public PurchasesFinishedBundle(IabResult result) {
        this.result = result;
    }

    public PurchasesFinishedBundle(IabResult result, Purchase purchase) {
        this.result = result;
        this.purchase = purchase;
    }
}
