/*
 * Maps one annotation between a SQLite row, a JSON key/value map and a runtime view. Rows are read
 * back by AnnotationFactory.cursorToDatabaseObject and written with getContentValues, while server
 * data arrives through setFromJSONMap. Nested JSON such as data, params, magnets, padding, map,
 * events and resources is kept in parsed collections and turned back into JSON text only when
 * saved. buildView then uses the stored type and modal flag to pick a view class by reflection and
 * build it with this object. Scale, PDF matrix, shown state, UUID and the Page/Application
 * references live only in memory.
 */
package com.jalvonex.tabletize.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.commons.AnnotationAnimation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * This class is used to store annotation
 */
public class Annotation extends TabletizeDatabaseObject {
	public static final String TABLENAME = "annotations";

	public static final String COLUMN_ID = "annotationId";
	public static final String COLUMN_DATA = "data";
	public static final String COLUMN_DATASOURCE = "dataSource";
	public static final String COLUMN_WIDTH = "width";
	public static final String COLUMN_HEIGHT = "height";
	public static final String COLUMN_X = "x";
	public static final String COLUMN_Y = "y";
	
	public static final String COLUMN_ISMODAL = "isModal";
	public static final String COLUMN_PARAMS = "params";
	public static final String COLUMN_EVENTS = "events";
    public static final String COLUMN_MAP = "map";
	public static final String COLUMN_LANGUAGE = "language";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ZINDEX = "zIndex";
	public static final String COLUMN_HIDDEN = "hidden";
	public static final String COLUMN_ACTIVITY = "activity";
	public static final String COLUMN_ANIMATION_IN = "animation";
	public static final String COLUMN_ANIMATION_OUT = "animationOut";
	public static final String COLUMN_NOTIFICATIONTYPE = "notificationType";
	public static final String COLUMN_ISSTICKY = "isSticky";
	public static final String COLUMN_RESOURCES = "resources";
	public static final String COLUMN_SHOW_ONCE = "showonce";
    public static final String COLUMN_MAGNETS = "magnets";
    public static final String COLUMN_PADDING = "padding";
	public static final String COLUMN_GROUP_UID = "groupUid";
	
	/**
	 * Reading a row depends on this array: cursorToDatabaseObject returns null unless the cursor
	 * has exactly as many columns as this array (27). A new column must be added here as well as
	 * in TABLE_CREATE. Values are looked up by name, so the order here does not matter when
	 * reading.
	 */
	public static final String[] allColumns = { COLUMN_ID, COLUMN_DATA, COLUMN_DATASOURCE,
		COLUMN_HEIGHT, COLUMN_WIDTH, 
		COLUMN_ISMODAL, COLUMN_PARAMS, COLUMN_MAGNETS, COLUMN_PADDING, COLUMN_EVENTS, COLUMN_LANGUAGE, COLUMN_RESOURCES, COLUMN_TYPE, 
		COLUMN_X, COLUMN_Y, COLUMN_ZINDEX, "page_id", COLUMN_SHOW_ONCE, COLUMN_HIDDEN, COLUMN_ACTIVITY, COLUMN_ANIMATION_IN, COLUMN_ANIMATION_OUT, "application_id", COLUMN_NOTIFICATIONTYPE, COLUMN_ISSTICKY, COLUMN_MAP, COLUMN_GROUP_UID};
    
    public static final String INDEX_NAME = "Annotation_idx";
	/**
	 * The index covers the same column as the autoincrement primary key.
	 */
	public static final String INDEX_CREATE = "create index " + INDEX_NAME + " ON " + TABLENAME + "(" + COLUMN_ID + ");";
		
