/*
 * Page holds one row of the pages table, which is tied to a row of columns through a required
 * columnId foreign key with cascading delete. Field values come in either from a string map
 * through setFromJSONMap or from a cursor row through PageFactory, and go back out through
 * getContentValues. Page width, height and background color fall back to the owning Column's
 * document or application when the page has no value of its own, so setColumn must link a column
 * with its document (and application, where used) before those getters run. Download states,
 * annotations, page JSON and the transition delay live only in memory. Lock directions are kept as
 * a JSON string and parsed into a PageLock only on request.
 */
package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database entry for a page object.
 */
public class Page extends TabletizeDatabaseObject {
	
	private static final long serialVersionUID = -5586759223299515181L;
	
	public static final String TABLENAME = "pages";
	
	/**
	 * COLUMN_ID is the autoincrement primary key, separate from COLUMN_PAGEID, which holds the
	 * page's own text id.
	 */
	public static final String COLUMN_ID = "page_id";
	public static final String COLUMN_PAGEID = "pageId";
	public static final String COLUMN_SCALE = "scale";
	public static final String COLUMN_OFFSETX = "offsetX";
	public static final String COLUMN_OFFSETY = "offsetY";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_ISZOOMENABLED = "isZoomEnabled";
	public static final String COLUMN_PDF = "pdf";
	public static final String COLUMN_PNG = "png";
	public static final String COLUMN_SUBTITLE = "subtitle";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ANNOTATIONS = "annotations";
	public static final String COLUMN_PAGE_WIDTH = "pageWidth";
	public static final String COLUMN_PAGE_HEIGHT = "pageHeight";
	public static final String COLUMN_FILE_WIDTH = "fileWidth";
	public static final String COLUMN_FILE_HEIGHT = "fileHeight";
	public static final String COLUMN_LOCKED = "locked";
	public static final String COLUMN_BACKGROUNDCOLOR = "backgroundColor";
	public static final String COLUMN_MASTRO = "useMastro";
	public static final String COLUMN_BAUDIO = "backgroundAudio";
	public static final String COLUMN_DATABASE = "database";
	public static final String COLUMN_FILTERVALUE = "filterValue";
	public static final String COLUMN_FILTERKEY = "filterKey";
	public static final String COLUMN_JUMP_TIME = "jumpTime";
	public static final String COLUMN_JUMP_TO = "jumpTo";
	
	/**
	 * Keys looked up in the map given to setFromJSONMap. Most match the column names, but the
	 * subtitle key is "subTitle" while the column is "subtitle".
	 */
	public static class Constants extends BaseConstants {
		public static final String           KEY_DATABASE             = "database";
		public static final String           KEY_FILTERVALUE          = "filterValue";
		public static final String           KEY_FILTERKEY            = "filterKey";
		public static final String 			 KEY_JUMP_TIME			  = "jumpTime";
		public static final String 			 KEY_JUMP_TO			  = "jumpTo";
		private static final String          KEY_PAGE_ISZOOMENABLED   = "isZoomEnabled";
		private static final String          KEY_PAGE_NUMBER          = "number";
		private static final String          KEY_PAGE_TITLE           = "title";
		private static final String          KEY_PAGE_SUBTITLE        = "subTitle";
		private static final String          KEY_PAGE_PDF             = "pdf";
		private static final String          KEY_PAGE_PNG             = "png";
		private static final String          KEY_DOC_TYPE             = "type";
		private static final String          KEY_PAGE_PAGEWIDTH       = "pageWidth";
		private static final String          KEY_PAGE_PAGEIGHT        = "pageHeight";
		private static final String          KEY_PAGE_ID              = "pageId";
		private static final String          KEY_PAGE_BACKGROUNDCOLOR = "backgroundColor";
		private static final String			 KEY_PAGE_LOCKED          = "locked";
		private static final String			 KEY_PAGE_MASTRO          = "useMastro";
		public static final String           KEY_PAGE_ANNOTATION      = "annotations";
		private static final String 		 KEY_PAGE_BAUDIO		  = "backgroundAudio";
	}
	
	public static final String INDEX_NAME = "Page_idx";
	/**
	 * Names the pages table, so it can only be executed after TABLE_CREATE has made that table.
	 */
	public static final String INDEX_CREATE = "create index " + INDEX_NAME + " ON " + TABLENAME + "("+COLUMN_ID+");";

