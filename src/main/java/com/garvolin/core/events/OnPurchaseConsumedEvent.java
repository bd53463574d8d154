/*
 * Reports consumed in-app purchases together with their IabResult values; both lists are stored as
 * the caller passed them, and neither constructor nor fields check them for null.
 */
package com.garvolin.core.events;

import com.ralvono.common.iab.IabResult;
import com.ralvono.common.iab.Purchase;

import java.util.List;

public class OnPurchaseConsumedEvent {

	public List<Purchase> purchase;
	public List<IabResult> iabResult;

	public OnPurchaseConsumedEvent(List<Purchase> purchase, List<IabResult> iabResult) {
		this.purchase = purchase;
		this.iabResult = iabResult;
	}
}
