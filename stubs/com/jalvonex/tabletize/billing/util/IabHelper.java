// Stand-in for Google Play's in-app billing helper (IabHelper): not the real library, and no store
// is reached. It answers unpaid: nothing is owned and every purchase flow ends cancelled. Only a
// test's own call to setOwnedForTest can make an item owned.
package com.jalvonex.tabletize.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Set<String> sOwnedForTest = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The key is the app's licence key (R.string.LicenseKey); the stand-in verifies nothing with it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: marks sku as owned (or not) for every helper. */
	public static void setOwnedForTest(String sku, boolean owned) {
		synchronized (sOwnedForTest) {
			if (owned)
				sOwnedForTest.add(sku);
			else
				sOwnedForTest.remove(sku);
		}
	}

	/** The stand-in has nothing to log. */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** Owned items are those a test set; the stand-in has no store catalogue, so no sku details. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		synchronized (sOwnedForTest) {
			for (String sku : moreSkus) {
				if (sOwnedForTest.contains(sku))
					inventory.addPurchase(new Purchase(sku, ""));
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** No store screen is shown: the flow ends unpaid, as if the user cancelled. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
			}
		});
	}

	/** No store activity is ever started, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
