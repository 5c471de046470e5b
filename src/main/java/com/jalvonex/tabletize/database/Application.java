/*
 * Defines the persisted model for one application record: the factory's cursorToDatabaseObject
 * turns a row of the "applications" table into an Application, getContentValues turns one back
 * into column values, and setFromJSONMap fills the simple fields from a parsed JSON map, including
 * a block of settings chosen by DeviceUtils.getDeviceSizeString(). Alongside the row data, the
 * object holds a tree of Document, Column, Page and Annotation objects, which callers attach
 * through addDocumentObject or setDocumentObjects. Lookup methods walk that tree by column number,
 * page number or page id, and free() clears it from the leaves up. Colour fields are kept as JSON
 * strings and are only turned into ints by TabletizeUtils when their getters are called.
 */
package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The id behind getId and setId is the inherited mId; getTableName and getColumnIdName tell the
 * base class which table and key column this object maps to.
 */
public class Application extends TabletizeDatabaseObject {
	private static final long serialVersionUID = -1339327202871609696L;

	/*
	 * Table Design
	 */

	public static final String TABLENAME = "applications";
	/**
	 * The primary key is autoincrement and getContentValues never puts it, so inserts get their id
	 * from SQLite; when loading from JSON, setFromJSONMap derives the id from a string hash
	 * instead.
	 */
	public static final String COLUMN_ID = "application_id";
	public static final String COLUMN_APPID = "appId";
	public static final String COLUMN_BASEURL = "baseUrl";
	/**
	 * Boolean flags are stored as INTEGER columns; the factory reads any nonzero value as true,
	 * and getContentValues writes Boolean values, which Android binds as 1 or 0.
	 */
	public static final String COLUMN_ISSTATUSBARHIDDEN = "isStatusBarHidden";
	public static final String COLUMN_DEFAULTORIENTATION = "defaultOrientation";
	public static final String COLUMN_ISCURRENT = "isCurrent";
	public static final String COLUMN_ISROTATIONENABLED = "isRotationEnabled";
	/**
	 * The SQL default here is 1, unlike a new Java object, whose boolean fields start false; the
	 * same holds for showLoadingLabel.
	 */
	public static final String COLUMN_ISSCROLLINGANIMATED = "isScrollingAnimated";
	public static final String COLUMN_ISZOOMINGENABLED = "isZoomingEnabled";
	/**
	 * Stored as "dd-MM-yyyy" text, so only the day survives a round trip through the table.
	 */
	public static final String COLUMN_LASTUPDATE = "lastUpdate";
	public static final String COLUMN_STARTDOCUMENT = "startDocument";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_STARTANN = "startannotation";
	public static final String COLUMN_CROPTYPE = "cropType";
	public static final String COLUMN_BACKGROUNDCOLOR = "backgroundColor";
	public static final String COLUMN_LOADING_BARCOLOR = "loadingBarColor";
	public static final String COLUMN_LOADING_BGCOLOR = "loadingBgColor";
	public static final String COLUMN_SHOWLOADINGLABEL = "showLoadingLabel";
	public static final String COLUMN_TRANSITION = "transition";
	public static final String COLUMN_TRANSITION_TIME = "transitionTime";
	public static final String COLUMN_FIRSTSOUND = "firstSound";
	public static final String COLUMN_SECONDSOUND = "secondSound";
	public static final String COLUMN_BACKGROUDAUDIO = "backgroundAudio";
	public static final String COLUMN_PLAYIFBACK = "playAudioIfAppInBackground";
	public static final String COLUMN_BACKGROUDIMAGE = "backgroundImage";
	public static final String COLUMN_MAINLANGUAGE = "mainLanguage";
	public static final String COLUMN_SUPPORTEDLANGUAGE = "languages";

	public static final String INDEX_NAME = "Application_idx";
	/**
	 * Indexes the primary key column.
	 */
	public static final String INDEX_CREATE = "create index " + INDEX_NAME + " ON "
			+ TABLENAME + "(" + COLUMN_ID + ");";

