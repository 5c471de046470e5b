/*
 * Process-wide Application that starts a background caching thread fed by a static queue of page
 * files. It keeps the application context in a static field for static helpers such as the
 * language lookups, and it holds the current database Application. That object is either loaded
 * lazily by file name or set from outside, and setCurrentApplication frees the one it replaces.
 * onTerminate stops the thread, destroys the database manager and frees the current application.
 */
package com.jalvonex.tabletize.commons;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.TabletizeCachingTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TabletizeApplication extends Application {

	/**
	 * Static and handed to the caching task, so enqueuePageFileCache can feed it without an
	 * instance.
	 */
	private static final BlockingQueue<String> mCachingQueue = new LinkedBlockingQueue<String>();

	private static final String TAG = "TabletizeApplication";
	

	private String dbJsonString;
	private com.jalvonex.tabletize.database.Application mCurrentApplication;
	
	/**
	 * Set in onCreate, so the static language helpers that read it work only after onCreate has
	 * run.
	 */
	private static Context mContext;
	
	private Thread mCachingThread;
	
	private boolean mForceReplicate;
	private Bitmap loadingBitmap;

	public static Context getContext(){
		return mContext;
	}
	
	public static class Constants extends BaseConstants {
		public static final String KEY_APP_DB_DATASOURCE = "dataSource";
		public static final String KEY_APP_DB_NAME = "dbName";
		public static final String KEY_APP_DB_MAP = "map";
		public static final String KEY_APP_DB_ID = "id";
		public static final String KEY_APP_DB_TYPE = "dbType";
		public static final String KEY_APP_DB_TYPEXML = "XML";
		public static final String KEY_APP_DB_TYPECOUCH = "couch";
		public static final String KEY_APP_DB_DEFAULT = "defaults";
		public static final String KEY_APP_DB_ROOT = "root";
		public static final String KEY_APP_DB_SOURCETYPE = "sourceType";
		public static final String KEY_APP_LANGUAGE = "language";
		
	}
	
	/**
	 * The stored preference wins, with the configured language string as its default. Only when
	 * the result is null or empty does it fall back to the device locale's language code.
	 */
	public static String getLanguageApplication(){
		SharedPreferences sharedLang = PreferenceManager.getDefaultSharedPreferences(TabletizeApplication.getContext());
		String languageShared = sharedLang.getString(getContext().getString(R.string.key_shared_language), getContext().getString(R.string.tabletizeLanguage));
		
		if (languageShared == null || languageShared.length() == 0) {
		    Resources res = mContext.getResources();
		    Configuration conf = res.getConfiguration();
			languageShared = conf.locale.getLanguage();
		}
		
		return languageShared;
	}
	
	public static String getConfigLanguageApplication(){
		String language = getContext().getString(R.string.tabletizeLanguage);			
		return language;
	}
	
	public com.jalvonex.tabletize.database.Application getCurrentApplication(String filename){
		
		// Loads only once: later calls return the cached object whatever filename they pass, until
		// releaseCurrentApplication clears it.
		if (mCurrentApplication == null){
			mCurrentApplication = TabletizeDatabaseManager.getInstance().getCurrentApplication(filename);
		}
			
		return mCurrentApplication;
	}
	
	public void releaseCurrentApplication() {
		mCurrentApplication = null;
	}
	
	
	@Override
	public void onCreate() {
		
		
		super.onCreate();

		// One worker drains mCachingQueue for the whole process; onTerminate interrupts it.
		mCachingThread = new Thread(new TabletizeCachingTask(mCachingQueue));
        mCachingThread.start();
        
        mContext = getApplicationContext();
        
	}
	
	private void parseDbThread(){
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
			
			}
		});
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public com.jalvonex.tabletize.database.Application getCurrentApplication() {
		
		return mCurrentApplication;
	}

	/**
	 * Replacement rules: with nothing held, take the argument as it is. With a null argument, free
	 * the held object and clear it. With a different app id, free and replace. With the same id,
	 * replace only when the argument's version is higher. For example, with version 3 held and
	 * version 2 of the same app passed, version 3 stays in place, and the passed object is not
	 * freed here.
	 */
	public void setCurrentApplication(com.jalvonex.tabletize.database.Application currentApplication) {
		
		if (mCurrentApplication == null) {
			mCurrentApplication = currentApplication;
		} else if (mCurrentApplication != null && currentApplication == null) {
			mCurrentApplication.free();
			mCurrentApplication = null;
			
			mCurrentApplication = currentApplication;
		} else if (mCurrentApplication != null && !TextUtils.equals(currentApplication.getAppId(), mCurrentApplication.getAppId())) {
			mCurrentApplication.free();
			mCurrentApplication = null;
			
			mCurrentApplication = currentApplication;
		} else if (mCurrentApplication != null && TextUtils.equals(currentApplication.getAppId(), mCurrentApplication.getAppId()) && mCurrentApplication.getVersion() < currentApplication.getVersion()) {
			// Same application with a newer version replaces the current one
			mCurrentApplication.free();
			mCurrentApplication = null;
			
			mCurrentApplication = currentApplication;
		}
		
	}

	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		TabletizeLog.LogError("TABLETIZE", "LOW MEMORY******************");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
		
		mCachingThread.interrupt();
		
		TabletizeDatabaseManager.getInstance().destroy();
		
		// Passing null takes the free-and-clear path of setCurrentApplication.
		setCurrentApplication(null);
		
	}


	public static void enqueueFileCache(String filePath){
		
	}
	
	public static void enqueuePageFileCache(String pageFile){
		
		// A path already waiting in the queue is not added again, so a page queued twice before it
		// is taken appears in the queue only once.
		if (!mCachingQueue.contains(pageFile)) {
			mCachingQueue.add(pageFile);
		}
		
	}

	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}

	public void setLoadingBitmap(Bitmap loadingBitmap) {
		this.loadingBitmap = loadingBitmap;
	}
	
}
