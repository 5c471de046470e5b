// Stand-in for Google Play's in-app billing sku details: not the real library. The stand-in store
// has no catalogue, so none is ever made.
package com.jalvonex.tabletize.billing.util;

public abstract class SkuDetails {
	public abstract String getPrice();

	public abstract String getTitle();

	public abstract String getDescription();
}