	/**
	 * columnId must be non-null and must name an existing columns row. With SQLite foreign keys
	 * enabled, deleting that row also deletes its pages. isZoomEnabled and number default to 0
	 * when an insert omits them.
	 */
	public static final String TABLE_CREATE = "create table "
		+ TABLENAME + "("
		+ COLUMN_ID + " INTEGER primary key autoincrement, "
		+ COLUMN_PAGEID + " TEXT, "
		+ COLUMN_PDF + " TEXT, "
		+ COLUMN_PNG + " TEXT, "
		+ COLUMN_ISZOOMENABLED + " INTEGER not NULL default 0, "
		+ COLUMN_NUMBER + " INTEGER not NULL default 0, "
		+ COLUMN_SUBTITLE + " TEXT, "
		+ COLUMN_TITLE + " TEXT, "
		+ COLUMN_TYPE + " TYPE, "
		+ COLUMN_ANNOTATIONS + " TEXT, "
		+ COLUMN_SCALE + " REAL, "
		+ COLUMN_OFFSETX + " INTEGER, "
		+ COLUMN_OFFSETY + " INTEGER, "
		+ COLUMN_PAGE_WIDTH + " INTEGER, "
		+ COLUMN_PAGE_HEIGHT + " INTEGER, "
		+ COLUMN_FILE_HEIGHT + " INTEGER, "
		+ COLUMN_FILE_WIDTH + " INTEGER, "
		+ COLUMN_LOCKED + " TEXT, "
		+ COLUMN_BACKGROUNDCOLOR + " TEXT, "
		+ COLUMN_MASTRO + " TEXT, "
		+ COLUMN_BAUDIO+ " TEXT, "
		+ COLUMN_DATABASE + " TEXT, "
		+ COLUMN_FILTERVALUE + " TEXT, "
		+ COLUMN_FILTERKEY + " TEXT, "	
		+ COLUMN_JUMP_TIME + " TEXT, "
		+ COLUMN_JUMP_TO + " TEXT, "
		+ "appId TEXT, "	
		+"columnId INTEGER not NULL, FOREIGN KEY(columnId) REFERENCES columns(columnId) ON DELETE CASCADE ); "; 
					
    	/**
    	 * Orders pages by their number column, lowest first.
    	 */
    	public static final String DEFAULT_SORT_ORDER = COLUMN_NUMBER + " ASC";
	/**
	 * Projection of 28 names, the same count as the table. cursorToDatabaseObject builds a Page
	 * only when the cursor has exactly this many columns.
	 */
	public static final String[] allColumns = {
		COLUMN_ID,
		COLUMN_PAGEID,
		COLUMN_SCALE,
		COLUMN_OFFSETX,
		COLUMN_OFFSETY,
		COLUMN_TYPE,
		COLUMN_ISZOOMENABLED,
		COLUMN_NUMBER,
		COLUMN_PDF,
		COLUMN_PNG,
		COLUMN_SUBTITLE,
		COLUMN_TITLE,
		COLUMN_ANNOTATIONS,
		COLUMN_PAGE_WIDTH,
		COLUMN_PAGE_HEIGHT,
		COLUMN_FILE_WIDTH,
		COLUMN_FILE_HEIGHT,
		COLUMN_BACKGROUNDCOLOR,
		COLUMN_LOCKED,
		COLUMN_MASTRO,
		COLUMN_BAUDIO,
		COLUMN_DATABASE,
		COLUMN_FILTERVALUE,
		COLUMN_FILTERKEY,
		"columnId",
		"appId",
		COLUMN_JUMP_TO,
		COLUMN_JUMP_TIME
	};
	
