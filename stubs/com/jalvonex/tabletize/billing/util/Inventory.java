// Stand-in for Google Play's in-app billing inventory: not the real library. It holds what the
// stand-in IabHelper found owned.
package com.jalvonex.tabletize.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** The stand-in store has no catalogue, so there are no sku details. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
