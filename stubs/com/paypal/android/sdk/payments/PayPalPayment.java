// Stand-in for the PayPal SDK's PayPalPayment: not the real library. No payment is ever made.
package com.paypal.android.sdk.payments;

import org.json.JSONObject;

public abstract class PayPalPayment {
	public abstract JSONObject toJSONObject();
}
