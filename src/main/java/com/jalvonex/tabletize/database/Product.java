/*
 * Represents one row of the products table: its raw JSON text, a string map parsed from that text,
 * a wish-list flag and the row id of the owning application. The nested factory builds a Product
 * from a cursor row. It reads each column in its own try block, so one missing or unreadable
 * column leaves only that field at its default. setFromJSONMap fills id, text and flag from a
 * string map. getContentValues gives the columns that are written back.
 */
package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.JSONUtils;

import java.util.HashMap;

public class Product extends TabletizeDatabaseObject
{

	private static final long	serialVersionUID	= -3850798441414163952L;

	/**
	 * Raw JSON text exactly as stored in the data column; only the factory derives mData from it,
	 * and setStringData does not refresh mData.
	 */
	private String			mStringData;

	private HashMap<String, String>		mData;

	private boolean				mIsInWishList;

	/**
	 * mAppId is the persisted foreign key; mApplication is held only in memory, set neither by the
	 * factory nor written by getContentValues.
	 */
	private long				mAppId;
	private Application			mApplication;

	public static final String	TABLENAME			= "products";
	public static final String	COLUMN_ID			= "product_id";
	public static final String	COLUMN_DATA			= "data";
	public static final String	COLUMN_ISINWISHLIST	= "isInWishList";

	/**
	 * Deleting an application cascades to its products only while SQLite foreign keys are on,
	 * which the helper's onOpen enables for writable connections.
	 */
	public static final String	TABLE_CREATE		= "create table " + TABLENAME + "(" + COLUMN_ID + " INTEGER primary key autoincrement, " + COLUMN_DATA + " TEXT, " + COLUMN_ISINWISHLIST + " INTEGER not NULL default 0, " + "application_id" + " INTEGER not NULL, " + "FOREIGN KEY(" + "application_id" + ") REFERENCES " + "applications" + "(" + "application_id" + ") ON DELETE CASCADE" + " ); ";
	public static final String	INDEX_NAME			= "Product" + "_idx";
	public static final String	INDEX_CREATE		= "create index " + INDEX_NAME + " ON " + TABLENAME + "(" + COLUMN_ID + ");";

	/**
	 * The literal "application_id" here must match the one in TABLE_CREATE and getContentValues,
	 * or reads and writes miss the column.
	 */
	public static final String	allColumns[]		= {
			COLUMN_ID,
			COLUMN_DATA,
			COLUMN_ISINWISHLIST,
			"application_id"
													};

	public static class ProductFactory extends DatabaseObjectFactory{

		private static final ProductFactory mInstance = new ProductFactory();
		public static DatabaseObjectFactory getFactory ()
		{
			return mInstance;
		}

		@Override
		public Product cursorToDatabaseObject (Cursor cursor)
		{
			final Product obj;
			// getCount looks at the whole result set, not the current row: null comes back only
			// for an empty result, otherwise whichever row the cursor sits on is read, so the
			// caller positions it first.
			if (cursor.getCount() == 0) // we dont have a row
			{
				obj = null;
			}
			else
			{
				obj = new Product();
				try
				{
					// A missing column gives index -1, the getter then throws, and the catch
					// leaves mAppId at 0.
					obj.setAppId(cursor.getLong(cursor.getColumnIndex("application_id")));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					// Any nonzero stored value reads as true, e.g. 2 gives true and 0 gives false.
					obj.setIsInWishList(cursor.getShort(cursor.getColumnIndex(Product.COLUMN_ISINWISHLIST)) != 0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					obj.setId(cursor.getLong(cursor.getColumnIndex(Product.COLUMN_ID)));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					obj.setStringData(cursor.getString(cursor.getColumnIndex(Product.COLUMN_DATA)));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					obj.setData(JSONUtils.jsonObjectStringToMap(obj.getStringData()));
					if (obj.getStringData() != null)
						obj.setData(JSONUtils.jsonObjectStringToMap(obj.getStringData()));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return obj;
		}
		
	}

	//*******************************************
	//				GETTERS	&	SETTERS
	//*******************************************
	
	@Override
	public String getTableName ()
	{
		return TABLENAME;
	}

	@Override
	public String getColumnIdName ()
	{
		return COLUMN_ID;
	}

	public Application getApplication ()
	{
		return mApplication;
	}

	public void setApplication (Application mApp)
	{
		this.mApplication = mApp;
	}

	@Override
	public long getId ()
	{
		return mId;
	}

	@Override
	public void setId (long mId)
	{
		this.mId = mId;
	}

	public long getAppId ()
	{
		return mAppId;
	}

	public void setAppId (long mAppId)
	{
		this.mAppId = mAppId;
	}

	public boolean isInWishList ()
	{
		return mIsInWishList;
	}
	
	/**
	 * Used by setFromJSONMap for the parsed flag text: "0" gives false, any other integer such as
	 * "1" gives true.
	 */
	private void setIsInWishList (int isInWishList)
	{
		this.mIsInWishList = isInWishList != 0;
	}
	
	public void setIsInWishList (boolean isInWishList)
	{
		this.mIsInWishList = isInWishList;
	}

	public HashMap<String, String> getData ()
	{
		return mData;
	}

	public void setData (HashMap<String, String> data)
	{
		this.mData = data;
	}

	public String getStringData ()
	{
		return mStringData;
	}

	public void setStringData (String stringData)
	{
		this.mStringData = stringData;
	}

	/**
	 * Absent keys leave their fields unchanged. A present but non-numeric id or flag throws
	 * NumberFormatException out of this method. mData is not rebuilt from new text.
	 */
	@Override
	public void setFromJSONMap (HashMap<String, String> jobj)
	{
		String tmp;

		tmp = jobj.get(Costanti.KEY_PROD_ID);
		if (tmp != null)
			setId(Long.parseLong(tmp));

		tmp = jobj.get(Costanti.KEY_PROD_DATA);
		if (tmp != null)
			setStringData(tmp);
		
		tmp = jobj.get(Costanti.KEY_PROD_ISINWISH);
		if (tmp != null)
			setIsInWishList(Integer.parseInt( tmp));

	}
	
	private static class Costanti extends BaseConstants
	{
		private static final String	KEY_PROD_ID		= "productId";
		private static final String	KEY_PROD_DATA	= "productData";
		private static final String KEY_PROD_ISINWISH = "isInWishList";
	}

	@Override
	public ContentValues getContentValues ()
	{
		// product_id is left out, so an insert lets SQLite's autoincrement assign it and an update
		// must select the row by id elsewhere.
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATA, getStringData());
		values.put(COLUMN_ISINWISHLIST, isInWishList());
		values.put("application_id", getAppId());
		return values;
	}
	
	

}