	/**
	 * Owning column, used by the width, height, background color and cache path fallbacks. Setting
	 * it does not change mColumnId, which is the value saved to the columnId column.
	 */
	private Column               mColumn;
	private long                 mColumnId;
	private String               mPageId;
	private int                  mOffsetX;
	private int                  mOffsetY;
	private int                  mPageWidth;
	private int                  mPageHeight;
	private String               mType;
	private boolean              mIsZoomEnabled;
	private int                  mNumber;
	private String               mPdf;
	private String               mPng;
	private String               mBackgroundAudio;
	private String               mTitle;
	private String               mSubTitle;
	/**
	 * Raw JSON with optional locked_left, locked_right, locked_up and locked_down integers. It is
	 * parsed only by getLockDirection.
	 */
	private String 				 mLockedJSON;
	/**
	 * JSON text that TabletizeUtils.getColorFromJSON turns into a color int.
	 */
	private String               mBackgroundColor;
	private String               mUseMastro;
	/**
	 * Named sections of string maps. Only the "params" section has its own accessors, and none of
	 * this is written to the database.
	 */
	private HashMap<String,HashMap<String,String>> mPageJson;	
	private String               jumpTo;
	private String               jumpTime;
	private String               mDatabase;
	private String               mFilterValue;
	private String               mFilterKey;
	/**
	 * Kept in memory only; neither getContentValues nor the cursor factory touches it.
	 */
	private long  			mTransitionAnimationDelay;

	/**
	 * Download state per resource; not stored in the database
	 */
	private HashMap<String, Boolean> mResourcesDownloaded = new HashMap<String, Boolean>();
	
	/**
	 * In-memory annotations. addAnnotationObject and setAnnotationObjects point each added
	 * annotation back at this page.
	 */
	private List<Annotation>     mAnnotationObjects = new ArrayList<Annotation>();
	private String 				mAppId;
	@Override
	public String getTableName() {
		return TABLENAME;
	}

	@Override
	public String getColumnIdName() {
		return COLUMN_ID;
	}
	
	/**
	 * @return the mAppId
	 */
	public String getAppId() {
		return mAppId;
	}

