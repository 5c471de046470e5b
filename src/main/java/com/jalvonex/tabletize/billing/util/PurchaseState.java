/*
 * Outcome passed with each ICallBackActionPurchase callback: OK or the failing step.
 */
package com.jalvonex.tabletize.billing.util;

public enum PurchaseState
{
	OK, ERROR_PURCHASE, ERROR_SETUP, ERROR_USER_CANCELLED, ERROR_DEVPAYLOAD, ERROR_QUERY
}