	// Database creation sql statement
	public static final String TABLE_CREATE = "create table "
			+ TABLENAME + "(" + COLUMN_ID
			+ " INTEGER primary key autoincrement, " + COLUMN_APPID + " TEXT, "
			+ COLUMN_BASEURL + " TEXT, " + COLUMN_ISSTATUSBARHIDDEN
			+ " INTEGER not NULL default 0, " 
			+ COLUMN_DEFAULTORIENTATION + " INTEGER not NULL default 0, "
			+ COLUMN_ISCURRENT + " INTEGER not null default 0, "
			+ COLUMN_ISROTATIONENABLED + " INTEGER not null default 0, "
			+ COLUMN_ISSCROLLINGANIMATED + " INTEGER not null default 1, "
			+ COLUMN_ISZOOMINGENABLED + " INTEGER not null default 0, "
			+ COLUMN_LASTUPDATE + " TIMESTAMP, " + COLUMN_STARTDOCUMENT
			+ " INTEGER not null default 0, " + COLUMN_TITLE + " TEXT, "
			+ COLUMN_VERSION + " INTEGER, " + COLUMN_STARTANN + " INTEGER, "
			+ COLUMN_CROPTYPE + " TEXT, "
			+ COLUMN_BACKGROUNDCOLOR + " TEXT, "
			+ COLUMN_LOADING_BARCOLOR + " TEXT, "
			+ COLUMN_LOADING_BGCOLOR + " TEXT, "
			+ COLUMN_SHOWLOADINGLABEL + " INTEGER not null default 1,"
			+ COLUMN_TRANSITION + " TEXT, "
			+ COLUMN_TRANSITION_TIME + " TEXT, "
			+ COLUMN_FIRSTSOUND + " TEXT, "
			+ COLUMN_SECONDSOUND + " TEXT, "
			+ COLUMN_BACKGROUDAUDIO + " TEXT, "
			+ COLUMN_BACKGROUDIMAGE + " TEXT, "
			+ COLUMN_MAINLANGUAGE + " TEXT, "
			+ COLUMN_SUPPORTEDLANGUAGE + " TEXT, "
			+ COLUMN_PLAYIFBACK + " INTEGER not null default 0 ); ";


	/*
	 * Object
	 */

	private String mAppId;
	private String mTitle;
	private String mBaseUrl;
	/**
	 * The loading bar color string in JSON format
	 */
	private String mLoadingBarColorJSON;
	/**
	 * The loading background color string in JSON format
	 */
	private String mLoadingBgColorJSON;
	/**
	 * The background color string in JSON format
	 */
	private String mBackgroundColorJSON;
	private String mBackgroudImage;
	private String mCropType;
	private String mMainLanguage;
	
	/**
	 * Holds the "languages" value as one unparsed string, exactly as read from the column or JSON.
	 */
	private String mSupportedLanguage;
	private boolean mIsStatusBarHidden;
	private boolean mIsScrollingAnimated;
	private boolean mIsRotationEnabled;
	private boolean mIsZoomingEnabled;
	private boolean mIsCurrent;
	private boolean mIsShowingLabel;
	/**
	 * Comes only from the device-specific JSON block or the column; this class stores the number
	 * without interpreting it.
	 */
	private int mDefaultOrientation;
	private int mStartDocument;
	
	/**
	 * From JSON it is parsed with Long.parseLong, so a non-numeric version makes setFromJSONMap
	 * throw.
	 */
	private long mVersion;
	private Date mLastUpdate;
	/**
	 * Persisted by getContentValues; setStartAnnotationObject copies the annotation's id here so
	 * the column stays in step with mStartAnnotationObject.
	 */
	private long mStartAnnotationId;
	private Annotation mStartAnnotationObject;
	/**
	 * Starts as an empty list, but free() and setDocumentObjects(null) leave it null;
	 * addDocumentObject, getPages, getPage(int, int, int), getColumn, getFirstPage and
	 * getAnnotations iterate it without a null check.
	 */
	private List<Document> mDocumentObjects = new ArrayList<Document>();
	/**
	 * The background audio for the app
	 */
	private String mBackgroudAudio;
	private String mFirstSound;
	private String mSecondSound;
	/**
	 * String representing the transition method the app uses
	 */
	private String mTransition;
	/**
	 * String representing the transition time the app will animate in
	 */
	private String mTransitionTime;

	/**
	 * Set and returned as the same reference; neither getContentValues nor the factory reads or
	 * writes it.
	 */
	private ArrayList<HashMap<String, String>> dbArray;
	/**
	 * Backed by the playAudioIfAppInBackground column and JSON key.
	 */
	private boolean mPlayIfBack;

