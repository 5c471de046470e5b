/*
 * Models one column of a document's layout: its stored flags and numbers, its locked sides and the
 * pages it holds. It maps to and from a row of the columns table, whose rows are deleted by
 * cascade with their document. getContentValues writes the row, setFromJSONMap fills fields from
 * string data keyed by the Constants names, and ColumnFactory rebuilds an instance from a cursor.
 * Pages are kept in memory as a list whose members point back to this column, and the row stores
 * their text form.
 */
package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvonex.tabletize.utils.BaseConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Column extends TabletizeDatabaseObject {
	private static final long serialVersionUID = 2334337740178053206L;

	// constants *******************************
	public static final String TABLENAME = "columns";

	public static final String COLUMN_ID = "columnId";
	public static final String COLUMN_ISDOWNLOADED = "isDownloaded";
	public static final String COLUMN_ISVERTICALPAGINGENABLED = "isVerticalPagingEnabled";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_STARTPAGE = "startPage";
	public static final String COLUMN_PAGES = "pages";
	public static final String COLUMN_LOCKED = "locked";
	public static final String COLUMN_ISSCROLLINGDISABLED = "isScrollingDisabled";
	/**
	 * Ten names, one for each of TABLE_CREATE's ten columns though in a different order;
	 * ColumnFactory rejects any cursor whose column count differs from this length.
	 */
	public static final String[] allColumns = {
		COLUMN_ID,
		COLUMN_ISDOWNLOADED,
		COLUMN_ISVERTICALPAGINGENABLED,
		COLUMN_NUMBER,
		COLUMN_STARTPAGE,
		COLUMN_PAGES,
		COLUMN_LOCKED,
		"document_id",
		"appId",
		COLUMN_ISSCROLLINGDISABLED
	};

	public static final String TABLE_CREATE = "create table "
			+ TABLENAME
			+ "(" 
			+ COLUMN_ID +  " INTEGER primary key autoincrement, "
			+ COLUMN_ISDOWNLOADED + " INTEGER not NULL default 0, "
			+ COLUMN_ISVERTICALPAGINGENABLED + " INTEGER not NULL default 0, "
			+ COLUMN_NUMBER + " INTEGER not NULL default 0, "
			+ COLUMN_STARTPAGE + " INTEGER not NULL default 0, "
			+ COLUMN_ISSCROLLINGDISABLED + " INTEGER not NULL default 0, "
			+ COLUMN_PAGES + " TEXT, "
			+ COLUMN_LOCKED + " TEXT, "
			+ "appId" + " TEXT, "
			+ "document_id" + " INTEGER not NULL, "
			+ "FOREIGN KEY(document_id) REFERENCES documents(document_id) ON DELETE CASCADE "
			+ "); ";

	//index creating
	public static final String	 INDEX_CREATE = "create index Column_idx ON "+TABLENAME+"("+ COLUMN_ID  + ");";
	public static final String INDEX_NAME = "Column_idx";
	public static final String DEFAULT_SORT_ORDER = COLUMN_ID + " ASC";
	public static class Constants extends BaseConstants {
		public static final String KEY_COL_ISVERTICALPAGENABLED = "isVerticalPagingEnabled";
		public static final String KEY_COL_NUMBER = "number";
		public static final String KEY_COL_STARTPAGE = "startPage";
		public static final String KEY_COL_PAGES = "pages";
		public static final String KEY_COL_ISSCROLLINGDISABLED = "isScrollingDisabled";
		/**
		 * Although private, this stays readable from the enclosing Column class, which
		 * setFromJSONMap depends on.
		 */
		private static final String KEY_COL_LOCKED = "locked";
	}

	@Override
	public String getTableName() {
		return TABLENAME;
	}

	@Override
	public String getColumnIdName() {
		return COLUMN_ID;
	}

	/**	
	 * Is the column downloaded?*
	 */
	private boolean mIsDownloaded;

	/**	
	 * Is the vertical paging enabled?*
	 */
	private boolean mIsVerticalPagingEnabled;

	/**	
	 * The number of the column in the document*
	 */
	private int mNumber;

	/**	
	 * Initial page to show*
	 */
	private int mStartPage;

	/*
		Which sides of the column are locked into place.
		Database stores a json object with 4 flags pertaining to the locks.
		locked_left, locked_right, locked_up, locked_down = 0 or 1
	 */
	private String mLockedJSON;



	/**	
	 * Pages of this column*
	 */
	private List<Page> mPageObjects = new ArrayList<Page>();

	/**	
	 * Document*
	 */
	private Document mDocument;
	private long mDocumentId;
	private boolean mIsScrollingDisabled;
	private String mAppId;

	public String getLockedJSON() {
		return mLockedJSON;
	}

	public void setLockedJSON(String mLockedJSON) {
		this.mLockedJSON = mLockedJSON;
	}

	public Page.PageLock getLockDirection() throws JSONException {
		// Only a flag equal to exactly 1 sets a side; 0, other numbers or a missing flag leave it
		// unset, so locked_left 1 with locked_up 2 locks only left. A null string returns the
		// PageLock with no setter called, and a flag that isn't a number makes getInt throw
		// JSONException.
		Page.PageLock result = new Page.PageLock();
		if (mLockedJSON != null) {
			JSONObject lockedObj = new JSONObject(mLockedJSON);
			if (lockedObj.has("locked_left") && lockedObj.getInt("locked_left") == 1)
				result.setLockLeft(true);
			if (lockedObj.has("locked_right") && lockedObj.getInt("locked_right") == 1)
				result.setLockRight(true);
			if (lockedObj.has("locked_up") && lockedObj.getInt("locked_up") == 1)
				result.setLockUp(true);
			if (lockedObj.has("locked_down") && lockedObj.getInt("locked_down") == 1)
				result.setLockDown(true);
		}
		return result;
	}

	public boolean isScrollingDisabled() {
		return mIsScrollingDisabled;
	}

	public void setIsScrollingDisabled(boolean pISDisabled) {
		this.mIsScrollingDisabled = pISDisabled;
	}

	public void setIsScrollingDisabled(int pISDisabled) {
		this.mIsScrollingDisabled = pISDisabled != 0;
	}

	public Document getDocument() {
		return this.mDocument;
	}

	public void setDocument(Document document) {
		this.mDocument = document;
	}

	public List<Page> getPageObjects() {
		return mPageObjects;
	}

	public int getLastPageNumber() {
		// Returns the highest page number, or 0 when the list is null or empty; pages numbered 3,
		// 1 and 5 give 5.
		int num = 0;
		for(int i = 0; this.mPageObjects != null && i < this.mPageObjects.size(); i++) {
			int nuPage = this.mPageObjects.get(i).getNumber();
			if (num < nuPage) {
				num = this.mPageObjects.get(i).getNumber();
			}
		}

		return num;

	}

	public int getFirstPageNumber() {
		// 10000 is the starting bound and is returned for a null or empty list; pages numbered 3,
		// 1 and 5 give 1.
		int num = 10000;
		for(int i = 0; this.mPageObjects != null && i < this.mPageObjects.size(); i++) {
			int nuPage = this.mPageObjects.get(i).getNumber();
			if (num > nuPage) {
				num = this.mPageObjects.get(i).getNumber();
			}
		}

		return num;
	}

	public void setPageObjects(List<Page> pages) {

		// set column of each page
		if(pages != null) {

			// Each page gets its back-reference before the list is stored. The list is kept by
			// reference, not copied, so the caller's later changes to it show here. A null list is
			// accepted.
			for(Page page : pages) { 
				page.setColumn(this);
			}
		}

		this.mPageObjects = pages;
	}

	public void addPageObject(Page p) {

		p.setColumn(this);
		// The list can be null after setPageObjects(null), so it is recreated when needed.
		if (this.mPageObjects == null) {
			this.mPageObjects = new ArrayList<Page>();
		}
		this.mPageObjects.add(p);
	}

	@Override
	public long getId() {
		return this.mId;
	}

	@Override
	public void setId(long id) {
		this.mId = id;

	}

	public long getDocumentId() {
		return mDocumentId;
	}

	public void setDocumentId(long documentId) {
		this.mDocumentId = documentId;
	}

	public boolean isDownloaded() {
		return mIsDownloaded;
	}

	public void setIsDownloaded(boolean isDownloaded) {
		this.mIsDownloaded = isDownloaded;
	}

	public boolean isVerticalPagingEnabled() {
		return mIsVerticalPagingEnabled;
	}

	private void setIsVerticalPagingEnabled(int isVerticalPagingEnabled_int) {
		this.mIsVerticalPagingEnabled = isVerticalPagingEnabled_int != 0;
	}

	public void setIsVerticalPagingEnabled(boolean isVerticalPagingEnabled) {
		this.mIsVerticalPagingEnabled = isVerticalPagingEnabled;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setNumber(int number) {
		this.mNumber = number;
	}

	public int getStartPage() {
		return mStartPage;
	}

	public void setStartPage(int startPage) {
		this.mStartPage = startPage;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		// Booleans go in as Boolean values; the factory reads them back with getShort and treats
		// non-zero as true.
		values.put(COLUMN_ISDOWNLOADED, isDownloaded());
		values.put(COLUMN_ISVERTICALPAGINGENABLED, isVerticalPagingEnabled());
		values.put(COLUMN_NUMBER, getNumber());
		values.put(COLUMN_STARTPAGE, getStartPage());

		if (this.getPageObjects() != null) {
			// The stored text is what List.toString builds from each Page's toString, in the form
			// [first, second].
			String pageJson = this.getPageObjects().toString();
			values.put(COLUMN_PAGES, pageJson);
		}

		values.put("document_id", getDocumentId());
		values.put(COLUMN_ISSCROLLINGDISABLED, isScrollingDisabled());
		// Locked and appId are put even when null, which writes NULL cells; the id column is left
		// to the autoincrement.
		values.put(COLUMN_LOCKED, getLockedJSON());
		values.put("appId", getAppId());

		return values;
	}

	@Override
	public void setFromJSONMap(HashMap<String, String> jsonMap) {

		// Only keys present in the map are applied, and absent ones leave fields unchanged.
		// Numeric values go through Integer.parseInt, so a non-numeric string throws
		// NumberFormatException out of this method. isDownloaded, documentId and appId are not
		// taken from the map.
		String field = null;

		if((field = jsonMap.get(Column.Constants.KEY_COL_ISVERTICALPAGENABLED)) != null) {
			// Any non-zero number turns the flag on, so 1 or 2 give true and 0 gives false.
			this.setIsVerticalPagingEnabled(Integer.parseInt(field)); 
		}
		if((field = jsonMap.get(Column.Constants.KEY_COL_NUMBER)) != null) {
			this.setNumber(Integer.parseInt(field));
		}
		if((field = jsonMap.get(Column.Constants.KEY_COL_STARTPAGE)) != null) {
			this.setStartPage(Integer.parseInt(field));
		}
		if((field = jsonMap.get(Column.Constants.KEY_COL_ISSCROLLINGDISABLED)) != null) {
			this.setIsScrollingDisabled(Integer.parseInt(field));
		}
		if((field = jsonMap.get(Column.Constants.KEY_COL_LOCKED)) != null) {
			this.setLockedJSON(field);
		}
	}

	/**
	 * 
	 * @param pageNumber
	 * @return page with the requested number, null if no such page
	 */
	public Page getPageByNumber(int pageNumber) {
		if(this.mPageObjects != null) {

			// Returns the first match in list order, so when page numbers repeat the later pages
			// are never returned.
			for(Page p : mPageObjects) {
				if(p.getNumber() == pageNumber) {
					return p;
				}
			}
		} else {
			return null;
		}

		return null;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		this.mAppId = appId;
	}

	public static class ColumnFactory extends DatabaseObjectFactory {
		/**
		 * One shared, stateless factory created eagerly and handed out by getFactory.
		 */
		private static final ColumnFactory mInstance = new ColumnFactory();

		public static DatabaseObjectFactory getFactory(){
			return mInstance;
		}

		public Column cursorToDatabaseObject(Cursor cursor) {
			Column result = null;

			// Needs all ten columns in the cursor: a narrower projection or an empty cursor gives
			// null. Only the current row is read, and the cursor isn't moved.
			if (cursor.getColumnCount() == Column.allColumns.length && cursor.getCount() != 0) {
				result = new Column();

				try { 
					// Each field is read in its own try, so one failing column only leaves that
					// field at its default. The pages column isn't read, so the page list starts
					// empty.
					result.setDocumentId(cursor.getLong(cursor.getColumnIndex("document_id"))); 
				} catch (Exception e) { e.printStackTrace(); }

				try {
					result.setId(cursor.getLong(cursor.getColumnIndex(Column.COLUMN_ID)));
				} catch (Exception e) { e.printStackTrace(); }

				try {
					result.setIsVerticalPagingEnabled(cursor.getShort(cursor.getColumnIndex(Column.COLUMN_ISVERTICALPAGINGENABLED)) != 0);
				} catch (Exception e) { e.printStackTrace(); }

				try {
					result.setIsDownloaded(cursor.getShort(cursor.getColumnIndex(Column.COLUMN_ISDOWNLOADED)) != 0);
				} catch (Exception e) { e.printStackTrace(); }

				try { 
					result.setNumber(cursor.getInt(cursor.getColumnIndex(Column.COLUMN_NUMBER)));
				} catch (Exception e) { e.printStackTrace(); }

				try { 
					result.setStartPage(cursor.getInt(cursor.getColumnIndex(Column.COLUMN_STARTPAGE))); 
				} catch (Exception e) { e.printStackTrace(); }

				try { 
					result.setIsScrollingDisabled(cursor.getShort(cursor.getColumnIndex(Column.COLUMN_ISSCROLLINGDISABLED)) == 0? false: true); 
				} catch (Exception e) { e.printStackTrace(); }

				try { 
					result.setLockedJSON(cursor.getString(cursor.getColumnIndex(Column.COLUMN_LOCKED))); 
				} catch (Exception e) { e.printStackTrace(); }

				try {
					result.setAppId(cursor.getString(cursor.getColumnIndex("appId")));
				} catch (Exception e) { e.printStackTrace(); }
			}

			return result;
		}

	}
}