	/**
	 * Flags are INTEGER columns defaulting to 0, so a row inserted without them reads back as
	 * false. Deleting the owning application or page row cascades to its annotations, but only
	 * when SQLite foreign key enforcement is switched on for the connection.
	 */
	public static final String TABLE_CREATE = "create table "
			 + TABLENAME 
			 + "(" + COLUMN_ID + " INTEGER primary key autoincrement, " +
			         COLUMN_DATA + " TEXT, " +
			         COLUMN_DATASOURCE + " TEXT, " +
			         COLUMN_HEIGHT + " INTEGER not NULL default 0, " +  
			         COLUMN_WIDTH + " INTEGER not NULL default 0, " + 
			         COLUMN_X + " INTEGER not NULL default 0, " + 
			         COLUMN_Y + " INTEGER not NULL default 0, " +  
			         COLUMN_ZINDEX + " INTEGER not NULL default 0, " +  
			         COLUMN_ISMODAL + " INTEGER not NULL default 0, " + 
			         COLUMN_PARAMS + " TEXT, " +
			         COLUMN_MAGNETS + " TEXT, " +  
                     COLUMN_PADDING + " TEXT, " +
			         COLUMN_EVENTS + " TEXT, " +
			         COLUMN_LANGUAGE + " TEXT, " +
			         COLUMN_RESOURCES + " TEXT, " +
			         COLUMN_TYPE + " TEXT, " + 
			         COLUMN_SHOW_ONCE + " INTEGER not NULL default 0, " +
			         COLUMN_HIDDEN + " INTEGER not NULL default 0, " +
			         "page_id" + " INTEGER, " +
			         COLUMN_ACTIVITY + " TEXT, " + 
			         COLUMN_ANIMATION_IN + " TEXT, " + 
			         COLUMN_ANIMATION_OUT + " TEXT, " +
			         COLUMN_NOTIFICATIONTYPE + " TEXT, " +
			         COLUMN_ISSTICKY + " INTEGER not NULL default 0, " +
			         COLUMN_MAP + " TEXT, " +
			         COLUMN_GROUP_UID + " TEXT, " +
			         "application_id" + " INTEGER," +
			         
			         " FOREIGN KEY(" + "application_id" + ") REFERENCES " + "applications" + 
							"(" + "application_id" + ") ON DELETE CASCADE" + 

						", FOREIGN KEY(" + "page_id" + ") REFERENCES " + "pages" + 
							"(" + "page_id" + ") ON DELETE CASCADE " +
					"); ";
					 
	private static final long serialVersionUID = 1266698775749317602L;
	/**
	 * Set from the showonce column or the "showOnce" JSON key. Those two names differ in case, so
	 * each source must use its own constant.
	 */
	private boolean mIsShowOnce;
	private boolean mIsModal;
	/**
	 * Runtime-only flag with no column, so it resets to false whenever the annotation is reloaded
	 * from the database.
	 */
	private boolean mIsShowed;
	private boolean mIsSticky;
	private List<String> mResources;
	private HashMap<String,String> mParams;
    /**
     * Stored in the "data" column but read from the "datas" JSON key. getData creates it on first
     * access, so callers never see null.
     */
    private HashMap<String,String> mData;
    private HashMap<String,String> mMagnets;
    private HashMap<String,String> mPadding;
    private HashMap<String,String> mMap;
    private String language;
    private String mDataSource;
	private List<HashMap<String,String>> mEvents;
	private String mType;
	private int mWidth;
	private int mHeight;
	private int mX;
	private int mY;
	private int mZIndex;
	/**
	 * Only these ids are persisted. The Page and Application references below must be set again by
	 * callers after loading.
	 */
	private long mPageId;
	private long mAppId;
	/**
	 * Neither the scale nor the PDF matrix has a column or JSON key, so both exist only for the
	 * lifetime of this instance.
	 */
	private float mScale;
	private boolean mHidden;
	private Page mPage;
	private Application mApplication;
	private String mActivity;
	private String mAnimationInJSON;
	private String mAnimationOutJSON;
	private String mNotificationType;
	/**
	 * Generated lazily by getUUID and never written to the database, so a reloaded annotation gets
	 * a new value.
	 */
	private String mUuid;
	private String mGroupUid;
   
    /**
     * Starts as an empty list, so addAnnotationObject works before any setter call.
     * setAnnotationObjects replaces the list itself rather than copying into it.
     */
    private List<Annotation> mAnnotationObjects = new ArrayList<Annotation>();
	private Matrix mPdfScaleMatrix;
	