	/**
	 * JSON key names used by setFromJSONMap; most match the column names, but the documents and
	 * source keys have no column and only KEY_APP_DOCUMENTS is visible outside this class.
	 */
	public static class Constants extends BaseConstants {
		/** The key used to define the backgroundimage string in the json application string */
		private static final String KEY_APP_BACKGROUNDIMAGE = "backgroundImage";
		private static final String KEY_APP_BACKGROUNDCOLOR = "backgroundColor";
		private static final String KEY_APP_BASEURL = "baseUrl";
		private static final String KEY_APP_STATUSBAR = "isStatusBarHidden";
		private static final String KEY_APP_ROTATIONENABLED = "isRotationEnabled";
		private static final String KEY_APP_SCROLLINGANIMATED = "isScrollingAnimated";
		private static final String KEY_APP_ZOOM = "isZoomingEnabled";
		private static final String KEY_APP_DEFAULTORIENTATION = "defaultOrientation";
		private static final String KEY_APP_LASTUPDATE = "lastUpdate";
		private static final String KEY_APP_STARTDOCUMENT = "startDocument";
		private static final String KEY_APP_TITLE = "title";
		private static final String KEY_APP_VERSION = "version";
		private static final String KEY_APP_MAINLANGUAGE = "mainLanguage";
		private static final String KEY_APP_SUPPORTEDLANGUAGE = "languages";
		/**
		 * Its value becomes the object id through String.hashCode(), not the column value.
		 */
		private static final String KEY_APP_ID = "application_id";
		public static final String KEY_APP_DOCUMENTS = "documents";
		/**
		 * Read from the first entry of the documents array to find a per-device source object.
		 */
		private static final String KEY_APP_SOURCE = "source";
		private static final String KEY_APP_IDSTRING = "appId";
		private static final String KEY_APP_CROP = "cropType";
		private static final String KEY_APP_LOADING_BARCOLOR = "loadingBarColor";
		private static final String KEY_APP_LOADING_BGCOLOR = "loadingBgColor";
		private static final String KEY_APP_SHOWLOADINGLABEL = "showLoadingLabel";
		private static final String KEY_APP_TRANSITION = "transition";
		private static final String KEY_APP_TRANSITION_TIME = "transitionTime";
		private static final String KEY_APP_FIRSTSOUND = "firstSound";
		private static final String KEY_APP_SECONDSOUND = "secondSound";
		private static final String KEY_APP_BAUDIO = "backgroundAudio";
		private static final String KEY_APP_PLAYIFBACK = "playAudioIfAppInBackground";
	}

	/**
	 * The 28-column projection; the factory returns null for any cursor whose column count differs
	 * from this array's length, so a query with a narrower projection yields no object.
	 */
	public static final String[] allColumns = { COLUMN_ID, COLUMN_APPID, COLUMN_BASEURL, 
		COLUMN_DEFAULTORIENTATION, COLUMN_ISCURRENT, COLUMN_ISROTATIONENABLED,
		COLUMN_ISSCROLLINGANIMATED, COLUMN_ISSTATUSBARHIDDEN, COLUMN_ISZOOMINGENABLED,
		COLUMN_LASTUPDATE, COLUMN_STARTDOCUMENT, COLUMN_TITLE, COLUMN_VERSION, 
		COLUMN_STARTANN, COLUMN_CROPTYPE, COLUMN_BACKGROUNDCOLOR, COLUMN_LOADING_BARCOLOR,
		COLUMN_LOADING_BGCOLOR, COLUMN_SHOWLOADINGLABEL, COLUMN_TRANSITION,
		COLUMN_TRANSITION_TIME, COLUMN_FIRSTSOUND, COLUMN_SECONDSOUND, COLUMN_BACKGROUDAUDIO,
		COLUMN_BACKGROUDIMAGE, COLUMN_MAINLANGUAGE, COLUMN_SUPPORTEDLANGUAGE,
		COLUMN_PLAYIFBACK};

	
	/**
	 * Stateless singleton; getFactory hands every caller the same instance.
	 */
	public static class ApplicationFactory extends DatabaseObjectFactory {
		private static final ApplicationFactory mInstance = new ApplicationFactory();
		
		public static DatabaseObjectFactory getFactory() {
			return mInstance;
		}

