/*
 * Tests in-app purchasing as the purchase annotation drives it, plus the path of a PayPal payment
 * result. Setup launches the reader, builds a PurchaseController from the LicenseKey string and
 * the reader, gives it a callback that ignores every result, initialises billing and only then
 * starts its setup. The ownership test turns IabHelper's test ownership on for one SKU and always
 * turns it back off.
 */
package com.jalvonex.tabletize.billing.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Purchases: in-app billing through PurchaseController as the purchase annotation drives it; PayPal. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

	private TabletizeActivity reader;
	private PurchaseController purchase;

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		reader = Launcher.launch();
		purchase = new PurchaseController(reader.getString(R.string.LicenseKey), reader);
		// Its methods do nothing: the tests read the products' state directly instead.
		purchase.setCallBackInterface(new ICallBackActionPurchase() {
			public void onSetupFinished(PurchaseState state, String message) {
			}

			public void onQueryProductFinished(PurchaseState state, List<ProductsInApp> list) {
			}

			public void onPurchaseFinished(PurchaseState state, ProductsInApp product) {
			}
		});
		// initInAppBilling has to report success before startSetupBilling is called.
		assertTrue(purchase.initInAppBilling());
		purchase.startSetupBilling();
		Launcher.run(50);
	}

	/**
	 * A null sku leaves out "iAPProductId", giving a product with no store id.
	 */
	private static ProductsInApp product(String sku) {
		HashMap<String, String> data = new HashMap<String, String>();
		if (sku != null) {
			data.put("iAPProductId", sku);
		}
		return new ProductsInApp(data);
	}

	@Test
	public void onlyWhatTheStoreReportsOwnedOrHasNoProductIdCountsAsPurchased() throws Exception {
		ProductsInApp owned = product("tbz.issue1");
		ProductsInApp notOwned = product("tbz.issue2");
		ProductsInApp free = product(null);
		owned.setPrice("0.99");
		// Ownership is a static test switch, so finally turns it off again whatever happens.
		IabHelper.setOwnedForTest("tbz.issue1", true);
		try {
			purchase.queryBillingStore(new ArrayList<ProductsInApp>(Arrays.asList(owned, notOwned, free)));
			Launcher.run(50);
		} finally {
			IabHelper.setOwnedForTest("tbz.issue1", false);
		}
		// The owned product counts as purchased and loses its price, 0.99 becoming null; the
		// unowned one stays unpurchased, and the one with no id counts as purchased.
		assertTrue(owned.isPurchased());
		assertNull(owned.getPrice());
		assertFalse(notOwned.isPurchased());
		assertTrue(free.isPurchased());
		// Buying an SKU the store already reports owned returns false.
		assertFalse(purchase.buy("tbz.issue1", reader));
	}

	@Test
	public void aPayPalPaymentAnsweredUnpaidLeavesTheReaderWithoutConfirmation() throws Exception {
		Intent pay = new Intent(reader, PaymentActivity.class);
		// Request code 1; the activity started for it is built from that intent, and the result it
		// holds without any user action is handed back to the reader.
		reader.startActivityForResult(pay, 1);
		Activity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		shadowOf(reader).receiveResult(pay, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		String cancelled = reader.getString(R.string.payment_canceled_);
		// An unpaid answer is only logged as payment_canceled_ under the tag TabletizeActivity,
		// and no toast is shown.
		assertTrue(ShadowLog.getLogsForTag("TabletizeActivity").stream().anyMatch(log -> cancelled.equals(log.msg)));
		assertNull(ShadowToast.getLatestToast());
	}
}
