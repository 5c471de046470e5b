package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;

/**
 * This class is in charge of storing information about
 * downloads currently on queue, may or may
 * not belong to a given application
 *
 */
public class TabletizeDownloadItem extends TabletizeDatabaseObject {

	/**
	 * Rows reference applications with ON DELETE CASCADE. While SQLite enforces foreign keys,
	 * deleting an application also removes its download items.
	 */
	public static final String TABLENAME = "downloaditems";
	public static final String COLUMN_ID = TABLENAME + "_id";
	public static final String COLUMN_URL = "download_url";
	public static final String COLUMN_PATH = "download_path";
	public static final String COLUMN_PAGE_ID = "page_id";
	public static final String DEFAULT_SORT_ORDER = COLUMN_ID + " " + "ASC"; 


	/**
	 * The factory compares the cursor's column count with this array's length, so queries must
	 * project exactly these five columns.
	 */
	public static final String[] allColumns = {
		COLUMN_ID, //0
		COLUMN_URL, //1
		COLUMN_PATH, //2
		"application_id", //3
		COLUMN_PAGE_ID
	};

	/**
	 * TABLE CREATE STRING
	 */
	public static final String TABLE_CREATE =
		"create table " + TABLENAME + "("+ 
		COLUMN_ID + " INTEGER primary key autoincrement, " +
		COLUMN_URL + " TEXT, " + 
		COLUMN_PATH + " TEXT, " +
		COLUMN_PAGE_ID+" TEXT, "+
		"application_id INTEGER, " +
		"FOREIGN KEY(application_id) "+
		"REFERENCES applications(application_id) ON DELETE CASCADE ); ";

	//index used for speeding up read only operations
	public static final String INDEX_NAME = "DownloadItem_idx";
	public static final String INDEX_CREATE = "create index " + INDEX_NAME + " ON " + TABLENAME + "(" + COLUMN_ID + ");";
	
	//instance variables
	private long mAppId;
	private String mUrl;
	private String mPath;
	private String mPageId;

	/**
	 * Application object this download item belongs to
	 */
	private Application mApplication;
	/**
	 * Serial version id
	 */
	private static final long serialVersionUID = 7711997152441682566L;

	public String getPageId() {
		return mPageId;
	}

	public void setPageId(String pageId) {
		this.mPageId = pageId;
	}
	
	
	
	public Application getApplication() {
		return mApplication;
	}
	public void setApplication(Application mApplication) {
		this.mApplication = mApplication;
	}

	@Override
	public String getTableName() {
		return TABLENAME;
	}
	public long getAppId() {
		return mAppId;
	}
	public void setAppId(long appId) {
		this.mAppId = appId;
	}
	public TabletizeDownloadItem() {
		//do nothing
	}
	/**
	 * Creates a download item for a resource of the given page
	 * @param url remote url of the resource
	 * @param path local path of the resource
	 * @param application owning application
	 * @param page page the resource belongs to
	 */
	public TabletizeDownloadItem(String url,String path, Application application,Page page) {
		// application and page must be non-null. The app id is copied here, so it is -1 for an
		// unsaved application; addApplication sets it again before storing.
		mAppId = application.getId();
		mPath = path;
		mUrl = url;
		mApplication = application;
		mPageId=page.getPageId();
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getPath() {
		return mPath == null ? null : mPath;
	}
	public void setPath(String path) {
		this.mPath = path;
	}
	@Override
	public ContentValues getContentValues() {
		// The id column is left out, so insert lets SQLite assign it and update never changes it.
		ContentValues result = new ContentValues();
		result.put(COLUMN_URL, getUrl());
		result.put(COLUMN_PATH, getPath());
		result.put(COLUMN_PAGE_ID, getPageId());
		result.put("application_id", getAppId()); 
		return result;
	}
	
	
	@Override
	public String getColumnIdName() {
		return COLUMN_ID;
	}
	@Override
	public void setId(long id) {
		mId = id;
	}
	@Override
	public long getId() {
		return mId;
	}
	@Override
	public void setFromJSONMap(HashMap<String, String> data) throws Exception {
		// do nothing here, this is not meant to be set from JSON
	}
						
	////////////////////////FACTORY INNER CLASS////////////////////////////////

	/**
	 * Implements a factory for download item objects. This
	 * allows for a central management of download item objects. Note that 
	 * all factories should be singletons as well.
	 * 
	 */
	public static class TabletizeDownloadItemFactory extends DatabaseObjectFactory {

		/**
		 * Factory single reference
		 */
		private static final TabletizeDownloadItemFactory mInstance =
			new TabletizeDownloadItemFactory();
		public static DatabaseObjectFactory getFactory() {
			return mInstance;
		}
		@Override
		public TabletizeDownloadItem cursorToDatabaseObject(Cursor cursor) {
			//temporary instance
			TabletizeDownloadItem result = null;
			
			//make sure we have the proper amount of data
			if (cursor.getColumnCount() == allColumns.length && cursor.getCount() != 0) {
				//create the instance of the object
				result = new TabletizeDownloadItem();
				// Each field is read in its own try, so one failed read leaves just that field at
				// its default.
				try {
					long insertedId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
					result.setId(insertedId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					long insertedAppId = cursor.getLong(cursor.getColumnIndex("application_id"));
					result.setAppId(insertedAppId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String insertedPath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
					result.setPath(insertedPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String insertedurl= cursor.getString(cursor.getColumnIndex(COLUMN_URL));
					result.setUrl(insertedurl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String insertedPageId = cursor.getString(cursor.getColumnIndex(COLUMN_PAGE_ID));
					result.setPageId(insertedPageId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}	
			return result;
		}
	}
}
