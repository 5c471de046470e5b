/*
 * Persists one user-set key/value override for a server object as a row of the couchuserdata
 * table, tagged with the object's id, database name and type. getContentValues turns the fields
 * into a row, save hands the object to the shared database manager, and the nested factory
 * rebuilds an instance from a cursor row.
 */
package com.jalvonex.tabletize.couchbase;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.database.TabletizeDatabaseObject;

import java.util.HashMap;

public class CouchBaseUserData extends TabletizeDatabaseObject {
	private static final long serialVersionUID = 2516772764215627291L;


	// constants *******************************
	public static final String TABLENAME = "couchuserdata";
	public static final String COLUMN_ID = "id";

	public static final String COLUMN_OBJECTID = "objectId";
	public static final String COLUMN_DBTYPE = "dbType";
	public static final String COLUMN_DBNAME = "dbName";
	public static final String COLUMN_KEY = "key";
	public static final String COLUMN_VALUE = "value";

	/**
	 * Lists all six table columns including id, while getContentValues writes only the other five.
	 */
	public static final String[] allColumns = { COLUMN_ID,COLUMN_OBJECTID, COLUMN_DBTYPE, COLUMN_DBNAME, COLUMN_KEY, COLUMN_VALUE};

	public static final String TABLE_CREATE = "create table "
			+ TABLENAME
			+ "(" 
			+ COLUMN_ID +  " INTEGER primary key autoincrement, "
			+ COLUMN_OBJECTID + " TEXT, "
			+ COLUMN_DBTYPE + " TEXT, "
			+ COLUMN_DBNAME + " TEXT, "
			+ COLUMN_KEY + " TEXT, "
			+ COLUMN_VALUE + " TEXT "
			+ "); ";

	//index creating
	public static final String INDEX_CREATE = "create index CouchData_idx ON "+TABLENAME+"("+ COLUMN_ID  + ");";
	public static final String INDEX_NAME = "CouchData_idx";


	//constants ***********************************

	@Override
	public String getColumnIdName() {
		return COLUMN_ID;
	}

	@Override
	public String getTableName() {
		return TABLENAME;
	}

	@Override
	public void setId(long id) {
		this.mId = id;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public ContentValues getContentValues() {
		// id is left out so the insert lets the autoincrement assign it; the other values are put
		// as they are, so null fields become NULL cells.
		ContentValues values = new ContentValues();
		values.put(COLUMN_OBJECTID, getObjectId());
		values.put(COLUMN_DBNAME, getDbname());
		values.put(COLUMN_DBTYPE, getDbtype());
		values.put(COLUMN_KEY, getKey());
		values.put(COLUMN_VALUE, getValue());
		return values;
	}

	@Override
	public void setFromJSONMap(HashMap<String, String> jsonMap) throws Exception {


	}

	/**	
	 * The db type*
	 */
	private String mdbtype;

	/**	
	 * The name*
	 */
	private String mdbname;

	/**	
	 * The key*
	 */
	private String mkey;

	/**	
	 * The value*
	 */
	private String mvalue;
	/**	
	 * The Object Id
	 */
	private String mObjectId;

	public String getDbtype() {
		return mdbtype;
	}


	public void setDbtype(String mdbtype) {
		this.mdbtype = mdbtype;
	}


	public String getDbname() {
		return mdbname;
	}


	public void setDbname(String mdbname) {
		this.mdbname = mdbname;
	}


	public String getKey() {
		return mkey;
	}


	public void setKey(String mkey) {
		this.mkey = mkey;
	}


	public String getValue() {
		return mvalue;
	}


	public void setValue(String mvalue) {
		this.mvalue = mvalue;
	}


	/**
	 * Always goes through insertDbObject and returns that call's result. A new row's id is kept, so
	 * later saves update that row.
	 */
	public long save() {
		long t = TabletizeDatabaseManager.getInstance().insertDbObject(this);
		// Only an object whose id is -1, as CompleteObject.setValueForKey sets for a new entry,
		// takes the returned value as its id; an object that already has an id keeps it whatever t
		// is.
		if (mId == -1)
			setId(t);
		return t;		
	}

	public String getObjectId() {
		return mObjectId;
	}


	public void setObjectId(String mObjectId) {
		this.mObjectId = mObjectId;
	}

	public static class CouchBaseUserDataFactory extends DatabaseObjectFactory {
		/**
		 * One shared factory, created eagerly and returned by getFactory; it holds no state.
		 */
		private static final CouchBaseUserDataFactory mInstance = new CouchBaseUserDataFactory();

		public static DatabaseObjectFactory getFactory(){
			return mInstance;
		}

		public CouchBaseUserData cursorToDatabaseObject(Cursor cursor) {
			CouchBaseUserData result = null;

			// Reads only the cursor's current row and never moves it, so the caller must position
			// it first; an empty cursor gives null.
			if (cursor.getCount() != 0) {
				result = new CouchBaseUserData();

				try {
					// Each column is read in its own try, so a failing read only leaves that one
					// field unset while the rest still load.
					result.setId(cursor.getLong(cursor.getColumnIndex(CouchBaseUserData.COLUMN_ID)));
				} catch (Exception e) { e.printStackTrace(); }
				
				try {
					result.setObjectId(cursor.getString(cursor.getColumnIndex(CouchBaseUserData.COLUMN_OBJECTID)));
				} catch (Exception e) { e.printStackTrace(); }

				try { 
					result.setDbname(cursor.getString(cursor.getColumnIndex(CouchBaseUserData.COLUMN_DBNAME))); 
				} catch (Exception e) { e.printStackTrace(); }

				try { 
					result.setDbtype(cursor.getString(cursor.getColumnIndex(CouchBaseUserData.COLUMN_DBTYPE))); 
				} catch (Exception e) { e.printStackTrace(); }

				
				try { 
					result.setValue(cursor.getString(cursor.getColumnIndex(CouchBaseUserData.COLUMN_VALUE))); 
				} catch (Exception e) { e.printStackTrace(); }


				try { 
					result.setKey(cursor.getString(cursor.getColumnIndex(CouchBaseUserData.COLUMN_KEY))); 
				} catch (Exception e) { e.printStackTrace(); }
			}

			return result;
		}
	}
}
