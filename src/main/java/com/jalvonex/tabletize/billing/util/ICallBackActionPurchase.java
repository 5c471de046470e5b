/*
 * Callbacks through which PurchaseController reports billing setup, product query and purchase
 * outcomes, each with a PurchaseState.
 */
package com.jalvonex.tabletize.billing.util;

import java.util.List;

public interface ICallBackActionPurchase
{
	public void onSetupFinished(PurchaseState execProductState, String message);

	public void onQueryProductFinished(PurchaseState execProductState, List<ProductsInApp> list);

	public void onPurchaseFinished(PurchaseState execProductState, ProductsInApp productsInApp);
}
