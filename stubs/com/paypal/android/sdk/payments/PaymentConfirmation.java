// Stand-in for the PayPal SDK's PaymentConfirmation: not the real library. The stand-in
// PaymentActivity never confirms a payment, so none is ever made.
package com.paypal.android.sdk.payments;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class PaymentConfirmation implements Parcelable {
	public abstract JSONObject toJSONObject();

	public abstract PayPalPayment getPayment();
}
