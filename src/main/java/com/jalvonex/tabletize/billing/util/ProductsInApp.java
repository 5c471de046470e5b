/*
 * Holds one in-app product as a map of string values plus separate fields for the purchase flag,
 * price and card id. Title, description, images, game id, asset flag and store id are read and
 * written through the map under the keys in Costanti, so a key never set reads as null. The map is
 * either a copy of a given map or built from a server record. PurchaseController later fills
 * purchase state, price, title and description from the store.
 */
package com.jalvonex.tabletize.billing.util;

import com.jalvonex.tabletize.couchbase.CouchBaseServerData;

import java.util.HashMap;

public class ProductsInApp
{
	private HashMap<String, String> jObject;

	private String cardId;

	private boolean isPurchased;
	private String price;
	public String getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public ProductsInApp(HashMap<String, String> data)
	{
		// HashMap.clone makes a shallow copy, so later puts or removes on the caller's map do not
		// reach this product; data must not be null.
		jObject = (HashMap<String, String>) data.clone();
	}

	public ProductsInApp(CouchBaseServerData serverData)
	{
		jObject = new HashMap<String, String>();

		// Only keys present in the server record are copied, under this class's own key names.
		// Values are cast to String, so a non-string value throws ClassCastException. Game id,
		// lock images and asset flag are never set here and read as null.
		if (serverData.getDataMap().containsKey("productID"))
		{
			jObject.put(Costanti.KEY_PRODUCT_IAPP,
					(String) serverData.getDataMap().get("productID"));
		}

		if (serverData.getDataMap().containsKey("iconUrl"))
		{
			jObject.put(Costanti.KEY_PRODUCT_IMGCARD,
					(String) serverData.getDataMap().get("iconUrl"));
		}

		if (serverData.getDataMap().containsKey("title"))
		{
			this.setTitolo((String) serverData.getDataMap().get("title"));
		}

		if (serverData.getDataMap().containsKey("description"))
		{
			this.setDescrizione((String) serverData.getDataMap().get("description"));
		}

	}

	public String getTitolo()
	{
		return getGeneric(Costanti.KEY_PRODUCT_TITOLO);
	}

	public String getDescrizione()
	{
		return getGeneric(Costanti.KEY_PRODUCT_DESC);
	}

	public void setTitolo(String title)
	{
		setGeneric(Costanti.KEY_PRODUCT_TITOLO, title);
	}

	public void setDescrizione(String title)
	{
		setGeneric(Costanti.KEY_PRODUCT_DESC, title);
	}

	private void setGeneric(String label, String title)
	{
		jObject.put(label, title);
	}

	public String getImageCard()
	{
		return getGeneric(Costanti.KEY_PRODUCT_IMGCARD);
	}

	public String getGameId()
	{
		return getGeneric(Costanti.KEY_PRODUCT_GAMEID);
	}

	public String getImageLock()
	{
		return getGeneric(Costanti.KEY_PRODUCT_IMGLOCK);
	}

	public String getImageUnLock()
	{
		return getGeneric(Costanti.KEY_PRODUCT_IMGUNLOCK);
	}

	public String getIsAsset()
	{
		return getGeneric(Costanti.KEY_PRODUCT_ISAASSET);
	}

	public String getInAppId()
	{
		return getGeneric(Costanti.KEY_PRODUCT_IAPP);
	}

	private String getGeneric(String label)
	{
		try
		{
			return jObject.get(label);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public boolean isPurchased()
	{
		return isPurchased;
	}

	public void setIsPurchased(boolean isBought)
	{
		isPurchased = isBought;
	}

	private static class Costanti
	{
		private static final String KEY_PRODUCT_TITOLO = "titolo";
		private static final String KEY_PRODUCT_DESC = "descrizione";
		private static final String KEY_PRODUCT_IMGCARD = "imageCard";
		private static final String KEY_PRODUCT_IAPP = "iAPProductId";
		private static final String KEY_PRODUCT_ISAASSET = "isAssetLocal";
		private static final String KEY_PRODUCT_IMGLOCK = "imgLock";
		private static final String KEY_PRODUCT_IMGUNLOCK = "imgUnLock";
		private static final String KEY_PRODUCT_GAMEID = "gameId";
	}

	public String getCardId()
	{
		return cardId;
	}

	public void setCardId(String cardId)
	{
		this.cardId = cardId;
	}
}