		@Override
		public Application cursorToDatabaseObject(Cursor cursor) {
			Application app = null;
			// An empty cursor or a mismatched projection returns null rather than throwing.
			if (cursor.getColumnCount() == allColumns.length && cursor.getCount() != 0) {
				
				app = new Application();
				
				try{
					app.setDefaultOrientation(cursor.getShort(cursor.getColumnIndex(COLUMN_DEFAULTORIENTATION)));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				
				try{
					app.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					// A 0 becomes false and any other value true; the boolean result picks the
					// public boolean overload of the setter.
					app.setIsCurrent(cursor.getShort(cursor.getColumnIndex(COLUMN_ISCURRENT)) == 0 ? false : true);
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setIsRotationEnabled(cursor.getShort(cursor.getColumnIndex(COLUMN_ISROTATIONENABLED)) == 0 ? false : true);
				}catch(Exception e){
					e.printStackTrace();
				}
				

				try{
					app.setIsScrollingAnimated(cursor.getShort(cursor.getColumnIndex(COLUMN_ISSCROLLINGANIMATED)) == 0 ? false : true);
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					// Unlike the other columns, a failure here is swallowed without printing
					// anything.
					app.setIsStatusBarHidden(cursor.getShort(cursor.getColumnIndex(COLUMN_ISSTATUSBARHIDDEN)) == 0 ? false : true);
				}catch(Exception e){
				}

				try{
					app.setIsZoomingEnabled(cursor.getShort(cursor.getColumnIndex(COLUMN_ISZOOMINGENABLED)) == 0 ? false : true);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					app.setPlayIfBack(cursor.getShort(cursor.getColumnIndex(COLUMN_PLAYIFBACK)) == 0 ? false : true);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					app.setTransition(cursor.getString(cursor.getColumnIndex(COLUMN_TRANSITION)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setTransitionTime(cursor.getString(cursor.getColumnIndex(COLUMN_TRANSITION_TIME)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setFirstSound(cursor.getString(cursor.getColumnIndex(COLUMN_FIRSTSOUND)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setSecondSound(cursor.getString(cursor.getColumnIndex(COLUMN_SECONDSOUND)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setBackgroudAudio(cursor.getString(cursor.getColumnIndex(COLUMN_BACKGROUDAUDIO)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setBackgroudImage(cursor.getString(cursor.getColumnIndex(COLUMN_BACKGROUDIMAGE)));
				}catch(Exception e){
					e.printStackTrace();
				}

				//LANGUAGE FROM HERE
				try{
					app.setMainLanguage(cursor.getString(cursor.getColumnIndex(COLUMN_MAINLANGUAGE)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setSupportedLanguage(cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORTEDLANGUAGE)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				// The stored text is parsed with the same pattern getContentValues writes, e.g.
				// "05-03-2014" becomes 5 March 2014 at midnight in the default time zone; a NULL
				// column leaves mLastUpdate null.
				try {
					SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
					if (cursor.getString(cursor.getColumnIndex(COLUMN_LASTUPDATE)) != null ) {
						app.setLastUpdate((df.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTUPDATE)))));
					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				
				try{
					app.setStartDocument(cursor.getInt(cursor.getColumnIndex(COLUMN_STARTDOCUMENT)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setVersion(cursor.getLong(cursor.getColumnIndex(COLUMN_VERSION)));
				}catch(Exception e){
					e.printStackTrace();
				}

				
				try{
					app.setBaseUrl(cursor.getString(cursor.getColumnIndex(COLUMN_BASEURL)));
				}catch(Exception e){
					e.printStackTrace();
				}

					
				try{
					app.setStartAnnotationId(cursor.getLong(cursor.getColumnIndex(COLUMN_STARTANN)));
				}catch(Exception e){
					e.printStackTrace();
				}

					
				try{
					app.setAppId(cursor.getString(cursor.getColumnIndex(COLUMN_APPID)));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					app.setCropType(cursor.getString(cursor.getColumnIndex(COLUMN_CROPTYPE)));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					app.setBackgroundColorJSON(cursor.getString(cursor.getColumnIndex(COLUMN_BACKGROUNDCOLOR)));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					app.setLoadingBarColorJSON(cursor.getString(cursor.getColumnIndex(COLUMN_LOADING_BARCOLOR)));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					app.setLoadingBGColorJSON(cursor.getString(cursor.getColumnIndex(COLUMN_LOADING_BGCOLOR)));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					// Read with getInt rather than getShort, but the zero test is the same.
					app.setIsShowingLabel(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOWLOADINGLABEL)) == 0 ? false : true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}			
			return app;
		}
		
	}
	
	/**
	 * All fields start at Java defaults, so scrolling animation and the loading label are false
	 * here although the table defaults them to 1.
	 */
	public Application(){
	}
	
	@Override
	public String getTableName() {
		return TABLENAME;
	}

	@Override
	public String getColumnIdName() {
		return COLUMN_ID;
	}
	
	public void setBackgroundColorJSON(String bColor){
		mBackgroundColorJSON = bColor;
	}
	
	public String getBackgroundColorJSON(){
		return mBackgroundColorJSON;
	}
	
	/**
	 * Returns the background color.
	 * @return The color or, if no color is provided, the default color which is transparent
	 */
	public int getBackgroundColor(){
		if (mBackgroundColorJSON == null) {
			return 0;
		}
		return TabletizeUtils.getColorFromJSON(mBackgroundColorJSON);
	}
	
	public void setLoadingBarColorJSON(String bColor){
		mLoadingBarColorJSON = bColor;
	}
	
	public String getLoadingBarColorJSON(){
		return mLoadingBarColorJSON;
	}
	
	/**
	 * Returns the loading bar color.
	 * Default is white
	 * @return The color or, if no color is provided, the default color
	 */
	public int getLoadingBarColor(){
		if (mLoadingBarColorJSON == null) {
			return 0xffffffff;
		}
		return TabletizeUtils.getColorFromJSON(mLoadingBarColorJSON);
	}
	
	public void setLoadingBGColorJSON(String bColor){
		mLoadingBgColorJSON = bColor;
	}
	
	public String getLoadingBGColorJSON(){
		return mLoadingBgColorJSON;
	}
	
	/**
	 * Returns the loading background color.
	 * Default is black
	 * @return The color or, if no color is provided, the default color
	 */
	public int getLoadingBGColor(){
		if (mLoadingBgColorJSON == null) {
			return 0xff000000;
		}
		return TabletizeUtils.getColorFromJSON(mLoadingBgColorJSON);
	}
	
	public String getCropTypeString(){
		return mCropType;
	}
	
	/**
	 * The string is trimmed and upper-cased with Locale.ENGLISH before Enum.valueOf, so "
	 * undefinedCrop " maps to UNDEFINEDCROP on any device locale; a string matching no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	public TabletizeUtils.TabletizeCropType getCropType(){
		return mCropType == null ? TabletizeUtils.TabletizeCropType.UNDEFINEDCROP : TabletizeUtils.TabletizeCropType.valueOf(mCropType.trim().toUpperCase(Locale.ENGLISH));
	}
	
	public void setCropType(String mCropType) {
		this.mCropType = mCropType;
	}

	public long getStartAnnotationId() {
		return mStartAnnotationId;
	}

	public void setStartAnnotationId(long mStartAnnotationId) {
		this.mStartAnnotationId = mStartAnnotationId;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}
	
	public Annotation getStartAnnotationObject(){
		return mStartAnnotationObject;
	}

	/**
	 * Links the annotation to this object using the current mId, so set the id first; the
	 * annotation's id is copied into mStartAnnotationId for persistence. Passing null clears the
	 * object but keeps the previous mStartAnnotationId.
	 */
	public void setStartAnnotationObject(Annotation startAnnotation){
		if(startAnnotation != null){
			startAnnotation.setAppId(mId);
			startAnnotation.setApplication(this);
			mStartAnnotationId = startAnnotation.getId();
		}
		mStartAnnotationObject = startAnnotation;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void setBaseUrl(String mBaseUrl) {
		this.mBaseUrl = mBaseUrl;
	}

	/**
	 * Sets the back-reference before adding; after free() the list is null, so a new list must be
	 * given through setDocumentObjects first.
	 */
	public void addDocumentObject(Document doc) {
		doc.setApplication(this);
		mDocumentObjects.add(doc);
	}
	
	public List<Document> getDocumentObjects(){
		return mDocumentObjects;
	}
	
	/**
	 * Stores the given list itself and points each document back at this object; null is accepted
	 * and leaves the application without a list.
	 */
	public void setDocumentObjects(List<Document> objects){
		if(objects != null){
			for(Document doc : objects){
				doc.setApplication(this);
			}
		}
		mDocumentObjects = objects;
	}
	
	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void setId(long id) {
		mId = id;
	}

	public boolean isStatusBarHidden() {
		return mIsStatusBarHidden;
	}

	/**
	 * The int overload serves setFromJSONMap, where Integer.parseInt yields an int; any nonzero
	 * value, e.g. "2", means hidden. The three other flags with int and boolean overloads work the
	 * same way.
	 */
	private void setIsStatusBarHidden(int mIsStatusBarClickable) {
		this.mIsStatusBarHidden = mIsStatusBarClickable != 0;
	}
	
	public void setIsStatusBarHidden(boolean mIsStatusBarClickable) {
		this.mIsStatusBarHidden = mIsStatusBarClickable;
	}

	public int getDefaultOrientation() {
		return mDefaultOrientation;
	}

	public void setDefaultOrientation(int mDefaultOrientation) {
		this.mDefaultOrientation = mDefaultOrientation;
	}

	public boolean isCurrent() {
		return mIsCurrent;
	}

	private void setIsCurrent(int mIsCurrent) {
		this.mIsCurrent = mIsCurrent != 0;
	}
	
	public void setIsCurrent(boolean mIsCurrent) {
		this.mIsCurrent = mIsCurrent;
	}

	public boolean isRotationEnabled() {
		return mIsRotationEnabled;
	}

	private void setIsRotationEnabled(int mIsRotationEnabled) {
		this.mIsRotationEnabled = mIsRotationEnabled != 0;
	}
	
	public void setIsRotationEnabled(boolean mIsRotationEnabled) {
		this.mIsRotationEnabled = mIsRotationEnabled;
	}

	public boolean isScrollingAnimated() {
		return mIsScrollingAnimated;
	}

	private void setIsScrollingAnimated(int mIsScrollingEnabled) {
		this.mIsScrollingAnimated = mIsScrollingEnabled != 0;
	}
	
	public void setIsScrollingAnimated(boolean mIsScrollingEnabled) {
		this.mIsScrollingAnimated = mIsScrollingEnabled;
	}

	public boolean isZoomingEnabled() {
		return mIsZoomingEnabled;
	}

	private void setIsZoomingEnabled(int mIsZoomingEnabled) {
		this.mIsZoomingEnabled = mIsZoomingEnabled != 0;
	}
	
	public void setIsZoomingEnabled(boolean mIsZoomingEnabled) {
		this.mIsZoomingEnabled = mIsZoomingEnabled;
	}

	public Date getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(Date mLastUpdate) {
		this.mLastUpdate = mLastUpdate;
	}

	public int getStartDocument() {
		return mStartDocument;
	}

	public void setStartDocument(int mStartDocument) {
		this.mStartDocument = mStartDocument;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public long getVersion() {
		return mVersion;
	}

	public void setVersion(long mVersion) {
		this.mVersion = mVersion;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		// When no date is set, the current time is stored on the object but not put into values,
		// so this call leaves the column out and only a later call writes the date.
		if(getLastUpdate() == null){
			setLastUpdate(new Date(new Date().getTime()));
		}else{
			// Formats with the pattern the factory parses, e.g. 5 March 2014 becomes "05-03-2014";
			// the time of day is dropped.
			values.put(COLUMN_LASTUPDATE, df.format(getLastUpdate()));
		}
		
		values.put(COLUMN_BASEURL, getBaseUrl());
		values.put(COLUMN_DEFAULTORIENTATION, getDefaultOrientation());
		values.put(COLUMN_ISCURRENT, isCurrent());
		values.put(COLUMN_ISROTATIONENABLED, isRotationEnabled());
		values.put(COLUMN_ISSCROLLINGANIMATED, isScrollingAnimated());
		values.put(COLUMN_ISSTATUSBARHIDDEN, isStatusBarHidden());
		values.put(COLUMN_ISZOOMINGENABLED, isZoomingEnabled());
		values.put(COLUMN_STARTDOCUMENT, getStartDocument());
		values.put(COLUMN_TITLE, getTitle());
		values.put(COLUMN_VERSION, getVersion());
		values.put(COLUMN_STARTANN, getStartAnnotationId());
		values.put(COLUMN_APPID, getAppId());
		values.put(COLUMN_CROPTYPE, getCropTypeString());
		values.put(COLUMN_BACKGROUNDCOLOR, getBackgroundColorJSON());
		values.put(COLUMN_LOADING_BARCOLOR, getLoadingBarColorJSON());
		values.put(COLUMN_LOADING_BGCOLOR, getLoadingBGColorJSON());
		values.put(COLUMN_SHOWLOADINGLABEL, isShowingLabel());
		values.put(COLUMN_TRANSITION, getTransition());
		values.put(COLUMN_TRANSITION_TIME, getTransitionTime());
		values.put(COLUMN_FIRSTSOUND, getFirstSound());
		values.put(COLUMN_SECONDSOUND, getSecondSound());
		values.put(COLUMN_BACKGROUDAUDIO, getBackgroudAudio());
		values.put(COLUMN_BACKGROUDIMAGE, getBackgroudImage());
		values.put(COLUMN_PLAYIFBACK, isPlayAudioIfBack());
		values.put(COLUMN_MAINLANGUAGE, getMainLanguage());
		values.put(COLUMN_SUPPORTEDLANGUAGE, getSupportedLanguage());
		
		return values;
	}

	/**
	 * Populate the object from a map created by a JSON object string. This is used when parsing the JSON document.
	 * Note this only populates simple attributes (ints/strings/dates). This method does not create annotations or documents. 
	 * @throws Exception 
	 */
	@Override
	public void setFromJSONMap(HashMap<String, String> jsonMap) throws Exception {
		String value;
		if((value = jsonMap.get(Constants.KEY_APP_ID)) != null) {
			// The id is the string's hash, e.g. "abc" gives 96354; hashes can be negative or
			// collide.
			setId(value.hashCode());
		}
		if((value = jsonMap.get(Constants.KEY_APP_LASTUPDATE)) != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
			setLastUpdate(df.parse(value));
		}
		if((value = jsonMap.get(Constants.KEY_APP_TITLE)) != null) {
			setTitle(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_VERSION)) != null) {
			setVersion(Long.parseLong(value));
		}
		if((value = jsonMap.get(Constants.KEY_APP_IDSTRING)) != null) {
			setAppId(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_BASEURL)) != null) {
			setBaseUrl(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_SHOWLOADINGLABEL)) != null) {
			// This top-level value can be overridden by the same key in the device-specific block,
			// which is applied later.
			setIsShowingLabel(Integer.parseInt(value) == 0 ? false : true);
		}
		if((value = jsonMap.get(Constants.KEY_APP_PLAYIFBACK)) != null) {
			setPlayIfBack(Integer.parseInt(value) == 0 ? false : true);
		}
		if((value = jsonMap.get(Constants.KEY_APP_LOADING_BARCOLOR)) != null) {
			setLoadingBarColorJSON(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_LOADING_BGCOLOR)) != null) {
			setLoadingBGColorJSON(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_BACKGROUNDCOLOR)) != null) {
			setBackgroundColorJSON(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_BACKGROUNDIMAGE)) != null) {
			setBackgroudImage(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_MAINLANGUAGE)) != null) {
			setMainLanguage(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_SUPPORTEDLANGUAGE)) != null) {
			setSupportedLanguage(value);
		}
		// The documents array is not stored; only the first document's source object is checked
		// for an entry matching this device's size, and a missing entry throws an Exception
		// carrying the localized error_nodevice text. Because the check sits here, such a throw
		// leaves the transition, sound and device settings below unset.
		if((value = jsonMap.get(Constants.KEY_APP_DOCUMENTS)) != null) {
			List<HashMap<String, String>> listdocument = JSONUtils.jsonArrayStringToMap(value);
			String source = listdocument.get(0).get(Constants.KEY_APP_SOURCE);
			HashMap<String, String> sourceMap = JSONUtils.jsonObjectStringToMap(source);
			String deviceJson = sourceMap.get(DeviceUtils.getDeviceSizeString());
			if (deviceJson == null) {
				throw new Exception(TabletizeApplication.getContext().getString(R.string.error_nodevice));
			}
		}
		if((value = jsonMap.get(Constants.KEY_APP_TRANSITION)) != null) {
			setTransition(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_TRANSITION_TIME)) != null) {
			setTransitionTime(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_FIRSTSOUND)) != null) {
			setFirstSound(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_SECONDSOUND)) != null) {
			setSecondSound(value);
		}
		if((value = jsonMap.get(Constants.KEY_APP_BAUDIO)) != null) {
			setBackgroudAudio(value);
		}
		
		// Parse the device specific things
		HashMap<String, String> deviceMap = JSONUtils.jsonObjectStringToMap(jsonMap.get(DeviceUtils.getDeviceSizeString()));
		if (deviceMap != null) {

			if((value = deviceMap.get(Constants.KEY_APP_DEFAULTORIENTATION)) != null) {
				setDefaultOrientation(Integer.parseInt(value));
			}
			if((value = deviceMap.get(Constants.KEY_APP_ROTATIONENABLED)) != null) {
				// Integer.parseInt returns an int, so the private int overloads run and any
				// nonzero value means enabled.
				setIsRotationEnabled(Integer.parseInt(value));
			}
			if((value = deviceMap.get(Constants.KEY_APP_SCROLLINGANIMATED)) != null) {
				setIsScrollingAnimated(Integer.parseInt(value));
			}
			if((value = deviceMap.get(Constants.KEY_APP_STATUSBAR)) != null) {
				setIsStatusBarHidden(Integer.parseInt(value));
			}
			if((value = deviceMap.get(Constants.KEY_APP_ZOOM)) != null) {
				setIsZoomingEnabled(Integer.parseInt(value));
			}
			if((value = deviceMap.get(Constants.KEY_APP_STARTDOCUMENT)) != null) {
				setStartDocument(Integer.parseInt(value));
			}
			if((value = deviceMap.get(Constants.KEY_APP_CROP)) != null) {
				setCropType(value);
			}
			// Applied after the top-level key, so the device value wins when both are present.
			if((value = deviceMap.get(Constants.KEY_APP_SHOWLOADINGLABEL)) != null) {
				setIsShowingLabel(Integer.parseInt(value) == 0 ? false : true);
			}

		}

	}



	/**
	 * docIndex is not used; every document is searched for columns numbered colIndex, and the
	 * first such column holding a page numbered pageIndex supplies its annotation list, which is
	 * returned directly. Returns null when nothing matches.
	 */
	public List<Annotation> getAnnotations(int docIndex, int colIndex,
			int pageIndex) {
		for (Document doc : getDocumentObjects()) {
		
			for (Column col : doc.getColumnObjects()) {

				if(col.getNumber() == colIndex){

					for (Page page : col.getPageObjects()) {
						if(page.getNumber() == pageIndex){
							return page.getAnnotationObjects();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Flattens the tree in document, column, page order into a new list holding the same Page
	 * objects.
	 */
	public List<Page> getPages(){
		
		List<Page> pages = new ArrayList<Page>();
		
		for (Document doc : getDocumentObjects()) {
		
			for (Column col : doc.getColumnObjects()) {

				for (Page page : col.getPageObjects()) {
					pages.add(page);
				}
			}
		}
		
		return pages;
	}
	
	/**
	 * Same search as getAnnotations but returns the Page itself; docIndex is not used.
	 */
	public Page getPage(int docIndex, int colIndex, int pageIndex) {
		for (Document doc : getDocumentObjects()) {
			for (Column col : doc.getColumnObjects()) {
				if(col.getNumber() == colIndex){
					for (Page page : col.getPageObjects()) {
						if(page.getNumber() == pageIndex){
							return page;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Gets the first page of the document
	 * @return The {@link Page} object or null if it does not exist
	 */
	public Page getFirstPage(){
		Page result = null;
		for (Document doc : getDocumentObjects()) {
			for (Column col : doc.getColumnObjects()) {
				for (Page page : col.getPageObjects()) {
					return page;
				}
			}
		}
		return result;
	}

	/**
	 * Finds a page by its id, ignoring case
	 */
	public Page getPage(int docIndex, String pageId) {
		if (getDocumentObjects() != null) {
			for (Document doc : getDocumentObjects()) {
				if (doc.getColumnObjects() == null)
					return null;
				for (Column col : doc.getColumnObjects()) {

					if (col.getPageObjects() == null)
						return null;
					for (Page page : col.getPageObjects()) {
						if (page.getPageId().equalsIgnoreCase(pageId)) {
							return page;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first column numbered colIndex in any document; docIndex is not used.
	 */
	public Column getColumn(int docIndex, int colIndex) {
		for (Document doc : getDocumentObjects()) {
			for (Column col : doc.getColumnObjects()) {

				if(col.getNumber() == colIndex){
					return col;
				}
			}
		}
		return null;
	}
	
	/**
	 * docNumber is not used; the result is the first document, or null when the list is null or
	 * empty.
	 */
	public Document getDocumentByNumber(int docNumber){
		if (getDocumentObjects() != null) {
			Iterator<Document> it = mDocumentObjects.iterator();
			// No support for multiple documents yet
			if (it.hasNext()) {
				return it.next();
			}
		}
		return null;
	}
	
	/**
	 * Clears each list before dropping it. Because setDocumentObjects stores the caller's list
	 * itself, any other holder of that document list, or of the column and page lists, sees them
	 * emptied too.
	 */
	public void free(){
		if (getDocumentObjects() != null) {
			for (Document doc : getDocumentObjects()) {
				if (doc.getColumnObjects() != null) {
					for (Column col : doc.getColumnObjects()) {
						if (col.getPageObjects() != null) {
							for (Page page : col.getPageObjects()) {
								if(page.getAnnotationObjects() != null){
									page.getAnnotationObjects().clear();
									page.setAnnotationObjects(null);
								}
							}
							col.getPageObjects().clear();
							col.setPageObjects(null);
						}
					}
					doc.getColumnObjects().clear();
					doc.setColumnObject(null);
				}
			}
			getDocumentObjects().clear();
			// With null the back-reference loop is skipped and the list field becomes null.
			setDocumentObjects(null);
		}
	}

	public boolean isShowingLabel() {
		return mIsShowingLabel;
	}
	
	public void setIsShowingLabel(boolean isShowingLabel){
		mIsShowingLabel = isShowingLabel;
	}

	public String getTransition() {
		return mTransition;
	}

	public void setTransition(String mTransition) {
		this.mTransition = mTransition;
	}

	public String getTransitionTime() {
		return mTransitionTime;
	}

	public void setTransitionTime(String mTransitionTime) {
		this.mTransitionTime = mTransitionTime;
	}

	public String getFirstSound() {
		return mFirstSound;
	}

	public void setFirstSound(String mFirstSound) {
		this.mFirstSound = mFirstSound;
	}

	public String getSecondSound() {
		return mSecondSound;
	}

	public void setSecondSound(String mSecondSound) {
		this.mSecondSound = mSecondSound;
	}

	public boolean isPlayAudioIfBack() {
		return mPlayIfBack;
	}

	public void setPlayIfBack(boolean mPlayIfBack) {
		this.mPlayIfBack = mPlayIfBack;
	}

	public String getBackgroudAudio() {
		return mBackgroudAudio;
	}

	public void setBackgroudAudio(String backgroudAudio) {
		this.mBackgroudAudio = backgroudAudio;
	}

	/**
	 * Keeps the given list reference as is; nothing in this class persists it.
	 */
	public void setDbArray(ArrayList<HashMap<String, String>> db_list) {
		this.dbArray= db_list;
		
	}

	public ArrayList<HashMap<String, String>> getDbArray() {
		return dbArray;
	}

	public String getBackgroudImage() {
		return mBackgroudImage;
	}

	public void setBackgroudImage(String mBackgroudImage) {
		this.mBackgroudImage = mBackgroudImage;
	}
	
	public String getMainLanguage() {
		return mMainLanguage;
	}
	
	public void setMainLanguage(String language) {
		this.mMainLanguage = language;
	}
	
	public String getSupportedLanguage() {
		return mSupportedLanguage;
	}
	
	public void setSupportedLanguage(String supportedLanguage) {
		this.mSupportedLanguage = supportedLanguage;
	}
}
