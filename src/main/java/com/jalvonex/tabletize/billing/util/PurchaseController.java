/*
 * Drives in-app billing through an IabHelper and a ControllerState field that both the public
 * methods and the asynchronous listeners read and write. The expected order is: construct
 * (CREATED), then initInAppBilling (INITIALIZED), then startSetupBilling (STARTED or
 * FAILED_START). Next comes queryBillingStore with the products (STANDBY once answered), then buy
 * (BUYING until the purchase listener returns to STANDBY). Each asynchronous result reaches the
 * callback interface with a PurchaseState. Products in the shared list are updated in place.
 * Activity results must be forwarded through setResultFromActivity, and close disposes the helper.
 */
package com.jalvonex.tabletize.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PurchaseController
{

	private String licenceKey;
	private Context context;

	private IabHelper mHelper;
	/**
	 * The same list object the caller passed to queryBillingStore, not a copy; the listeners write
	 * purchase flags, prices, titles and descriptions into it.
	 */
	private ArrayList<ProductsInApp> produtcsArray;

	private ICallBackActionPurchase callBackInterface;

	private ControllerState state;

	private static final int RC_REQUEST = 10046;

	private static final int USER_CANCELLED = -1005;
	
	public ControllerState getState() {
		return state;
	}

	public void setState(ControllerState state) {
		this.state = state;
	}

	public PurchaseController(String licenceKey, Context context)
	{
		state = ControllerState.CREATED;

		this.licenceKey = licenceKey;
		this.context = context;

	}

	/**
	 * Returns true only when it creates the helper and inventory listener. A call while a helper
	 * exists keeps it, resets state to INITIALIZED and returns false.
	 */
	public boolean initInAppBilling()
	{
		boolean isCreated;

		if (mHelper == null)
		{
			isCreated = true;
			state = ControllerState.PROGRESS;
			mHelper = new IabHelper(context, licenceKey);

			mHelper.enableDebugLogging(true);

			mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{

					// A failed query leaves the products untouched, reports ERROR_QUERY with them
					// and sets FAILED_START, so buy and a new query are refused afterwards.
					if (result.isFailure())
					{
						state = ControllerState.FAILED_START;
						if (callBackInterface != null)
						{
							callBackInterface.onQueryProductFinished(PurchaseState.ERROR_QUERY,
									produtcsArray);
						}
						return;
					} else
					{

						if (produtcsArray != null)
						{
							for (int i = 0; i < produtcsArray.size(); i++)
							{

								String inAppId = produtcsArray.get(i).getInAppId();

								if (inAppId != null)
								{
									Boolean purchased = inventory.hasPurchase(inAppId);

									produtcsArray.get(i).setIsPurchased(purchased);

									SkuDetails sku = inventory.getSkuDetails(inAppId);

									if (sku != null)
									{
										produtcsArray.get(i).setPrice(sku.getPrice());
										produtcsArray.get(i).setTitolo(sku.getTitle());
										produtcsArray.get(i).setDescrizione(sku.getDescription());
									}

									// An owned product ends with a null price even when SKU
									// details supplied one; the same holds for products without a
									// store id below.
									if (purchased)
									{
										produtcsArray.get(i).setPrice(null);
									}

								} else
								{
									produtcsArray.get(i).setIsPurchased(true); // è un gioco
																				// free /
																				// non ha
																				// idInApp
																				// da verificare
									produtcsArray.get(i).setPrice(null);
								}
							}

						}

						if (callBackInterface != null)
						{
							callBackInterface
									.onQueryProductFinished(PurchaseState.OK, produtcsArray);
						}
						state = ControllerState.STANDBY;
					}
				}
			};

			state = ControllerState.INITIALIZED;

		} else
		{
			state = ControllerState.INITIALIZED;
			isCreated = false;
		}

		return isCreated;
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

	public void startSetupBilling()
	{

		// Outside INITIALIZED the call does nothing and no callback fires.
		if (state == ControllerState.INITIALIZED)
		{
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{

				@Override
				public void onIabSetupFinished(IabResult result)
				{
					if (!result.isSuccess())
					{
						// Oh noes, there was a problem.
						state = ControllerState.FAILED_START;

						if (callBackInterface != null)
						{
							callBackInterface.onSetupFinished(PurchaseState.ERROR_SETUP,
									result.getMessage());
						}
					} else
					{
						state = ControllerState.STARTED;

						if (callBackInterface != null)
						{
							callBackInterface.onSetupFinished(PurchaseState.OK,
									result.getMessage());
						}
					}
				}
			});

		} 

	}

	/**
	 * A failure reports ERROR_USER_CANCELLED when the response equals USER_CANCELLED and
	 * ERROR_PURCHASE otherwise. On success the product whose store id equals the purchased SKU is
	 * marked purchased, its price is cleared, and it is passed with OK, or null with OK if none
	 * matches. Every path returns state to STANDBY.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure())
			{
				if (result.getResponse() != USER_CANCELLED)
				{
					callBackInterface.onPurchaseFinished(PurchaseState.ERROR_PURCHASE, null);
				} else
				{
					callBackInterface.onPurchaseFinished(PurchaseState.ERROR_USER_CANCELLED, null);
				}
				state = ControllerState.STANDBY;
				return;
			} else
			{

				if (!verifyDeveloperPayload(purchase))
				{
					// error
					callBackInterface.onPurchaseFinished(PurchaseState.ERROR_DEVPAYLOAD, null);
					state = ControllerState.STANDBY;
					return;
				} else
				{
					String sku = purchase.getSku();

					ProductsInApp finalProduct = null;
					for (int i = 0; i < produtcsArray.size(); i++)
					{

						String objectId = produtcsArray.get(i).getInAppId();

						if (sku.equals(objectId))
						{
							produtcsArray.get(i).setIsPurchased(true);
							produtcsArray.get(i).setPrice(null);
							
							finalProduct = produtcsArray.get(i);
							// Setting the index to the size stops the loop at the first matching
							// product.
							i = produtcsArray.size();
						}
					}

					callBackInterface.onPurchaseFinished(PurchaseState.OK, finalProduct);
					state = ControllerState.STANDBY;
					return;
				}
			}
		}
	};

	private boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();

		return true; // TODO: da aggiungere controllo payload
	}

	/**
	 * Starts a purchase only in STANDBY after products were queried, for the first product whose
	 * store id equals inAppId and is not yet purchased. It returns false for an unknown id, an
	 * owned product or a busy controller. inAppId must be non-null because equals is called on it.
	 */
	public boolean buy(String inAppId, Activity act)
	{
		if (state == ControllerState.STANDBY && produtcsArray != null)
		{
			for (int i = 0; i < produtcsArray.size(); i++)
			{

				if (inAppId.equals(produtcsArray.get(i).getInAppId()))
				{
					if (produtcsArray.get(i).isPurchased() == false)
					{
						state = ControllerState.BUYING;

						// launch the purchase UI flow.
						// We will be notified of completion via
						// mPurchaseFinishedListener
						String payload = "";

						mHelper.launchPurchaseFlow(act, inAppId, RC_REQUEST, mPurchaseFinishedListener,
								payload);

						return true;
					}

				}
			}
		}

		return false;
	}

	public boolean queryBillingStore(ArrayList<ProductsInApp> produtcs)
	{

		// The list is stored even when the state refuses the query, so a false return still
		// replaces the products used by buy. Products without a store id add a null entry to the
		// id list.
		this.produtcsArray = produtcs;

		boolean isSent = false;

		if (state == ControllerState.STARTED || state == ControllerState.STANDBY)
		{
			List<String> products = new ArrayList<String>();

			for (int i = 0; i < produtcsArray.size(); i++)
			{
				products.add(produtcsArray.get(i).getInAppId());
			}

			// true also queries the sku details of the products
			mHelper.queryInventoryAsync(true, products, mGotInventoryListener);

			isSent = true;
		}

		return isSent;
	}

	public ICallBackActionPurchase getCallBackInterface()
	{
		return callBackInterface;
	}

	public void setCallBackInterface(ICallBackActionPurchase callBackInterface)
	{
		this.callBackInterface = callBackInterface;
	}

	public boolean setResultFromActivity(int requestCode, int resultCode, Intent data)
	{
		boolean isResulted = false;

		// The helper must exist, so call this only between initInAppBilling and close.
		if (mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			isResulted = true;
		}

		return isResulted;
	}

	public void close()
	{
		if (mHelper != null)
			mHelper.dispose();
		// Clearing the helper lets initInAppBilling build a new one later; the state is left
		// unchanged.
		mHelper = null;
	}

	public static enum ControllerState
	{
		FAILED_INIT, FAILED_START, CREATED, INITIALIZED, STARTED, PROGRESS, STANDBY, BUYING

	}

}
