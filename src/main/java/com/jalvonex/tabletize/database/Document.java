/*
 * Maps one row of the documents table to a Java object and back. Fields arrive in two ways:
 * setFromJSONMap fills them from a map of string values keyed by the JSON names in Constants, and
 * DocumentFactory.cursorToDatabaseObject fills them from the current row of a database cursor.
 * getContentValues turns the fields back into column values for an insert or update. The object
 * also holds the id of its owning application and a list of Column objects, each pointed back to
 * this document when it is attached. Dates are written and read as dd-MM-yyyy text on every path,
 * so only the day survives storage.
 */
package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Document extends TabletizeDatabaseObject{

	private static final long serialVersionUID = 5837280009029027508L;
	
	//Table name
	public static final String TABLENAME = "documents";
	
	//Index
	public static final String INDEX_NAME = "Document_idx";
	/**
	 * Uses the qualified name Document.COLUMN_ID because that constant is declared further down;
	 * the qualified form is a legal forward reference to a compile-time constant.
	 */
	public static final String INDEX_CREATE = "create index "+INDEX_NAME+" ON "+TABLENAME+"("+Document.COLUMN_ID+");";

	//Columns
	public static final String COLUMN_ID = "document_id";
	/**
	 * Each value is the SQL column name. Most JSON keys in Constants use the same text, but the
	 * source url arrives under the key "source", not "sourceUrl".
	 */
	public static final String COLUMN_DOCID = "docId";
	public static final String COLUMN_CROP = "cropType";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ICONPATH = "iconPath";
	public static final String COLUMN_ICONSELECTEDPATH = "iconSelectedPath";
	public static final String COLUMN_ICONURL = "iconUrl";
	public static final String COLUMN_ICONSELECTEDURL = "iconSelectedUrl";
	public static final String COLUMN_ISSCROLLINGANIMATED = "isScrollingAnimated";
	public static final String COLUMN_ISZOOMINGENABLED = "isZoomingEnabled";
	public static final String COLUMN_LASTUPDATE = "lastUpdate";
	public static final String COLUMN_PAGEWIDTH = "pageWidth";
	public static final String COLUMN_PAGEHEIGHT = "pageHeight";
	public static final String COLUMN_SORTORDER = "sortOrder";
	public static final String COLUMN_SOURCEURL = "sourceUrl";
	public static final String COLUMN_STARTCOLUMN = "startColumn";
	
	//Table definition
	public static final String TABLE_CREATE = "create table " +
			TABLENAME + "(" +
			COLUMN_ID + " INTEGER primary key autoincrement, "+
			COLUMN_DOCID+" TEXT, "+
			COLUMN_CROP+" TEXT, "+
			COLUMN_TYPE+" TEXT, "+
			COLUMN_VERSION+" INTEGER, "+
			COLUMN_TITLE+" TEXT, "+
			COLUMN_ICONPATH+" TEXT, "+
			COLUMN_ICONSELECTEDPATH+" TEXT, "+
			COLUMN_ICONURL+" TEXT, "+
			COLUMN_ICONSELECTEDURL+" TEXT, "+
			COLUMN_ISSCROLLINGANIMATED+" INTEGER not NULL default 1, "+
			COLUMN_ISZOOMINGENABLED+" INTEGER not NULL default 0, "+
			COLUMN_LASTUPDATE+" TIMESTAMP, "+
			COLUMN_PAGEWIDTH+" INTEGER not NULL, "+
			COLUMN_PAGEHEIGHT+" INTEGER not NULL, "+
			COLUMN_SORTORDER+" INTEGER not NULL, "+
			COLUMN_SOURCEURL+" TEXT, "+
			COLUMN_STARTCOLUMN+" INTEGER not NULL default 0, "+
			"application_id INTEGER not NULL, "+
		    "FOREIGN KEY(application_id) REFERENCES "+
		    "applications(application_id) " +
		    "ON DELETE CASCADE); "; 

	//Table columns string array for querying
	static public final String[] allColumns = {
		COLUMN_TYPE,
		COLUMN_CROP,
		COLUMN_DOCID,
		COLUMN_ICONPATH,
		COLUMN_ICONSELECTEDPATH,
		COLUMN_ICONSELECTEDURL,
		COLUMN_ICONURL,
		COLUMN_ID,
		COLUMN_ISSCROLLINGANIMATED,
		COLUMN_ISZOOMINGENABLED,
		COLUMN_LASTUPDATE,
		COLUMN_PAGEHEIGHT,
		COLUMN_PAGEWIDTH,
		COLUMN_SORTORDER,
		COLUMN_SOURCEURL,
		COLUMN_STARTCOLUMN,
		COLUMN_TITLE,
		COLUMN_VERSION,
		"application_id"
	};
	
	/**
	 * Written as an SQL ORDER BY fragment, so documents come back by ascending sortOrder.
	 */
	public static final String DEFAULT_SORT_ORDER = "sortOrder ASC";
	
	/**
	 * Properties
	 */
	private long mAppId;
	private String mTitle;
	private String mType;
	private String mDocId;
	private String mCropType;
	private long mVersion;
	private String mIconPath;
	private String mIconSelectedPath;
	private String mIconUrl;
	private String mIconSelectedUrl;
	/**
	 * Kept as booleans here, while the table stores them as INTEGER with defaults of 1 for
	 * scrolling and 0 for zooming.
	 */
	private boolean mIsScrollingAnimated;
	private boolean mIsZoomingEnabled;
	/**
	 * Holds only day precision once it has passed through the database or the JSON map, since both
	 * parse the dd-MM-yyyy pattern.
	 */
	private Date mLastUpdate;
	private int mPageWidth;
	private int mPageHeight;
	private int mSortOrder;
	private String mSourceUrl;
	private int mStartColumn;
	/**
	 * Relationship
	 */
	private Application mApplication;
	/**
	 * Starts empty, but setColumnObject can replace it with null, which is why getColumnByNumber
	 * checks for null.
	 */
	private List<Column> mColumnObjects = new ArrayList<Column>();

	public String getTableName() {
		return TABLENAME;
	}
	public String getColumnIdName() {
		return COLUMN_ID;
	}
		
	public Application getApplication() {
		return mApplication;
	}
	public void setApplication(Application pApplication) {
		this.mApplication = pApplication;
	}
	
	/**
	 * A null type yields NOVALUE. Otherwise the text is trimmed and upper-cased before the enum
	 * lookup, so " abc " is looked up as "ABC". A name matching no constant makes valueOf throw
	 * IllegalArgumentException to the caller.
	 */
	public TabletizeUtils.TabletizePageType getType() {
		if(mType == null){
			return TabletizeUtils.TabletizePageType.NOVALUE;
		}
		return TabletizeUtils.TabletizePageType.valueOf(mType.trim().toUpperCase(Locale.getDefault()));
	}
	
	public String getTypeString() {
		return mType;
	}
	public void setType(String pType) {
		this.mType = pType;
	}
	public String getDocId() {
		return mDocId;
	}
	public void setDocId(String pDocId) {
		this.mDocId = pDocId;
	}
	
	/**
	 * Sets the column's back-reference before appending it. Duplicates are not checked, so adding
	 * the same column twice lists it twice.
	 */
	public void addColumnObject(Column col)
	{
		col.setDocument(this);
		this.mColumnObjects.add(col);
	}
	
	public List<Column> getColumnObjects() {
		return mColumnObjects;
	}
	/**
	 * Points every column in the new list at this document, then stores the list itself rather
	 * than a copy. A null list is accepted and stored as null.
	 */
	public void setColumnObject(List<Column> columnObjects) {
		if(columnObjects != null){
			for(Column col : columnObjects){
				col.setDocument(this);
			}
		}
		this.mColumnObjects = columnObjects;
	}
	public long getId() {
		return mId;
	}
	public void setId(long appId) {
		this.mId = appId;
	}
	public long getAppId() {
		return mAppId;
	}
	public void setAppId(long appLink) {
		this.mAppId = appLink;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public String getIconPath() {
		return mIconPath;
	}
	public void setIconPath(String iconPath) {
		this.mIconPath = iconPath;
	}
	public String getIconSelectedPath() {
		return mIconSelectedPath;
	}
	public void setIconSelectedPath(String iconSelectedPath) {
		this.mIconSelectedPath = iconSelectedPath;
	}
	public String getIconUrl() {
		return mIconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}
	public String getIconSelectedUrl() {
		return mIconSelectedUrl;
	}
	public void setIconSelectedUrl(String iconSelectedUrl) {
		this.mIconSelectedUrl = iconSelectedUrl;
	}
	public boolean isScrollingAnimated() {
		return mIsScrollingAnimated;
	}
	/**
	 * Used by setFromJSONMap. Zero gives false and any other value gives true, so "2" and "-1"
	 * both enable the flag.
	 */
	private void setIsScrollingAnimated(int isAnimated) {
		this.mIsScrollingAnimated = (isAnimated == 0) ? false : true;
	}
	public void setIsScrollingAnimated(boolean isAnimated) {
		this.mIsScrollingAnimated = isAnimated;
	}
	public boolean isZoomingEnabled() {
		return mIsZoomingEnabled;
	}
	/**
	 * Same mapping as the scrolling flag: only 0 disables zooming.
	 */
	private void setIsZoomingEnabled(int mIsZooming) {
		this.mIsZoomingEnabled = (mIsZooming == 0) ? false : true;
	}
	public void setIsZoomingEnabled(boolean mIsZooming) {
		this.mIsZoomingEnabled = mIsZooming;
	}
	public Date getLastUpdate() {
		return mLastUpdate;
	}
	public void setLastUpdate(Date lastUpdate) {
		this.mLastUpdate = lastUpdate;
	}
	public int getPageWidth() {
		return mPageWidth;
	}
	public void setPageWidth(int pageWidth) {
		this.mPageWidth = pageWidth;
	}
	
	public int getSortOrder() {
		return mSortOrder;
	}
	public void setSortOrder(int sortOrder) {
		this.mSortOrder = sortOrder;
	}
	public String getSourceUrl() {
		return mSourceUrl;
	}
	/**
	 * Accepts either a plain url or a JSON object whose keys are device size strings. The entry
	 * for this device's size is chosen, so {"<size>":"u"} stores "u" for the matching size.
	 */
	public void setSourceUrl(String sourceUrl) {
		//Check if this is a JSON string
		//if so, deal with different platform url
		try {
			JSONObject jsonObj = new JSONObject(sourceUrl);
			// If the JSON has no entry for this device's size, get throws JSONException. The catch
			// below swallows it and the whole JSON text is stored unchanged. Plain urls fail to
			// parse the same way and are kept as given.
			sourceUrl = (String) jsonObj.get(DeviceUtils.getDeviceSizeString());
		} catch (JSONException e) {
			//Probably not a JSON nothing to do with this exception
		}
		this.mSourceUrl = sourceUrl;
	}
	public int getStartColumn() {
		return mStartColumn;
	}
	public void setStartColumn(int startColumn) {
		this.mStartColumn = startColumn;
	}
	public long getVersion() {
		return mVersion;
	}
	public void setVersion(long version) {
		this.mVersion = version;
	}
	
	public int getPageHeight() {
		return mPageHeight;
	}
	public void setPageHeight(int pageHeight) {
		this.mPageHeight = pageHeight;
	}
	
	/**
	 * Builds the column values for a write. document_id is not included, so an insert lets SQLite
	 * assign the autoincrement key.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		if(this.getLastUpdate() == null){
			// Fills in the current time when no date is set. This changes the object itself, not
			// only the values returned.
			this.setLastUpdate(new Date(new Date().getTime()));
		}
		// Formats with the same dd-MM-yyyy pattern the readers parse, so a date written here reads
		// back as that day at midnight.
		values.put(Document.COLUMN_LASTUPDATE,dateFormatter.format(this.getLastUpdate()));
		values.put(Document.COLUMN_ICONPATH, this.getIconPath());
		values.put(Document.COLUMN_ICONSELECTEDPATH, this.getIconSelectedPath());
		values.put(Document.COLUMN_ICONSELECTEDURL, this.getIconSelectedUrl());
		values.put(Document.COLUMN_ICONURL, this.getIconUrl());
		// Put as Boolean values, which SQLite stores as 1 or 0 in the INTEGER columns and the
		// factory reads back with getShort.
		values.put(Document.COLUMN_ISSCROLLINGANIMATED,this.isScrollingAnimated());
		values.put(Document.COLUMN_ISZOOMINGENABLED,this.isZoomingEnabled());
		values.put(Document.COLUMN_PAGEHEIGHT, this.getPageHeight());
		values.put(Document.COLUMN_PAGEWIDTH, this.getPageWidth());
		values.put(Document.COLUMN_SORTORDER, this.getSortOrder());
		values.put(Document.COLUMN_SOURCEURL, this.getSourceUrl());
		values.put(Document.COLUMN_STARTCOLUMN, this.getStartColumn());
		values.put(Document.COLUMN_TITLE, this.getTitle());
		values.put(Document.COLUMN_VERSION, this.getVersion());
		// Links the row to its application. The table's foreign key cascades, so deleting that
		// application row removes its documents.
		values.put("application_id", this.getAppId());
		values.put(Document.COLUMN_TYPE,this.getTypeString());
		values.put(Document.COLUMN_DOCID,this.getDocId());
		return values;
	}
	
	/**
	 * The JSON key names read by setFromJSONMap. Only the columns key is public, so other code can
	 * reach the nested column data that this class does not parse.
	 */
	public static class Constants extends BaseConstants{
		//JSON keys
		private static final String KEY_DOC_ID = "docId";
		private static final String KEY_DOC_VERSION = "version";
		private static final String KEY_DOC_TYPE = "type";
		private static final String KEY_DOC_TITLE = "title";
		private static final String KEY_DOC_ICONURL = "iconUrl";
		private static final String KEY_DOC_ICONSELECTEDURL = "iconSelectedUrl";
		private static final String KEY_DOC_ISZOOMENABLED = "isZoomingEnabled";
		private static final String KEY_DOC_ISCROLLINGANIMATED = "isScrollingAnimated";
		private static final String KEY_DOC_LASTUPDATE = "lastUpdate";
		private static final String KEY_DOC_PAGEWIDTH = "pageWidth";
		private static final String KEY_DOC_PAGEHEGHT = "pageHeight";
		private static final String KEY_DOC_SORTORDER = "sortOrder";
		private static final String KEY_DOC_SOURCE = "source";
		private static final String KEY_DOC_STARTCOL = "startColumn";
		public static final String KEY_DOC_COLUMNS = "columns";
	}

	/**
	 * Updates only the fields whose key is present; absent keys leave the current values
	 * untouched. Numeric values are parsed from text, so a malformed number or date propagates as
	 * an exception and leaves the object partly filled.
	 */
	@Override
	public void setFromJSONMap(HashMap<String, String> contentMap)
			throws Exception {
		String constContent = contentMap.get(Constants.KEY_DOC_ID);
		if(constContent != null){
			// Derives the numeric id from the docId string's hashCode, so the same docId always
			// gives the same id. For example, "a" gives 97.
			this.setId(constContent.hashCode());
		}
		constContent = contentMap.get(Constants.KEY_DOC_ICONURL);
		if(constContent != null){
			this.setIconUrl(constContent);
		}
		constContent = contentMap.get(Constants.KEY_DOC_ICONSELECTEDURL);
		if(constContent != null){
			this.setIconSelectedUrl(constContent);
		}
		if(this.getIconUrl() != null && this.getIconUrl().length() != 0){
			Uri uri = Uri.parse(this.getIconUrl());
			this.setIconPath(ResourceUtils.getResourcesDirectory().getPath()+"/"+uri.getLastPathSegment());
		}
		if(this.getIconSelectedUrl() != null && this.getIconSelectedUrl().length() != 0){
			Uri uri = Uri.parse(this.getIconSelectedUrl());
			this.setIconSelectedPath(ResourceUtils.getResourcesDirectory().getPath()+"/"+uri.getLastPathSegment());
		}
		constContent = contentMap.get(Constants.KEY_DOC_ISCROLLINGANIMATED);
		if(constContent != null){
			// Integer.parseInt throws NumberFormatException for text like "true", and that
			// exception leaves this method.
			this.setIsScrollingAnimated(Integer.parseInt(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_ISZOOMENABLED);
		if(constContent != null ){
			this.setIsZoomingEnabled(Integer.parseInt(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_LASTUPDATE);
		if(constContent != null){
			// Uses the same day-month-year pattern as getContentValues and the cursor reader, so
			// all three agree on the stored format.
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"dd-MM-yyyy", Locale.getDefault());
			this.setLastUpdate(dateFormatter.parse(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_PAGEHEGHT);
		if(constContent != null){
			this.setPageHeight(Integer.parseInt(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_PAGEWIDTH);
		if(constContent != null){
			this.setPageWidth(Integer.parseInt(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_SORTORDER);
		if(constContent != null){
			this.setSortOrder(Integer.parseInt(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_SOURCE);
		if(constContent != null){
			// Goes through setSourceUrl, so a per-device JSON object here is reduced to this
			// device's url.
			this.setSourceUrl(constContent);
		}
		constContent = contentMap.get(Constants.KEY_DOC_STARTCOL);
		if(constContent != null){
			this.setStartColumn(Integer.parseInt(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_TITLE);
		if(constContent != null){
			this.setTitle(constContent);
		}
		constContent = contentMap.get(Constants.KEY_DOC_VERSION);
		if(constContent != null){
			this.setVersion(Long.parseLong(constContent));
		}
		constContent = contentMap.get(Constants.KEY_DOC_TYPE);
		if(constContent != null){
			this.setType(constContent);
		}
		// Reads the docId key a second time to keep the raw string, while the first read only
		// hashed it for the numeric id.
		constContent = contentMap.get(Constants.KEY_DOC_ID);
		if(constContent != null){
			this.setDocId(constContent);
		}
	}
	
	/**
	 * Scans the columns in order and returns the first whose number matches. Returns null when
	 * there is no match or the list is null.
	 */
	public Column getColumnByNumber(int colnum) {
		if(mColumnObjects != null){
			for(Column col : mColumnObjects){
				if(col.getNumber() == colnum){
					return col;
				}
			}
		}
		return null;
	}
	
	/**
	 * One shared instance turns database cursors into Document objects.
	 */
	public static class DocumentFactory extends DatabaseObjectFactory{
		
		/**
		 * Getter for the singleton 
		 */
		private static final DocumentFactory mInstance = new DocumentFactory();
		/**
		 * Returns the single instance created when the class loads.
		 */
		static public DatabaseObjectFactory getFactory(){
			return mInstance;
		}
		
		@Override
		public Document cursorToDatabaseObject(Cursor cursor) {
			Document document = null;
			// Returns null unless the cursor has exactly as many columns as allColumns (19) and at
			// least one row. The row read is whichever one the cursor is positioned on, so the
			// caller must move it there first.
			if(cursor.getColumnCount() != allColumns.length || cursor.getCount() == 0){
				return null;
			}
			
			document = new Document();
			
			// Each field is read in its own try block, so one missing or unreadable column is
			// printed and skipped while the other fields are still filled.
			try{
				document.setAppId(cursor.getLong(cursor
						.getColumnIndex("application_id")));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
		
			try{
				document.setIconPath(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_ICONPATH)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setIconSelectedPath(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_ICONSELECTEDPATH)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setIconSelectedUrl(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_ICONSELECTEDURL)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setIconUrl(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_ICONURL)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				// Reads the stored autoincrement key, unlike setFromJSONMap, which derives the id
				// from a hash of the docId.
				document.setId(cursor.getLong(cursor
						.getColumnIndex(Document.COLUMN_ID)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				// Any nonzero stored value counts as true, matching the 0/1 values written from
				// booleans.
				document.setIsScrollingAnimated(cursor.getShort(cursor
						.getColumnIndex(Document.COLUMN_ISSCROLLINGANIMATED))!=0);
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setIsZoomingEnabled(cursor.getShort(cursor
						.getColumnIndex(Document.COLUMN_ISZOOMINGENABLED))!=0);
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				Date lastUpdate = null;
				// Checks for a null date first, so a row without a date keeps the field null
				// instead of failing to parse.
				if(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_LASTUPDATE)) != null){
					SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"dd-MM-yyyy", Locale.getDefault());
					lastUpdate = dateFormatter.parse(cursor.getString(cursor
							.getColumnIndex(Document.COLUMN_LASTUPDATE)));
					document.setLastUpdate(lastUpdate);
				}
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setPageHeight(cursor.getInt(cursor
						.getColumnIndex(Document.COLUMN_PAGEHEIGHT)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setPageWidth(cursor.getInt(cursor
						.getColumnIndex(Document.COLUMN_PAGEWIDTH)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setSortOrder(cursor.getInt(cursor
						.getColumnIndex(Document.COLUMN_SORTORDER)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				// Passes the stored value back through setSourceUrl. A plain url fails the JSON
				// parse and is kept, while a stored JSON object would be reduced again for this
				// device.
				document.setSourceUrl(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_SOURCEURL)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setStartColumn(cursor.getInt(cursor
						.getColumnIndex(Document.COLUMN_STARTCOLUMN)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setTitle(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_TITLE)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setVersion(cursor.getLong(cursor
						.getColumnIndex(Document.COLUMN_VERSION)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setDocId(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_DOCID)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			try{
				document.setType(cursor.getString(cursor
						.getColumnIndex(Document.COLUMN_TYPE)));
	       }catch (Exception e) {
	    	   e.printStackTrace();
	       }
			
			// May return a document with some fields at their defaults if their reads failed
			// above.
			return document;
		}
		
	}
}