	public String getTableName(){
		return TABLENAME;
	}

	public String getColumnIdName(){
		return COLUMN_ID;
	}
	
	public boolean isSticky() {
		return mIsSticky;
	}

	public void setIsSticky(boolean mIsSticky) {
		this.mIsSticky = mIsSticky;
	}

	public HashMap<String,String> getMap() {
		return mMap;
	}

	public void setMap(HashMap<String,String> mMap) {
		this.mMap = mMap;
	}
    
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}    

	public String getGroupUid() {
		return mGroupUid;
	}

	public void setGroupUid(String groupUid) {
		mGroupUid = groupUid;
	}

	/**
	 * The first call creates a random UUID, and later calls on the same instance return that same
	 * string.
	 */
	public String getUUID(){
		if(mUuid == null){
			mUuid = UUID.randomUUID().toString();
		}
		return mUuid;
	}
	
	public String getNotificationType() {
		return mNotificationType;
	}

	public void setNotificationType(String mNotificationType) {
		this.mNotificationType = mNotificationType;
	}

	public Application getApplication() {
		return mApplication;
	}

	public void setApplication(Application mApplication) {
		this.mApplication = mApplication;
	}
	
	public long getAppId(){
		return mAppId;
	}
	
	public void setAppId(long mAppId){
		this.mAppId = mAppId;
	}
	
	/**
	 * Parses the stored JSON into a fresh AnnotationAnimation on every call. Returns null when no
	 * entry animation was set, so callers must check for null before animating.
	 */
	public AnnotationAnimation getAnimationIn(){
		if(mAnimationInJSON == null){
			return null;
		}
		return new AnnotationAnimation(mAnimationInJSON);
	}
	
	public AnnotationAnimation getAnimationOut(){
		if(mAnimationOutJSON == null){
			return null;
		}
		return new AnnotationAnimation(mAnimationOutJSON);
	}
	
	public String getAnimationInJSON(){
		return mAnimationInJSON;
	}
	
	public void setAnimationInJSON(String mAnimationInJSON){
		this.mAnimationInJSON = mAnimationInJSON;
	}
	
	public String getAnimationOutJSON(){
		return mAnimationOutJSON;
	}
	
	public void setAnimationOutJSON(String mAnimationOutJSON){
		this.mAnimationOutJSON = mAnimationOutJSON;
	}

	public Page getPage() {
		return mPage;
	}

	public void setPage(Page mPage) {
		this.mPage = mPage;
	}

	public String getActivity() {
		return mActivity;
	}

	public void setActivity(String mActivity) {
		this.mActivity = mActivity;
	}

	public boolean isShowed() {
		return mIsShowed;
	}

	public void setIsShowed(boolean mIsShowed) {
		this.mIsShowed = mIsShowed;
	}
	
	public boolean isShowOnce() {
		return mIsShowOnce;
	}

	/**
	 * Any nonzero value means true. For example, 0 gives false and both 1 and 2 give true. This
	 * matches how the flag is stored as an INTEGER column.
	 */
	public void setIsShowOnce(int mIsShowOnce) {
		this.mIsShowOnce = !(mIsShowOnce == 0);
	}

    public void setIsShowOnce(boolean mIsShowOnce) {
        this.mIsShowOnce = mIsShowOnce;
    }

	
	public float getScale() {
		return mScale;
	}

	public void setScale(float mScale) {
		this.mScale = mScale;
	}

	/**
	 * Starts from an empty list, so any exception from parsing or from the ArrayList cast is
	 * printed and an empty list comes back instead of null.
	 */
	private ArrayList<String> parseResources(String jsonResources){
		ArrayList<String> resources = new ArrayList<String>();
		try{
			resources = (ArrayList<String>)JSONUtils.jsonArrayStringToList(jsonResources);
		}catch(Exception e){
			e.printStackTrace();
		}
		return resources;
	}
	

	@Override
	public void setId(long id) {
		this.mId = id;
	}

	@Override
	public long getId() {
		return this.mId;
	}
	
	public long getPageId(){
		return mPageId;
	}
	
	public void setPageId(long pageId){
		this.mPageId = pageId;
	}
	
	/**
	 * Lazily creates an empty map, so getContentValues always has a map to serialize for the data
	 * column.
	 */
	public HashMap<String,String> getData() {
		if(mData == null){
			mData = new HashMap<String, String>();
		}
		return mData;
	}
	public void setData(HashMap<String,String> data) {
		this.mData = data;
	}

	public String getDataSource() {
		return mDataSource;
	}
	public void setDataSource(String dataSource) {
		this.mDataSource = dataSource;
	}
	
	
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int height) {
		this.mHeight = height;
	}
	
	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int width) {
		this.mWidth = width;
	}
	
	public boolean isModal() {
		return mIsModal;
	}

	/**
	 * Private int form used by setFromJSONMap: nonzero means modal. Integer.parseInt runs before
	 * this call, so a value such as "true" throws instead of reaching it.
	 */
	private void setIsModal(int isModal) {
		this.mIsModal = !(isModal == 0);
	}

    public void setIsModal(boolean isModal) {
        this.mIsModal = isModal;
    }

	/**
	 * Lazily creates an empty map in the same way as getData, so params is never null for callers.
	 */
	public HashMap<String,String> getParams() {
		if(mParams == null){
			mParams = new HashMap<String, String>();
		}
		return mParams;
	}
	public void setParams(HashMap<String,String> params) {
		this.mParams = params;
	}
	
	/**
	 * May be null when the events column was empty or failed to parse. getContentValues then
	 * stores NULL for events.
	 */
	public List<HashMap<String,String>> getEvents() {
		return mEvents;
	}
	
	public void setEvents(List<HashMap<String,String>> events) {
		this.mEvents = events;
	}
	
	public List<String> getResources() {
		return mResources;
	}
	
	public void setResources(List<String> resources) {
		this.mResources = resources;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public int getX() {
		return mX;
	}
	public void setX(int x) {
		this.mX = x;
	}

	public int getY() {
		return mY;
	}
	public void setY(int y) {
		this.mY = y;
	}

	public int getZIndex() {
		return mZIndex;
	}
	public void setZIndex(int zIndex) {
		this.mZIndex = zIndex;
	}

	public List<Annotation> getAnnotationObjects() {
		return mAnnotationObjects;
	}

	public void setAnnotationObjects(List<Annotation> annotationObjects) {
		this.mAnnotationObjects = annotationObjects;
	}
	
	public void addAnnotationObject(Annotation ao){
		mAnnotationObjects.add(ao);
	}
	
	/**
	 * Shared singleton: getFactory always returns the same instance, which keeps no state between
	 * calls.
	 */
	public static class AnnotationFactory extends DatabaseObjectFactory{
		private static final AnnotationFactory mInstance = new AnnotationFactory();

		public static final DatabaseObjectFactory getFactory(){
			return mInstance;
		}

		@Override
		public Annotation cursorToDatabaseObject(Cursor cursor) {
			Annotation ann = null;
			if(cursor.getColumnCount() == allColumns.length && cursor.getCount() != 0){
				ann = new Annotation();
                
                String strdata = null;
				
				// Each column is read in its own try block, so one bad or missing column leaves
				// that field at its default and the rest of the row still loads.
				try {
					ann.setDataSource(cursor.getString(cursor.getColumnIndex(COLUMN_DATASOURCE)));
				} catch (Exception e) {
				}
				
				try {
					strdata = cursor.getString(cursor.getColumnIndex(COLUMN_DATA));
                    if(strdata != null){
                        ann.setData(JSONUtils.jsonObjectStringToMap(strdata));
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}

                try{
                    String str = cursor.getString(cursor.getColumnIndex(COLUMN_MAGNETS));
                    if(str != null){
                        ann.setMagnets(JSONUtils.jsonObjectStringToMap(str));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    String str = cursor.getString(cursor.getColumnIndex(COLUMN_PADDING));
                    if(str != null){
                        ann.setPadding(JSONUtils.jsonObjectStringToMap(str));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

				// Unlike the other JSON columns there is no null check here. A NULL events value
				// reaches the parser, and any exception it throws is printed and leaves events
				// unset.
				try{
					strdata = cursor.getString(cursor.getColumnIndex(COLUMN_EVENTS));
					ann.setEvents(JSONUtils.jsonArrayStringToMap(strdata));
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					strdata = cursor.getString(cursor.getColumnIndex(COLUMN_MAP));
                    if(strdata != null){
                        ann.setMap(JSONUtils.jsonObjectStringToMap(strdata));
                    }
				}catch(Exception e){
					e.printStackTrace();
				}
				
				try{
					ann.setLanguage(cursor.getString(cursor.getColumnIndex(COLUMN_LANGUAGE)));
				} catch(Exception e){
					e.printStackTrace();
				}

				try{
					ann.setGroupUid(cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_UID)));
				} catch(Exception e){
					e.printStackTrace();
				}				
				
				try {
					ann.setHeight(cursor.getInt(cursor.getColumnIndex(COLUMN_HEIGHT)));
				} catch (Exception e) {}

				try {
					ann.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
				} catch (Exception e) {}

				// Flags are read as short and compared with 0, so any nonzero stored value becomes
				// true.
				try {
					ann.setIsModal(cursor.getShort(cursor.getColumnIndex(COLUMN_ISMODAL)) != 0);
				} catch (Exception e) {}

				try {
					ann.setIsShowOnce(cursor.getShort(cursor.getColumnIndex(COLUMN_SHOW_ONCE)) != 0);
				} catch (Exception e) {}
				
				try {
					ann.setHidden(cursor.getShort(cursor.getColumnIndex(COLUMN_HIDDEN)) != 0);
				} catch (Exception e) {}

				try {
					ann.setPageId(cursor.getLong(cursor.getColumnIndex("page_id")));
				} catch (Exception e) {}

				try {
					ann.setAppId(cursor.getLong(cursor.getColumnIndex("application_id")));
				} catch (Exception e) {}

				try{
					strdata = cursor.getString(cursor.getColumnIndex(COLUMN_PARAMS));
                    if(strdata != null){
                        ann.setParams(JSONUtils.jsonObjectStringToMap(strdata));
                    }
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					strdata = cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCES));
                    if(strdata != null){
                        // Stored resources go straight to setResources without the empty-list
                        // fallback of parseResources, so a failed parse leaves resources null.
                        ann.setResources(JSONUtils.jsonArrayStringToList(strdata));
                    }
				}catch(Exception e){
					e.printStackTrace();
				}

				try {
					ann.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
				} catch (Exception e) {}

				
				try {
					ann.setWidth(cursor.getInt(cursor.getColumnIndex(COLUMN_WIDTH)));
				} catch (Exception e) {}

				try {
					ann.setX(cursor.getInt(cursor.getColumnIndex(COLUMN_X)));
				} catch (Exception e) {}

				try {
					ann.setY(cursor.getInt(cursor.getColumnIndex(COLUMN_Y)));
				} catch (Exception e) {}

				try {
					ann.setZIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_ZINDEX)));
				} catch (Exception e) {}
				
				try {
					ann.setActivity(cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY)));
				} catch (Exception e) {}

				try {
					ann.setAnimationInJSON(cursor.getString(cursor.getColumnIndex(COLUMN_ANIMATION_IN)));
				} catch (Exception e) {}
				
				try {
					ann.setAnimationOutJSON(cursor.getString(cursor.getColumnIndex(COLUMN_ANIMATION_OUT)));
				} catch (Exception e) {}
				
				try {
					ann.setNotificationType(cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATIONTYPE)));
				} catch (Exception e) {}
				
				try {
					ann.setIsSticky(cursor.getInt(cursor.getColumnIndex(COLUMN_ISSTICKY)) != 0);
				} catch (Exception e) {}
			}

			return ann;
		}
	}

	/**
	 * Builds the values for an insert or update. When a JSON serialization throws, that key is
	 * left out entirely, so an update keeps the old column value and an insert falls back to the
	 * column default.
	 */
	public ContentValues getContentValues(){
		ContentValues values = new ContentValues();
        
        try{
            values.put(COLUMN_MAP, JSONUtils.mapToJSONString(getMap()));
        } catch(Exception e){}
        
        try{
            values.put(COLUMN_MAGNETS, JSONUtils.mapToJSONString(getMagnets()));
        } catch(Exception e){}

        try{
            values.put(COLUMN_PADDING, JSONUtils.mapToJSONString(getPadding()));
        } catch(Exception e){}
		
		try{
			values.put(COLUMN_DATA, JSONUtils.mapToJSONString(getData()));
		} catch(Exception e){}
		
		values.put(COLUMN_DATASOURCE, getDataSource());
		values.put(COLUMN_HEIGHT, getHeight());
		// ContentValues stores booleans, which SQLite keeps as 1 or 0 and cursorToDatabaseObject
		// reads back with a nonzero check.
		values.put(COLUMN_ISMODAL, isModal());
		
		try{
			values.put(COLUMN_PARAMS, JSONUtils.mapToJSONString(getParams()));
		} catch(Exception e){}
		
		// Events behave differently from the other JSON fields. If serialization fails, the null
		// string is still put, so the column is explicitly set to NULL instead of being skipped.
		String jsonString = null;
		try {
			jsonString = JSONUtils.maplistToJSONString(getEvents());
		} catch (Exception e) {}
		
		values.put(COLUMN_EVENTS, jsonString);
		
		values.put(COLUMN_LANGUAGE, getLanguage());

		try{
			values.put(COLUMN_RESOURCES, JSONUtils.stringlistToJSONString(getResources()));
		} catch(Exception e){}
		
		values.put(COLUMN_TYPE, getType());
		values.put(COLUMN_WIDTH, getWidth());
		values.put(COLUMN_X, getX());
		values.put(COLUMN_Y, getY());
		values.put(COLUMN_ZINDEX, getZIndex());
		
		values.put(COLUMN_SHOW_ONCE, isShowOnce());
		values.put(COLUMN_HIDDEN, isHidden());
		values.put(COLUMN_ACTIVITY, getActivity());
		values.put(COLUMN_ANIMATION_IN, getAnimationInJSON());
		values.put(COLUMN_ANIMATION_OUT, getAnimationOutJSON());
		values.put(COLUMN_NOTIFICATIONTYPE, getNotificationType());
		
		// An id of -1 means no owner: the foreign key is left out, so an update keeps the existing
		// link and an insert leaves it NULL.
		if(getPageId() != -1){
			values.put("page_id", getPageId());
		}
		
		if(getAppId() != -1){
			values.put("application_id", getAppId());
		}
		
		values.put(COLUMN_ISSTICKY, isSticky());

		try{
			values.put(COLUMN_GROUP_UID, getGroupUid());
		} catch(Exception e){}
		
		return values;
	}

	@Override
	public void setFromJSONMap(HashMap<String, String> data) {
		String value;
		if((value = data.get(Constants.KEY_DATASOURCE)) != null){
			setDataSource(value);
		}

		if((value = data.get(Constants.KEY_DATAS)) != null){
			try {
				setData(JSONUtils.jsonObjectStringToMap(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
		if((value = data.get(Constants.KEY_MAGNETS)) != null){
			try {
				setMagnets(JSONUtils.jsonObjectStringToMap(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        if((value = data.get(Constants.KEY_PADDING)) != null){
            try {
                setPadding(JSONUtils.jsonObjectStringToMap(value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
		if((value = data.get(Constants.KEY_MAP)) != null){
			try {
				setMap(JSONUtils.jsonObjectStringToMap(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
		if((value = data.get(Constants.KEY_HEIGHT)) != null){
			// Sizes and positions may arrive as decimals and are rounded half up. For example,
			// "120.5" becomes 121 and "-0.5" becomes 0.
			setHeight(Math.round(Float.parseFloat(value)));
		}

		if((value = data.get(Constants.KEY_WIDTH)) != null){
			setWidth(Math.round(Float.parseFloat(value)));
		}
		
		if((value = data.get(Constants.KEY_ISMODAL)) != null){
			// Integer flags go through Integer.parseInt, so "1" works but "1.0" or "true" throws
			// NumberFormatException out of this method.
			setIsModal(Integer.parseInt(value));
		}
		
		if((value = data.get(Constants.KEY_PARAMS)) != null){
			try {
				setParams(JSONUtils.jsonObjectStringToMap(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if((value = data.get(Constants.KEY_GROUP_UID)) != null){
			try {
				setGroupUid(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if((value = data.get(Constants.KEY_EVENTS)) != null){
			try {
				setEvents(JSONUtils.jsonArrayStringToMap(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		if((value = data.get(Constants.KEY_LANGUAGE)) != null){
			try {
				setLanguage(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Uses parseResources, so a malformed array gives an empty list instead of keeping the
		// previous resources.
		if((value = data.get(Constants.KEY_RESOURCE)) != null){
			setResources(parseResources(value));
		}
		
		if((value = data.get(Constants.KEY_TYPE)) != null){
			setType(value);
		}
		
		if((value = data.get(Constants.KEY_X)) != null){
			setX(Math.round(Float.parseFloat(value)));
		}

		if((value = data.get(Constants.KEY_Y)) != null){
			setY(Math.round(Float.parseFloat(value)));
		}

		if((value = data.get(Constants.KEY_ZINDEX)) != null){
			setZIndex(Integer.parseInt(value));
		}
		
		if((value = data.get(Constants.KEY_SHOW_ONCE)) != null){
			setIsShowOnce(Integer.parseInt(value));
		}
			
		if((value = data.get(Constants.KEY_HIDDEN)) != null){
			setHidden(Integer.parseInt(value));
		}
			
		if((value = data.get(Constants.KEY_ACTIVITY)) != null){
			setActivity(value);
		}
		
		if((value = data.get(Constants.KEY_ANN_ANIMIN)) != null){
			setAnimationInJSON(value);
		}
		
		if((value = data.get(Constants.KEY_ANN_ANIMOUT)) != null){
			setAnimationOutJSON(value);
		}
		
		if((value = data.get(Constants.KEY_NOT_TYPE)) != null){
			setNotificationType(value);
		}
		
		if((value = data.get(Constants.KEY_ISSTICKY)) != null){
			// Any nonzero integer is sticky. For example, "0" gives false and "3" gives true.
			setIsSticky(Integer.parseInt(value) != 0 ? true : false);
		}
		
		if((value = data.get(Constants.KEY_DATASOURCE)) != null){
			setDataSource(value);
		}
	}

	/**
	 * Private int form used only by setFromJSONMap. It treats nonzero as hidden, the same rule as
	 * the column read.
	 */
	private void setHidden(int hidden) {
		this.mHidden = !(hidden == 0);
	}

	/*
	 * Keys for JSON serialization
	 */
	private static class Constants extends BaseConstants{
		private static final String KEY_ANNOTATIONS = "annotations";
		private static final String KEY_EVENTS = "events";
		private static final String KEY_MAP = "map";
		private static final String KEY_LANGUAGE = "language";
		private static final String KEY_DATAS = "datas";
		private static final String KEY_DATASOURCE = "dataSource";
		private static final String KEY_HEIGHT = "height";
		private static final String KEY_WIDTH = "width";
		private static final String KEY_X = "x";
		private static final String KEY_Y = "y";
		private static final String KEY_ZINDEX = "zIndex";
		private static final String KEY_SHOW_ONCE = "showOnce";
		private static final String KEY_ISMODAL = "isModal";
		private static final String KEY_PARAMS = "params";
		private static final String KEY_MAGNETS = "magnets";
        private static final String KEY_PADDING = "padding";
		private static final String KEY_RESOURCE = "resources";
		private static final String KEY_TYPE = "type";
		private static final String KEY_ACTIVITY = "activity";
		private static final String KEY_HIDDEN = "hidden";
		private static final String KEY_ANN_ANIMIN = "animation";
		private static final String KEY_ANN_ANIMOUT = "animationOut";
		private static final String KEY_NOT_TYPE = "notificationType";
		private static final String KEY_ISSTICKY = "isSticky";
		private static final String KEY_GROUP_UID = "groupUid";
	}

	/**
	 * Return a view associated to the annotation object,
	 * built by reflection from the annotation type.
	 * 
	 * @param context
	 *  the calling context. This will be passed to the annotation view.
	 * @param parent
	 * 	the parent container. This will be passed to the annotation view.
	 * @return
	 * 	the built view.
	 */
	@SuppressWarnings("rawtypes")
	public AnnotationView buildView(Context context, TabletizePageView parent) throws Exception{

		// The class chosen below must expose a public constructor taking Context, AttributeSet,
		// Annotation and TabletizePageView.
		Class clazz;
		// If this annotation is "modal" style, associate it with custom view (LaunchActivityAnnotation, ButtonAnnotation, ...)
		if(isModal() && !getType().equals("goToInternalPageView") && !getType().equals("LinkAnnotationView") && !getType().equals("TemplateHTMLView")){
			// Any modal annotation apart from the three listed types gets this launcher view,
			// whatever its own type name is.
			clazz = Class.forName("com.jalvonex.tabletize.annotations.LaunchActivityAnnotation");
		} else if (isModal() && getType().equals("goToInternalPageView")){
			clazz = Class.forName("com.jalvonex.tabletize.annotations.ButtonAnnotation");
		} else if (isModal() && getType().equals("LinkAnnotationView")){
			clazz = Class.forName("com.jalvonex.tabletize.annotations.ExternalButtonAnnotation");
		} else if(isModal() && getType().equals("InAppPurchaseRestoreTransactionAnnotationView")){
            return null;
		} else {
			// Non-modal types are resolved by plain class name, trying the annotations package,
			// then its custom subpackage, then its touchcode subpackage. For example, type
			// "VideoView" is first looked up as com.jalvonex.tabletize.annotations.VideoView. If
			// all three lookups fail, the last ClassNotFoundException propagates to the caller.
			try{
				clazz = Class.forName("com.jalvonex.tabletize.annotations." + getType());
			}catch(ClassNotFoundException e){
				try{
					clazz = Class.forName("com.jalvonex.tabletize.annotations.custom." + getType());
				}catch(ClassNotFoundException e1){
					clazz = Class.forName("com.jalvonex.tabletize.annotations.touchcode." + getType());
				}
			}
		}

		Constructor constructor = null;
		try{
			// A missing constructor is only printed here. The null check below then turns it into
			// a thrown Exception.
			constructor = clazz.getConstructor(Context.class, AttributeSet.class, Annotation.class, TabletizePageView.class);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		if(constructor != null){
			// AttributeSet is always passed as null, so view classes must not rely on XML
			// attributes. This object and the parent page view are handed to the view itself.
			AnnotationView annotation = (AnnotationView) constructor.newInstance(context, null, this, parent);
			return annotation;
		}else{
			throw new Exception("No constructor found with params :" + Context.class + ", " + AttributeSet.class + ", " + Annotation.class);
		}
	}

	@Override
	public String toString(){
		// Returns the type name, which may be null for an annotation whose type was never set.
		return getType();
	}

    public Matrix getPdfScaleMatrix() {
        return mPdfScaleMatrix;
    }

    public void setPdfScaleMatrix(Matrix pdfScaleMatrix) {
        mPdfScaleMatrix = pdfScaleMatrix;
    }

    /**
     * Unlike getData and getParams, this can return null when no magnets were loaded. The same
     * holds for padding and map.
     */
    public HashMap<String,String> getMagnets() {
        return mMagnets;
    }

    public void setMagnets(HashMap<String,String> magnets) {
        mMagnets = magnets;
    }

    public HashMap<String,String> getPadding() {
        return mPadding;
    }
    
    public void setPadding(HashMap<String,String> padding) {
        mPadding = padding;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }
    
}