	/**
	 * @param mAppId the mAppId to set
	 */
	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}
	/**
	 * Is download present for resource?
	 */
	public boolean isResourceDownloaded(String resUrl){
		// Unknown urls count as not downloaded. The containsKey check is needed because get
		// returns null for a missing key, and unboxing that null into the boolean result would
		// throw.
		if(mResourcesDownloaded.containsKey(resUrl)){
			return mResourcesDownloaded.get(resUrl);
		}
		return false;
	}
	
	/**
	 * Track if we have downloaded resource
	 */
	public void setResourceIsDownloaded(String resUrl, boolean value){
		// A later call for the same url overwrites the earlier state.
		mResourcesDownloaded.put(resUrl,value);
	}
	
	/**
	 * Tests if we have everything downloaded
	 */
	public boolean isAllResourcesDownloaded(){
		
		// Returns true when no resource has been registered yet, because the loop then never runs.
		// Otherwise it stops at the first url marked false.
		Iterator<String> it = mResourcesDownloaded.keySet().iterator();
		while(it.hasNext()){
			 boolean res = mResourcesDownloaded.get(it.next());
			 if(!res){
				 return false;
			 }
		}
		return true;
	}

	
	/**
	 * Name of a master page. getBackgroundColor looks it up through the application's getPage(0,
	 * name).
	 */
	public String getMastro() {
		return mUseMastro;
	}

	public void setMastro(String mastro) {
		mUseMastro = mastro;
	}
	
	/**
	 * Stored unparsed, so malformed JSON is accepted here and only fails later in
	 * getLockDirection.
	 */
	public void setLockedJSON(String locked){
		mLockedJSON = locked;
	}
	
	public String getLockedJSON(){
		return mLockedJSON;
	}

	/**
	 * A direction is locked only when its key is present with the integer 1. Any other value, or a
	 * missing key, leaves it false. For example, {"locked_left":1,"locked_up":0} locks only left.
	 * A null string gives a PageLock with all four flags false, while unparsable text or a
	 * non-integer value throws JSONException.
	 */
	public PageLock getLockDirection() throws JSONException{
		PageLock lock = new PageLock();
		if(mLockedJSON != null){
			JSONObject json = new JSONObject(mLockedJSON);
			if (json.has("locked_left")) {
				if(json.getInt("locked_left") == 1)
					lock.setLockLeft(true);
			}
			if (json.has("locked_right")) {
				if(json.getInt("locked_right") == 1)
					lock.setLockRight(true);
			}
			if (json.has("locked_up")) {
				if(json.getInt("locked_up") == 1)
					lock.setLockUp(true);
			}
			if (json.has("locked_down")) {
				if(json.getInt("locked_down") == 1)
					lock.setLockDown(true);
			}
			return lock;
		}
		return lock;
	}
	
	public void setBackgroundColorJSON(String json){
		mBackgroundColor = json;
	}
	
	public String getBackgroundColorJSON(){
		return mBackgroundColor;
	}
	
	/**
	 * jumpTo and jumpTime are text that this class copies between the map, the cursor and
	 * ContentValues without interpreting it.
	 */
	public String getJumpTo() {
		return jumpTo;
	}

	public void setJumpTo(String jumpTo) {
		this.jumpTo = jumpTo;
	}

	public String getJumpTime() {
		return jumpTime;
	}

	public void setJumpTime(String jumpTime) {
		this.jumpTime = jumpTime;
	}

	/**
	 * Precedence is the page's own color JSON, then the master page's color, then the
	 * application's color, then 0. The master page's call may itself fall back the same way. On
	 * any fallback path getColumn() and its document must be non-null, or a NullPointerException
	 * is thrown. Example: with no own color, mastro set and a master page with color JSON, the
	 * master's color is returned.
	 */
	public int getBackgroundColor(){
		int color = 0;
		if (mBackgroundColor != null) {
			color = TabletizeUtils.getColorFromJSON(mBackgroundColor);
		}else{
			if(getMastro() != null && getColumn().getDocument().getApplication() != null){
				Page masterPage = getColumn().getDocument().getApplication().getPage(0, getMastro());
				if(masterPage != null)
					return masterPage.getBackgroundColor();
			}
			// get from Application
			if(getColumn().getDocument().getApplication() != null){
				color = getColumn().getDocument().getApplication().getBackgroundColor();
			}			
		}
		
		return color;
	}
	
	/**
	 * A width of 0 means "unset" and yields the document's width when a column and document are
	 * linked. Because getContentValues calls this getter, such a page saves the document's width
	 * into pageWidth.
	 */
	public int getPageWidth() {
		if(mPageWidth == 0 && getColumn() != null && getColumn().getDocument() != null)
			return getColumn().getDocument().getPageWidth();
		return mPageWidth;
	}


	public void setPageWidth(int mPageWidth) {
		this.mPageWidth = mPageWidth;
	}


	/**
	 * Same fallback as getPageWidth: a height of 0 is replaced by the document's height, and that
	 * value is also what getContentValues stores.
	 */
	public int getPageHeight() {
		if(mPageHeight == 0 && getColumn() != null && getColumn().getDocument() != null)
			return getColumn().getDocument().getPageHeight();
		return mPageHeight;
	}


	public void setPageHeight(int mPageHeight) {
		this.mPageHeight = mPageHeight;
	}


	public String getPageId() {
		return mPageId;
	}

	public void setPageId(String mPageId) {
		this.mPageId = mPageId;
	}
	
	public int getOffsetX() {
		return mOffsetX;
	}

	public void setOffsetX(int mOffsetX) {
		this.mOffsetX = mOffsetX;
	}

	public int getOffsetY() {
		return mOffsetY;
	}

	public void setOffsetY(int mOffsetY) {
		this.mOffsetY = mOffsetY;
	}

	public Column getColumn() {
		return mColumn;
	}

	public void setColumn(Column mColumn) {
		this.mColumn = mColumn;
	}
	
	/**
	 * A null type gives NOVALUE. Any other text is upper-cased with the default locale and passed
	 * to valueOf, so "pdf" gives PDF, while a name not in the enum throws
	 * IllegalArgumentException.
	 */
	public TabletizeUtils.TabletizePageType getType() {
		if(mType == null)
			return TabletizeUtils.TabletizePageType.NOVALUE;
		return TabletizeUtils.TabletizePageType.valueOf(mType.toUpperCase(Locale.getDefault()));
	}
	
	public String getTypeString(){
		return mType;
	}
	
	public void setType(String mType) {
		this.mType = mType;
	}
	
	public List<Annotation> getAnnotationObjects() {
		return mAnnotationObjects;
	}

	/**
	 * A null argument is stored as is. getAnnotationObjects then returns null, and
	 * addAnnotationObject needs a new list to be set first.
	 */
	public void setAnnotationObjects(List<Annotation> mAnnotationsObject) {
		
		if(mAnnotationsObject != null){
			for (Annotation a : mAnnotationsObject) {
				a.setPage(this);
			}
		}
		
		// The given list is kept as is, not copied. A different previous list is emptied, so anyone
		// still holding it sees it empty.
		if(this.mAnnotationObjects != null && this.mAnnotationObjects != mAnnotationsObject)
			this.mAnnotationObjects.clear();
		this.mAnnotationObjects = mAnnotationsObject;
	}

	public void addAnnotationObject(Annotation a) {
		a.setPage(this);
		mAnnotationObjects.add(a);
	}
	
	public String getPdf() {
		return mPdf;
	}

	public void setPdf(String mPdf) {
		this.mPdf = mPdf;
	}

	public String getPng() {
		return mPng;
	}

	public void setPng(String mPng) {
		this.mPng = mPng;
	}


	/**
	 * mId is the row id field inherited from TabletizeDatabaseObject. It is filled from COLUMN_ID
	 * by the cursor factory, while getContentValues leaves it out.
	 */
	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void setId(long id) {
		this.mId = id;
	}

	public long getColumnId() {
		return mColumnId;
	}

	public void setColumnId(long mColumnId) {
		this.mColumnId = mColumnId;
	}

	public boolean isZoomEnabled() {
		return mIsZoomEnabled;
	}
	
	/**
	 * Any nonzero value counts as enabled, so a map value "2" gives true, just like "1".
	 */
	private void setIsZoomEnabled(int isZoomEnabled) {
		this.mIsZoomEnabled = isZoomEnabled == 0 ? false : true;
	}
	
	public void setIsZoomEnabled(boolean isZoomEnabled){
		this.mIsZoomEnabled = isZoomEnabled;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setNumber(int mNumber) {
		this.mNumber = mNumber;
	}

	/**
	 * Returns null when getUrl gives null or an empty string, for example when the type is neither
	 * PDF nor PNG. Otherwise the url's last path segment, e.g. "page1.pdf" from
	 * ".../files/page1.pdf", goes through replaceDotsInFileName and then getResourcePath.
	 */
	public String getLocalPath(){
		String localPath = null;
		String url = getUrl();
		if (url != null && url.length() != 0) {
			// local file is named after the last segment of the url
			Uri uri = Uri.parse(url);
			String pdfFileName = uri.getLastPathSegment();
			localPath = ResourceUtils.getResourcePath(ResourceUtils.replaceDotsInFileName(pdfFileName));
		}
		return localPath;
	}
	
	/**
	 * Needs the column, document and application chain to be linked in order to read the app id.
	 * The path has the form <external files dir>/<appId>/cache/<name>.png. The cache folder is
	 * made with mkdir, which creates one level only, and the path is returned whether or not that
	 * folder exists.
	 */
	public String getCachePath(){
		String headerCachePath = null;
		String url = getUrl();
		if (url != null && url.length() != 0) {
			// cached image is named after the last segment of the url, as png
			Uri uri = Uri.parse(url);
			String pageFileName = uri.getLastPathSegment();
			
			// Only the last extension is replaced. For example, "page1.pdf" becomes "page1.png"
			// before replaceDotsInFileName is applied.
			int dotOffset = pageFileName.lastIndexOf(".");
			// A name without a dot is kept whole, so "page1" becomes "page1.png".
			String fileNameWitouExt = dotOffset < 0 ? pageFileName : pageFileName.substring(0, dotOffset);
			pageFileName = fileNameWitouExt + ".png";
			pageFileName = ResourceUtils.replaceDotsInFileName(pageFileName);
			
			// test for cache folder exists
			File cachePath = new File(TabletizeApplication.getContext().getExternalFilesDir(null),getColumn().getDocument().getApplication().getAppId()+File.separator+"cache");
			if(!cachePath.exists())
				cachePath.mkdir();
			
			File outputFile = new File(TabletizeApplication.getContext().getExternalFilesDir(null),getColumn().getDocument().getApplication().getAppId()+File.separator+"cache"+File.separator+pageFileName);
			headerCachePath = outputFile.getPath();
		}
		return headerCachePath;
	}
	
	/**
	 * A PDF page uses mPdf and a PNG page uses mPng. Every other type, including NOVALUE, gives
	 * null. getType can throw for an unrecognised type string.
	 */
	public String getUrl() {
		String url = null;
		TabletizeUtils.TabletizePageType pageType = getType();
		switch (pageType) {
		case PDF:
			url = this.mPdf;
			break;
		case PNG:
			url = this.mPng;
			break;
		}
		return url;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public void setSubTitle(String mSubTitle) {
		this.mSubTitle = mSubTitle;
	}
	
	/**
	 * Leaves out the row id, so an insert gets the autoincrement id. The zoom flag is put as a
	 * Boolean, and width and height go through their getters, so document fallbacks are saved.
	 */
	@Override
	public ContentValues getContentValues(){
		
		ContentValues values =  new ContentValues();
		
		values.put("columnId", getColumnId());
		values.put(COLUMN_ISZOOMENABLED, isZoomEnabled());
		values.put(COLUMN_NUMBER, getNumber());
		values.put(COLUMN_SUBTITLE, getSubTitle());
		values.put(COLUMN_TITLE, getTitle());
		values.put(COLUMN_PDF, getPdf());
		values.put(COLUMN_PNG, getPng());
		values.put(COLUMN_TYPE, getTypeString());
		values.put(COLUMN_PAGEID, getPageId());
		values.put(COLUMN_PAGE_WIDTH, getPageWidth());
		values.put(COLUMN_PAGE_HEIGHT, getPageHeight());
		values.put(COLUMN_BACKGROUNDCOLOR, getBackgroundColorJSON());
		values.put(COLUMN_LOCKED, getLockedJSON());
		values.put(COLUMN_MASTRO, getMastro());
		values.put(COLUMN_JUMP_TO, getJumpTo());
		values.put(COLUMN_JUMP_TIME, getJumpTime());
		values.put(COLUMN_BAUDIO,getBackgroundAudio());
		values.put(COLUMN_DATABASE,getDatabase());
		values.put(COLUMN_FILTERKEY, getFilterKey());
		values.put(COLUMN_FILTERVALUE, getFilterValue());
		values.put("appId", getAppId());
		
		return values;
	}

	/**
	 * Only keys present with a non-null value overwrite a field; absent keys keep the current
	 * values. The zoom, number, width and height entries go through Integer.parseInt, which throws
	 * NumberFormatException for text such as "12.5" and stops the remaining assignments.
	 */
	@Override
	public void setFromJSONMap(HashMap<String, String> params) {
		
		String zoom = params.get(Constants.KEY_PAGE_ISZOOMENABLED);
		if(zoom != null){
			setIsZoomEnabled(Integer.parseInt(zoom));
		}

		String number = params.get(Constants.KEY_PAGE_NUMBER);
		if(number != null){
			setNumber(Integer.parseInt(number));
		}

		String title = params.get(Constants.KEY_PAGE_TITLE);
		if(title != null){
			setTitle(title);
		}

		String subTitle = params.get(Constants.KEY_PAGE_SUBTITLE);
		if(subTitle != null){
			setSubTitle(subTitle); 
		}

		String pdf = params.get(Constants.KEY_PAGE_PDF);
		if(pdf != null){
			setPdf(pdf);
		}

		String png = params.get(Constants.KEY_PAGE_PNG);
		if(png != null){
			setPng(png);
		}

		String type = params.get(Constants.KEY_DOC_TYPE);
		if(type != null){
			setType(type);
		}

		String pageId = params.get(Constants.KEY_PAGE_ID);
		if(pageId != null){
			setPageId(pageId);
		}

		String jumpTo = params.get(Constants.KEY_JUMP_TO);
		if(jumpTo != null){
			setJumpTo(jumpTo);
		}


		String jumpTime = params.get(Constants.KEY_JUMP_TIME);
		if(jumpTime != null){
			setJumpTime(jumpTime);
		}

		String pageWidth = params.get(Constants.KEY_PAGE_PAGEWIDTH);
		if(pageWidth != null){
			setPageWidth(Integer.parseInt(pageWidth));
		}

		String pageHeight = params.get(Constants.KEY_PAGE_PAGEIGHT);
		if(pageHeight != null){
			setPageHeight(Integer.parseInt(pageHeight));
		}
		
		String bColor = params.get(Constants.KEY_PAGE_BACKGROUNDCOLOR);
		if(bColor != null){
			setBackgroundColorJSON(bColor);
		}
		
		String locked = params.get(Constants.KEY_PAGE_LOCKED);
		if(locked != null){
			setLockedJSON(locked);
		}
		
		String mastro = params.get(Constants.KEY_PAGE_MASTRO);
		if(mastro != null){
			setMastro(mastro);
		}
		
		String baudio = params.get(Constants.KEY_PAGE_BAUDIO);
		if(baudio != null){
			setBackgroundAudio(params.get(Constants.KEY_PAGE_BAUDIO));
		}
		
		String database = params.get(Constants.KEY_DATABASE);
		if(database != null){
			setDatabase(params.get(Constants.KEY_DATABASE));
		}
		
		String filterKey = params.get(Constants.KEY_FILTERKEY);
		if(filterKey != null){
			setFilterKey(params.get(Constants.KEY_FILTERKEY));
		}
		
		String filterValue = params.get(Constants.KEY_FILTERVALUE);
		if(filterValue != null){
			setFilterValue(params.get(Constants.KEY_FILTERVALUE));
		}
	}
	
	/**
	 * A single shared instance is returned by getFactory.
	 */
	public static class PageFactory extends TabletizeDatabaseObject.DatabaseObjectFactory{
		
		private final static PageFactory mInstance = new PageFactory();
		
		public static TabletizeDatabaseObject.DatabaseObjectFactory getFactory(){
			return mInstance;
		}
	
		@Override
		public Page cursorToDatabaseObject(Cursor cursor) {
			Page result = null;
			// Returns null when the projection is not exactly allColumns.length columns wide, or
			// when the cursor has no rows. Otherwise it reads the cursor's current position, which
			// the caller must already have moved onto a row.
			if((cursor.getColumnCount() == allColumns.length) && (cursor.getCount() != 0)){
				result = new Page();
				// Each field is read in its own try block. A missing column (getColumnIndex gives
				// -1) or a failed read is printed and leaves only that field at its default, while
				// the other fields still load.
				try{result.setColumnId(cursor.getLong(cursor.getColumnIndex("columnId")));}catch(Exception e){e.printStackTrace();}
				try{result.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));}catch(Exception e){e.printStackTrace();}
				// Any nonzero stored value means zoom is enabled.
				try{result.setIsZoomEnabled(cursor.getShort(cursor.getColumnIndex(COLUMN_ISZOOMENABLED)) == 0 ? false : true);}catch(Exception e){e.printStackTrace();}
				try{result.setNumber(cursor.getInt(cursor.getColumnIndex(COLUMN_NUMBER)));}catch(Exception e){e.printStackTrace();}
				try{result.setSubTitle(cursor.getString(cursor.getColumnIndex(COLUMN_SUBTITLE)));}catch(Exception e){e.printStackTrace();}
				try{result.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));}catch(Exception e){e.printStackTrace();}
				try{result.setJumpTo(cursor.getString(cursor.getColumnIndex(COLUMN_JUMP_TO)));}catch(Exception e){e.printStackTrace();}
				try{result.setJumpTime(cursor.getString(cursor.getColumnIndex(COLUMN_JUMP_TIME)));}catch(Exception e){e.printStackTrace();}
				try{result.setPdf(cursor.getString(cursor.getColumnIndex(COLUMN_PDF)));}catch(Exception e){e.printStackTrace();}
				try{result.setPng(cursor.getString(cursor.getColumnIndex(COLUMN_PNG)));}catch(Exception e){e.printStackTrace();}
				try{result.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));}catch(Exception e){e.printStackTrace();}
				try{result.setPageId(cursor.getString(cursor.getColumnIndex(COLUMN_PAGEID)));}catch(Exception e){e.printStackTrace();}
				try{result.setPageWidth(cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_WIDTH)));}catch(Exception e){e.printStackTrace();}
				try{result.setPageHeight(cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_HEIGHT)));}catch(Exception e){e.printStackTrace();}
				try{result.setBackgroundColorJSON(cursor.getString(cursor.getColumnIndex(COLUMN_BACKGROUNDCOLOR)));}catch(Exception e){e.printStackTrace();}
				try{result.setLockedJSON(cursor.getString(cursor.getColumnIndex(COLUMN_LOCKED)));}catch(Exception e){e.printStackTrace();}	
				try{result.setMastro(cursor.getString(cursor.getColumnIndex(COLUMN_MASTRO)));}catch(Exception e){e.printStackTrace();}		
				try{result.setBackgroundAudio(cursor.getString(cursor.getColumnIndex(COLUMN_BAUDIO)));}catch(Exception e){e.printStackTrace();}
				try{result.setDatabase(cursor.getString(cursor.getColumnIndex(COLUMN_DATABASE)));}catch(Exception e){e.printStackTrace();}		
				try{result.setFilterKey(cursor.getString(cursor.getColumnIndex(COLUMN_FILTERKEY)));}catch(Exception e){e.printStackTrace();}		
				try{result.setFilterValue(cursor.getString(cursor.getColumnIndex(COLUMN_FILTERVALUE)));}catch(Exception e){e.printStackTrace();}						
				try{result.setAppId(cursor.getString(cursor.getColumnIndex("appId")));}catch(Exception e){e.printStackTrace();}		
	
			}
			return result;
		}
	}
	
	public HashMap<String, HashMap<String,String>> getPageJson() {
		return mPageJson;
	}

	/**
	 * Returns the "params" entry, found by scanning the keys. It returns null when no page JSON is
	 * set or there is no such entry.
	 */
	public HashMap<String, String> getPageJsonParams() {

		if(mPageJson != null){
			for(String key :  mPageJson.keySet()){
				if(key.contentEquals("params")){
					return mPageJson.get(key);
				}
			}
		}
		return null;
	}

	/**
	 * The argument replaces the field outright. A later setPageJsonParams therefore writes into
	 * the caller's map, and a null argument leaves the field null.
	 */
	public void setPageJson(HashMap<String, HashMap<String,String>> pageJson) {
		if(mPageJson ==null )
			mPageJson = new HashMap<String, HashMap<String,String>>();
		this.mPageJson = pageJson;
	}

	/**
	 * Creates the outer map when it is missing, then replaces any earlier "params" entry.
	 */
	public void setPageJsonParams(HashMap<String, String> pageJsonParams) {

		if(mPageJson ==null )
			mPageJson = new HashMap<String, HashMap<String,String>>();

		mPageJson.put("params", pageJsonParams);
	}
	
	public String getBackgroundAudio() {
		return mBackgroundAudio;
	}

	public void setBackgroundAudio(String backgroundAudio) {
		this.mBackgroundAudio = backgroundAudio;
	}

	public long getTransitionAnimationDelay() {
		return mTransitionAnimationDelay;
	}

	public void setTransitionAnimationDelay(long transitionAnimationDelay) {
		this.mTransitionAnimationDelay = transitionAnimationDelay;
	}
	
	/**
	 * database, filterKey and filterValue pass unchanged between the map, the cursor and
	 * ContentValues; this class does not read their contents.
	 */
	public String getDatabase() {
		return mDatabase;
	}

	public void setDatabase(String database) {
		this.mDatabase = database;
	}

	public String getFilterValue() {
		return mFilterValue;
	}

	public void setFilterValue(String filterValue) {
		this.mFilterValue = filterValue;
	}

	public String getFilterKey() {
		return mFilterKey;
	}

	public void setFilterKey(String filterKey) {
		this.mFilterKey = filterKey;
	}


	/**
	 * Four direction flags, all false until getLockDirection sets those whose JSON value is 1.
	 */
	public static class PageLock{
		private boolean isLockLeft = false;
		private boolean isLockRight = false;
		private boolean isLockUp = false;
		private boolean isLockDown = false;
		
		
		/**
		 * @return the isLockLeft
		 */
		public boolean isLockLeft() {
			return isLockLeft;
		}
		/**
		 * @param isLockLeft the isLockLeft to set
		 */
		public void setLockLeft(boolean isLockLeft) {
			this.isLockLeft = isLockLeft;
		}
		/**
		 * @return the isLockRight
		 */
		public boolean isLockRight() {
			return isLockRight;
		}
		/**
		 * @param isLockRight the isLockRight to set
		 */
		public void setLockRight(boolean isLockRight) {
			this.isLockRight = isLockRight;
		}
		/**
		 * @return the isLockUp
		 */
		public boolean isLockUp() {
			return isLockUp;
		}
		/**
		 * @param isLockUp the isLockUp to set
		 */
		public void setLockUp(boolean isLockUp) {
			this.isLockUp = isLockUp;
		}
		/**
		 * @return the isLockDown
		 */
		public boolean isLockDown() {
			return isLockDown;
		}
		/**
		 * @param isLockDown the isLockDown to set
		 */
		public void setLockDown(boolean isLockDown) {
			this.isLockDown = isLockDown;
		}
	}
}
