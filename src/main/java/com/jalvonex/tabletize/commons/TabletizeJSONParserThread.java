/*
 * Loads a JSON index from the cache, the bundled assets or the network, turns its first element
 * into a document entry, then loads the application JSON that the entry points to. If the stored
 * application has the same version, the stored one is reused; otherwise it is reset and
 * re-imported by walking its documents, columns, pages and annotations, and each missing resource
 * is queued in mDownloadItems, which addApplication receives. run() starts a worker thread that
 * calls startParser. The worker reports start and completion to the context when it implements
 * ITabletizeJSONParser. The mIsCancelled flag, set by cancel(), makes every parse level return
 * null and suppresses the completion callback.
 */
package com.jalvonex.tabletize.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.jalvonex.tabletize.ATabletizeAppConfig;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Column;
import com.jalvonex.tabletize.database.Document;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.database.TabletizeDownloadItem;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tabletize Json parsing thread
 * 
 */
public class TabletizeJSONParserThread extends Thread{

	/**
	 * Inner class containing public constants
	 */
	public static class Constants extends BaseConstants {
		
		private static final boolean DEBUG_EXPORT_CRYPTED = false;
		/**
		 * Application keys 
		 */
		public static final String KEY_APP_ID = "appId";
		public static final String KEY_APP_PRODUCTS = "products";
		public static final String KEY_APP_DB = "databases";
		public static final String KEY_APP_CARDS = "touchcards";
		public static final String KEY_APP_VERSION = "version";
		/**
		 * parsePage also reads this key from each annotation map and compares it with the thread's
		 * language to filter annotations.
		 */
		public static final String KEY_APP_LANGUAGE = "language";
		/**
		 * Besides being a JSON key, this is the boolean key in the default shared preferences;
		 * startParser writes the current connectivity state under it before starting Couch.
		 */
		public static final String KEY_APP_COUCHREPLICATION = "couchReplication";
		public static final String KEY_APP_IMAGES = "Images";
		public static final String KEY_APP_STARTANNOTATION = "startAnnotation";
		
		/**
		 * Document entry keys   
		 */
		public static final String KEY_DOC_URL = "documentUrl";
		
		/**
		 * Log tag
		 */
		public static final String TAG = "TabletizeJSONParserThread";
		
		/**
		 * Database constants for Couch
		 */
		public static final String KEY_APP_DB_NAME = "dbName";
		/**
		 * The keys from here to KEY_APP_DB_DEFAULT are read from each database map in startCouch.
		 */
		public static final String KEY_APP_DB_TYPE = "dbType";
		public static final String KEY_APP_DB_DATASOURCE = "dataSource";
		public static final String KEY_APP_DB_SOURCETYPE = "sourceType";
		public static final String KEY_APP_DB_ROOT = "root";
		public static final String KEY_APP_DB_ID = "id";
		public static final String KEY_APP_DB_MAP = "map";
		public static final String KEY_APP_DB_DEFAULT = "defaults";
		/**
		 * startCouch compares a database's sourceType with these two values; a database with any
		 * other source type is not initialised.
		 */
		public static final String KEY_APP_DB_TYPEXML = "XML";
		public static final String KEY_APP_DB_TYPECOUCH = "couch";
		
		/**
		 * JSON progress keys 
		 */
		public static final String KEY_EXTRAS_PROGRESS = "progress";
		public static final String KEY_EXTRAS_OP = "op";
	}
	
	/**
	 * Parsing result
	 */
	private TabletizeParserResult mResult;
	
	/**
	 * Backing context
	 */
	private Context mContext;
	
	/**
	 * Database manager
	 */
	private TabletizeDatabaseManager mDbManager;
	
	/**
	 * Resources parsed from the json
	 */
	private ArrayList<TabletizeDownloadItem> mDownloadItems;
	
	/**
	 * Application currently parsing
	 */
	private Application mParsingApplication;
	
	/**
	 * True if already running
	 */
	private boolean mRunning;
	
	/**
	 * Set by cancel() and cleared when the worker thread starts. While it is set, each parse
	 * method returns null and parsingCompleted is not called.
	 */
	private boolean mIsCancelled = false;
	
	/**
	 * When true and a re-import happens, the application held by TabletizeApplication is also
	 * reset before importing.
	 */
	private boolean mForceUpdate;
	
	/**
	 * Language for import
	 */
	private String language = null;

	/**
	 * Constructor
	 */
	public TabletizeJSONParserThread(Context ctx, String language, boolean forceUpdate) {
		// On the re-import and Couch paths, the context is cast to Activity to reach
		// TabletizeApplication, so those paths need an Activity here.
		this.mContext = ctx;
		mForceUpdate = forceUpdate;
		this.language = language;
	}
	
	/**
	 * The download list is replaced on every call. The worker is started only when a context is
	 * set and no parse is marked running.
	 */
	@Override
	public synchronized void run() {
		mDownloadItems = new ArrayList<TabletizeDownloadItem>();
		if (mContext != null) {
			if (!mRunning) {
				this.initCompleted();
			}			
		}
	}
	
	/**
	 * start parsing thread
	 */
	private void initCompleted() {
		// mRunning is set inside the worker, not before start(), so isRunning() stays false until
		// the worker has begun.
		Thread t = new Thread(new Runnable() {
			public void run() {
				mIsCancelled = false;
				// mark as running
				mRunning = true;

				// The start and completion callbacks go to whatever context is current when they
				// run, which setContext can change.
				if (mContext != null) {
					if (mContext instanceof ITabletizeJSONParser) {
						((ITabletizeJSONParser) mContext).parsingStarted();
					}
				}

				// Acquire the db manager
				mDbManager = TabletizeDatabaseManager.getInstance();

				// load json params
				String jsonUrl = ATabletizeAppConfig.TabletizeConfigFactory
						.getFactory().getAppConfig().getJSONIndexUrl();

				// If startParser throws, mResult keeps the value it held before, and that value is
				// what parsingCompleted receives.
				try {
					// start the parser
					mResult = startParser(jsonUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// mark as complete
				mRunning = false;
				// mRunning is cleared even after a cancel, so a later run() can start again.
				if (!mIsCancelled) {

					// complete
					if (mContext != null) {
						if (mContext instanceof ITabletizeJSONParser) {
							((ITabletizeJSONParser) mContext).parsingCompleted(mResult);
						}
					}
				}

			}
		});
		t.start();
	}
	
	/**
	 * Set the current context.
	 */
	public void setContext(Context ctx){
		// Callbacks, broadcasts and preference writes issued after this call use the new context.
		this.mContext = ctx;
	}
	
	/**
	 * Get if is running
	 */
	public boolean isRunning() {
		return mRunning;
	}
	
	/**
	 * Set if is running
	 */
	public void setRunning(boolean running) {
		this.mRunning = running;
	}
	
	/**
	 * Cancel the parsing process
	 */
	public void cancel()  {
		// Also raises the download and extraction cancel flags. startParser clears both flags at
		// the start of every run.
		mIsCancelled = true;
		RemoteUtils.setCancelDownloads(true);
		ResourceUtils.setCancelExtraction(true);
		
	}
	
	/**
	 * Download the product to the correct parent object in 
	 * the list of downloaded items
	 */
	private void enqueueDownloadToApplication(Page parent, String url,
			String downloadPath, Application app) throws Exception {

		try {
			// Validate the url
			String urlReplaced = url.replace(" ", "%20");
			URL parsedUrl = new URL(urlReplaced);
			parsedUrl.toURI();
		} catch (Exception e) {
			e.printStackTrace();
			parent.setResourceIsDownloaded(downloadPath, true);
			return;
		}


		// An existing file counts as downloaded. Otherwise the page records it as pending and a
		// download item is queued with the unencoded url.
		File toDownloadFile = new File(downloadPath);
		if (toDownloadFile.exists() ) {
			parent.setResourceIsDownloaded(downloadPath, true);
		} else {
			parent.setResourceIsDownloaded(downloadPath, false);
			
			TabletizeDownloadItem item = new TabletizeDownloadItem(url,downloadPath, app, parent);
			mDownloadItems.add(item);
		}
	}
	
	/**
	 * Start initial work
	 */
	private TabletizeParserResult startParser(String jsonUrl) {
		// Set default
		RemoteUtils.setCancelDownloads(false);
		ResourceUtils.setCancelExtraction(false);
		String versionName = null;
		String originalUrl = jsonUrl;

		try {
			versionName = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Forcing version always
		String requestversion = "";
		// If the version name cannot be read, no query is appended.
		if (versionName != null) {
			requestversion = "?ver=" + versionName;
		}

		jsonUrl = jsonUrl + requestversion;

		// Create the result.
		TabletizeParserResult result = new TabletizeParserResult();
		result.setType(TabletizeParserResult.ResultType.OK);

		//check if is a store app
		String documentUrl=null;
		TabletizeDocumentEntry entry = null;

		try {
			// A failure to read the stored entry is swallowed, leaving entry null.
			entry = ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry();

		}catch (Exception exc){

		}

		// A store app, or one that already holds an entry, skips the index entirely. A store app
		// without an entry is a JSON error.
		if (ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().isStore() || entry != null) {
			if (entry == null) {
				result.setType(TabletizeParserResult.ResultType.ERROR);
				result.setMsg(mContext.getString(R.string.error_json));
				return result;
			}
			documentUrl = entry.getDocumentUrl();
		} else {
			// load and parse the json index
			String jsonIndex;

			try{
				// For a network URL, the lookup order is: the cache file named by the last
				// segment, then the bundled asset json/<segment>.json copied into that cache path,
				// then a synchronous download when connected.
				if(URLUtil.isNetworkUrl(jsonUrl)) {
					Uri jsonUri = Uri.parse(jsonUrl);
					String path = ResourceUtils.getCachePath(jsonUri.getLastPathSegment());
					File jsonFile = new File(path);
					String assetPath = null;

					if(jsonFile.exists()) {
						jsonUrl = jsonFile.getPath();
					} else {
						assetPath = "file:///android_asset/json/"+jsonUri.getLastPathSegment()
								+ ".json";
					}

					if(assetPath != null) {
						try {
							// A failed asset copy is ignored; the existence check below decides
							// what happens next.
							jsonFile = FileUtils.assetToFile(assetPath, jsonFile.getPath());
						} catch (Exception e) {

						}
					}

					if(jsonFile.exists()) {
						jsonIndex = FileUtils.fileToString(jsonFile);
					} else {
						if(!RemoteUtils.isConnected()) {

							// When an earlier run already parsed an application, the OK result is
							// returned without an error message.
							if(mParsingApplication == null) {
								result.setType(TabletizeParserResult.ResultType.ERROR);
								result.setMsg(mContext.getString(R.string.error_connection));
							}
							return result;
						} else {
							// The download uses jsonUrl, which carries the ?ver query.
							RemoteUtils.downloadFileSync(jsonUrl, jsonFile.getPath());
							jsonIndex = FileUtils.fileToString(jsonFile);
						}
					}

				} else {
					// try to get asset json index

					Uri jsonUri = Uri.parse(jsonUrl);
					// For a non-network URL, the cache file is used if present; otherwise jsonUrl
					// becomes the bundled asset URL and is read as an asset.
					String path = ResourceUtils.getCachePath(jsonUri.getLastPathSegment());
					File jsonFile = new File(path);

					if(jsonFile.exists()) {
						jsonUrl = jsonFile.getPath() ;
					} else {
						jsonUrl = "file:///android_asset/json/"+jsonUri.getLastPathSegment()
								+ ".json";
					}

					if(URLUtil.isAssetUrl(jsonUrl)) {
						jsonIndex = FileUtils.assetFileToString(jsonUrl);
					} else {
						jsonIndex = FileUtils.fileToString(jsonFile);
					}
				}
			}catch (Exception e){
				e.printStackTrace();

				if(mParsingApplication == null) {
					result.setType(TabletizeParserResult.ResultType.ERROR);
					result.setMsg(mContext.getString(R.string.error_connection));
				}
				return result;
			}




			// set error in case null
			if(jsonIndex == null){
				// A null index is reported as a connection error.
				result.setType(TabletizeParserResult.ResultType.ERROR);
				result.setMsg(mContext.getString(R.string.error_connection));
				return result;
			}




			// Cached under the same name it is read from above (the index url's last segment).
			// The index is written once, so later runs can start offline.
			String publishedPath = ResourceUtils.getCachePath(Uri.parse(originalUrl).getLastPathSegment());

			try{
				// The cache is written only when absent, so this method never refreshes an
				// existing cached index.
				if(!new File(publishedPath).exists()) {
					ResourceUtils.writeToFile(jsonIndex, publishedPath);
				}

				// parse json to datasource object
				JSONArray jsonObj = new JSONArray(jsonIndex);
				// The index must be a JSON array; only its first element becomes the document
				// entry.
				entry = TabletizeUtils.parseDocumentEntry(jsonObj.getJSONObject(0), originalUrl);
			}catch(Exception e){
				// get rid of maybe corrupted file
				File f = new File(publishedPath);
				// Deleting the cached index on a parse failure makes the next run fetch it again
				// rather than failing on the same file.
				if(f.exists()) {
					f.delete();
				}

				// set error
				result.setType(TabletizeParserResult.ResultType.ERROR);
				result.setMsg(mContext.getString(R.string.error_json));

				return result;
			}

			// set error in case no entry
			if(entry == null){
				result.setType(TabletizeParserResult.ResultType.ERROR);
				result.setMsg(mContext.getString(R.string.error_json));
				return result;
			}

			// Storing the entry makes the next run take the store-style branch above. parsePage
			// and parseAnnotation also read netConf from it.
			ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().setDocumentEntry(entry);
			documentUrl = entry.getDocumentUrl();
		}

		// Saving integer color into the preferences
		int colorBar = entry.getLoadingBarColor();
		// The loading-bar colours come from the entry in both branches.
		int colorBarBG = entry.getLoadingBgColor();
		// saveColorShared also broadcasts showProgress.
		saveColorShared(colorBar, colorBarBG);


		// Extract local asset data if present
		try {
			// Failures in extracting local zips are logged and do not stop parsing.
			ResourceUtils.extractZipAssets("");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Extracting expansion files if present
		ResourceUtils.extractExpansionFiles(ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getExpansionMainVersion(),ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getExpansionPatchVersion());

		
		// If it's not a store app extract remote resources if present
		try {
			// The remote resource zip is extracted only for non-store apps with a zip URL and a
			// connection. The call is synchronous, so parsing waits for it.
			if(!ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().isStore() && entry.getResourceZipUrl() != null) {
				if(RemoteUtils.isConnected()) {
					
					String basePath = ResourceUtils.getResourcesDirectory().getPath();					
					ResourceUtils.extractRemoteZipToPathSync(entry.getResourceZipUrl(), basePath);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// extract databases arrays to be used by Couch Manager
		ArrayList<HashMap<String, String>> dbArray = null;

		if (entry != null) {
			try {
				// A database string that fails to convert leaves dbArray null, which later code
				// treats as having no databases.
				dbArray =  (ArrayList<HashMap<String, String>>) JSONUtils.jsonArrayStringToMap(entry.getDatabasesJSONString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Check that the doc url is sane
		if (documentUrl == null) {
			// display error dialog or check the already imported apps
			result.setType(TabletizeParserResult.ResultType.ERROR);
			// A missing document URL is an error and skips the application load; the method falls
			// through to the final return.
			result.setMsg(mContext.getString(R.string.error_connection));
		} else {
			String path;
			File jsonFile;
			Uri jsonUri = Uri.parse(documentUrl);
			String fileName = jsonUri.getLastPathSegment();
			// Asset availability is checked once and reused by both branches below.
			boolean isInAssets = 	ResourceUtils.checkIfInAssets(fileName,"json");

			String assetUrl;



			// The application JSON is cached at the cache path for the document URL's last segment
			// with "_app" appended.
			path = ResourceUtils.getCachePath(jsonUri.getLastPathSegment());

			// Saves the application json locally
			jsonFile = new File(path+"_app");

			try{
				// download document object or get existing document json file
				if(URLUtil.isNetworkUrl(documentUrl)) {
					// For a network URL, the order is: the cached _app file, then the bundled
					// json/<segment> asset (no .json suffix is added here), then a synchronous
					// download when connected.
					jsonUri = Uri.parse(documentUrl);

					if(jsonFile.exists()) {
						path = jsonFile.getPath();
						jsonFile = new File(path);
					} else {
						if(isInAssets) {
							jsonFile = FileUtils.assetToFile("file:///android_asset/json/"+jsonUri.getLastPathSegment(), jsonFile.getPath());
						} else {
							// try to download on the fly
							if(RemoteUtils.isConnected()) {
								RemoteUtils.downloadFileSync(documentUrl, jsonFile.getPath());
							}
						}
					}


					// error if none of previous solutions worked
					if(!jsonFile.exists()) {
						// If none of the sources produced a file, the method returns; an earlier
						// application, if any, keeps the OK type.
						if(mParsingApplication == null) {
							result.setType(TabletizeParserResult.ResultType.ERROR);
							result.setMsg(mContext.getString(R.string.error_connection));
						}
						return result;
					}
				} else {
					// For a non-network URL, only the bundled asset can fill a missing cache file.
					if(!jsonFile.exists()){
						assetUrl = "file:///android_asset/json/"+jsonUri.getLastPathSegment();
						if(URLUtil.isAssetUrl(assetUrl) && isInAssets){
							jsonFile = FileUtils.assetToFile(assetUrl, jsonFile.getPath());
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();

				if(mParsingApplication == null) {
					result.setType(TabletizeParserResult.ResultType.ERROR);
					result.setMsg(mContext.getString(R.string.error_connection));
				}
				return result;
			}

			// A missing file without an earlier application is a JSON error, and the method falls
			// through to the final return.
			if(!jsonFile.exists()){
				if(mParsingApplication == null) {
					result.setType(TabletizeParserResult.ResultType.ERROR);
					result.setMsg(mContext.getString(R.string.error_json));
				}
			}else{
				// Parse and start work
				HashMap<String, String> jsonMap;

				try {
					// A file that fails to parse is deleted so the next run re-fetches it.
					jsonMap = JSONUtils.jsonFileToMap(jsonFile);
				} catch (Exception e1) {
					// delete possible corrupted file and return
					if(jsonFile.exists()) {
						jsonFile.delete();
					}

					if(mParsingApplication == null) {
						result.setType(TabletizeParserResult.ResultType.ERROR);
						result.setMsg(mContext.getString(R.string.error_json));
					}

					return result;
				}

				// Background image, cached for the splash screen
				String backgroundImageUrl = jsonMap.get("backgroundImage");
				// When backgroundImage is set, it is downloaded if needed and decoded for the
				// splash screen. When it is absent, the cached splash bitmap is removed.
				if(backgroundImageUrl!=null) {
					try{						
						// The local file path is derived from the full image URL by
						// getResourcePath.
						File backgroundImageFile = new File(ResourceUtils.getResourcePath(backgroundImageUrl));
						
						if(!backgroundImageFile.exists()) {
							backgroundImageFile = RemoteUtils.downloadFileSync(backgroundImageUrl, ResourceUtils.getResourcePath(backgroundImageUrl));
						}
						
						if(backgroundImageFile.exists()){
							
							// Set cache
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							// This is a bounds-only decode, used to pick a sample size for the
							// screen before the real decode. For example, an inSampleSize of 2
							// decodes a 2048x1536 image as 1024x768.
							BitmapFactory.decodeFile(backgroundImageFile.getPath(),options);
							Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
							
					        Point screenSize = new Point(display.getWidth(), display.getHeight());
					        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, screenSize.x, screenSize.y);
					        options.inJustDecodeBounds = false;
					        Bitmap background = BitmapFactory.decodeFile(backgroundImageFile.getPath(),options);
							
							// set the temporary background
							TabletizeBitmapCache.getSharedCache(mContext).addBitmapToAllCache("backgroundImage", background);

						}
					}catch(Exception e){
						
					}
	
				} else {
					// remove the temporary background
					try{
						// Removal failures are ignored.
						TabletizeBitmapCache.getSharedCache(mContext).removeBitmapFromCache("backgroundImage");
					}catch(Exception e){
						
					}
				}

				//Checking versioning
				long oldVersion = TabletizeDatabaseManager.getInstance().getCurrentApplicationVersion(entry.getAppId());
				// -1 from getCurrentApplicationVersion means no stored version.
				long appVersion = entry.getCurrentVersion();
				// The column count doubles as the "max" value broadcast below.
				int pageCount = TabletizeDatabaseManager.getInstance().getColumnCount(entry.getAppId());

				//Checking version to decide to import
				//if file version is changed we import it
				if ((oldVersion != -1) && pageCount > 0 && (oldVersion == appVersion)) {
					Intent bIntent = new Intent("broadcast");
					bIntent.putExtra("max", pageCount);
					mContext.sendBroadcast(bIntent);
					// The database array is attached on each reuse but is not persisted here.
					mParsingApplication = TabletizeDatabaseManager.getInstance().getCurrentApplication(entry.getAppId());
					mParsingApplication.setDbArray(dbArray);

					if (dbArray != null && dbArray.size() > 0) {
						TabletizeApplication application = (TabletizeApplication) ((Activity) mContext).getApplication();
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
						// If the preference is false, the current connectivity is stored and
						// replication is forced. Once it has been stored as true, later runs start
						// Couch without forcing. If it was stored false while offline, the next
						// run forces again.
						boolean couchReplication = sharedPrefs.getBoolean(Constants.KEY_APP_COUCHREPLICATION, false);

						if (couchReplication) {
							startCouch(entry.getDatabasesJSONString(),false);
						}
						else {
							boolean testConnected = RemoteUtils.isConnected();
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putBoolean(Constants.KEY_APP_COUCHREPLICATION, testConnected);
							editor.commit();
							startCouch(entry.getDatabasesJSONString(),true);
						}

					}

					Intent progressIntent = new Intent("showProgress");
					mContext.sendBroadcast(progressIntent);
					// On reuse the result carries the stored application and no parsing takes
					// place.
					result.setType(TabletizeParserResult.ResultType.OK);
					result.setResult(mParsingApplication);

				} else {
					// Deletes previous version (when coming to this point this call
					// only reset the application)
					mDbManager.resetApplication(entry.getAppId(), mContext);
					if (entry != null) {
						try {
							// A forced update resets the application currently held by
							// TabletizeApplication, whose id may differ from the entry's, and
							// clears it. Without one, it resets the entry's application again.
							if(mForceUpdate) {
								// clean old versions only in HARD UPDATE
								TabletizeApplication app = (TabletizeApplication) ((Activity) mContext).getApplication();
								if(app.getCurrentApplication() != null){
									mDbManager.resetApplication(app.getCurrentApplication().getAppId(), mContext);
									app.setCurrentApplication(null);
								}else{
									mDbManager.resetApplication(entry.getAppId(), mContext);
								}

							}
							// For store apps, the cached icon is decoded at 32dp and put in the
							// shared bitmap cache under "icon".
							if (ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().isStore()) {
								// The cached icon is looked up by the icon url's last segment
								// passed through replaceDotsInFileName.
								String iconName = ResourceUtils.replaceDotsInFileName(Uri.parse(entry.getStoreIcon()).getLastPathSegment());
								File iconFile = new File(ResourceUtils.getResourceDirectoryForAppId(mContext.getPackageName()), iconName);
								if (iconFile.exists()) {
									// For example, at a display density of 2.0, 32dp gives 64
									// pixels.
									float iconSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mContext.getResources().getDisplayMetrics());
									int iconSize = (int) iconSizePx;

									// STORE ICON CACHE
									Bitmap iconBm;
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(iconFile.getPath(), options);
									options.inSampleSize = BitmapUtils.calculateInSampleSize(options, iconSize, iconSize);
									options.inJustDecodeBounds = false;
									iconBm = BitmapFactory.decodeFile(iconFile.getPath(), options);

									if (iconBm != null) {
										TabletizeBitmapCache cache = TabletizeBitmapCache.getSharedCache(mContext);
										cache.addBitmapToAllCache("icon", iconBm);
									}
								}
							}

							// On a re-import with databases, replication is always forced, and the
							// connectivity flag is committed after startCouch returns.
							if (entry.getDatabasesJSONString() != null && dbArray != null && dbArray.size() > 0) {
								TabletizeApplication application = (TabletizeApplication) ((Activity) mContext).getApplication();
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
								boolean testconnected = RemoteUtils.isConnected();
								editor.putBoolean(Constants.KEY_APP_COUCHREPLICATION, testconnected);
								startCouch(entry.getDatabasesJSONString(),true);
								editor.commit();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// Parses the application
						Application newApp = parseApplication(jsonMap, appVersion);
						// The database array is attached before the application becomes
						// mParsingApplication.
						newApp.setDbArray(dbArray);
						mParsingApplication = newApp;
						result.setResult(mParsingApplication);
					} catch (Exception e) {
						// handle conflicts with current application and return the imported one
						// (if present) do not persist the application object
						if(mParsingApplication != null){
							result.setResult(mParsingApplication);
							result.setType(TabletizeParserResult.ResultType.OK);
						}else{
							result.setType(TabletizeParserResult.ResultType.ERROR);
							if(mContext != null){
								result.setMsg(mContext.getString(R.string.error_json));
							}

							if(e.getMessage() != null){
								result.setMsg(e.getMessage());
							}
						}

						return result;
					}


				}
			}
		}

		return result;
	}
	
	/**
	 * Registers every descriptor with CouchBaseManager, then initialises each one by sourceType.
	 * It reports progress 1..n against the count, so three databases give updateProgress(1,3),
	 * (2,3), (3,3). A null or empty string does nothing.
	 */
	public void startCouch(String databasesJSONString, boolean forceReplicate) {
		if (databasesJSONString != null && databasesJSONString.length() != 0) {
			ArrayList<HashMap<String, String>> dbArray = null;

			try {
				dbArray = (ArrayList<HashMap<String, String>>) JSONUtils.jsonArrayStringToMap(databasesJSONString);
				CouchBaseManager.getIstance(mContext.getFilesDir(),TabletizeApplication.getContext()).setAllDatabases(dbArray);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int progress = 1;
			for (HashMap<String, String> entry : dbArray) {
				if (mContext != null) {
					if (mContext instanceof ITabletizeJSONParser) {
						((ITabletizeJSONParser) mContext).updateProgress(progress, dbArray.size());
						progress++;

					}
				}
				String dbName = entry.get(Constants.KEY_APP_DB_NAME);
				String dbType = entry.get(Constants.KEY_APP_DB_TYPE);
				String dbDatasource = entry.get(Constants.KEY_APP_DB_DATASOURCE);
				String dbSourceType = entry.get(Constants.KEY_APP_DB_SOURCETYPE);
				String dbRoot = entry.get(Constants.KEY_APP_DB_ROOT);
				String dbId = entry.get(Constants.KEY_APP_DB_ID);
				String dbMap = entry.get(Constants.KEY_APP_DB_MAP);
				String dbDefault = entry.get(Constants.KEY_APP_DB_DEFAULT);

				CouchBaseManager couchbaseManager = CouchBaseManager.getIstance(mContext.getFilesDir(), TabletizeApplication.getContext());
				// Couch sources take only datasource, type and name. XML sources also take root,
				// id, map and defaults, and honour forceReplicate.
				if (Constants.KEY_APP_DB_TYPECOUCH.equals(dbSourceType)) {
					couchbaseManager.initCouchBaseRepository(dbDatasource, dbType, dbName, true);
				} else if (Constants.KEY_APP_DB_TYPEXML.equals(dbSourceType)) {
					couchbaseManager.initCouchBaseFromXmlRepository(dbRoot, dbDatasource, dbType, dbName, dbId, dbMap, dbDefault,forceReplicate);
				}
			}
		}
	}
	
	/**
	 * Parses all the application sections
	 */
	private Application parseApplication(HashMap<String, String> jsonMap, long newVersion) throws Exception {

		// Check if it is cancelled
		if(mIsCancelled) {
			// A cancelled run returns before anything is created.
			return null;
		}

		// get new application manageable object 
		Application newApp = new Application();
		// The version passed in from the entry is set after the map is applied, so the entry's
		// version is the one stored.
		newApp.setFromJSONMap(jsonMap);
		newApp.setVersion(newVersion);

		String documentsJsonString = jsonMap.get("documents");
		// A missing or empty documents array yields an application with no documents.
		ArrayList<HashMap<String, String>> docList = (ArrayList<HashMap<String, String>>) JSONUtils.jsonArrayStringToMap(documentsJsonString);

		if (docList != null) {
			for(HashMap<String, String> hashMap: docList) {
				Document result = parseDocument(hashMap, newApp);
				newApp.addDocumentObject(result);
			}
		}
		
		// addApplication receives mDownloadItems as filled by the whole document walk above, so
		// every parse must finish before this step.
		try{
			if (mContext != null) {
				if (mContext instanceof ITabletizeJSONParser) {
					((ITabletizeJSONParser) mContext).progressIndeterminate(mContext.getString(R.string.splash_status_parsing));
				}
			}
			// Add the application to the database
			newApp = mDbManager.addApplication(newApp, mDownloadItems);
			
		}catch(Exception e){
			// The partly written application is deleted before the failure propagates to
			// startParser.
			mDbManager.deleteObject(newApp);
			throw e;
		}



		return newApp;
	}
	
	/**
	 * Stores the loading bar colors and asks to show the progress
	 */
	private void saveColorShared(int bar, int bg){
		
		// Store apps keep the colours in preferences named by the app id; other apps use the
		// "sharedStore" preferences.
		SharedPreferences sharedPrefs = null;
		boolean isStore = ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().isStore();
		if (isStore) {
			String appId = ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId();
			sharedPrefs = mContext.getSharedPreferences(appId, Context.MODE_PRIVATE);
		} else {
			sharedPrefs = mContext.getSharedPreferences("sharedStore", Context.MODE_PRIVATE);
		}
		

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("loadingBarColor", bar);
		editor.putInt("loadingBgColor", bg);
		editor.commit();
		
		// The broadcast tells listeners to show progress after the colours are saved.
		Intent bIntent = new Intent("showProgress");
		mContext.sendBroadcast(bIntent);
		
		
		
	}
	
	/**
	 * Builds a document from its entry in the application map, then overlays the detail JSON
	 * loaded from baseUrl plus sourceUrl, and parses each of its columns.
	 */
	private Document parseDocument(HashMap<String, String> jsonMap, Application parent)throws Exception {

		// Check if it is cancelled
		File jsonFile = null;
		if(mIsCancelled) {
			return null;
		}

		//Parse a new document
		Document doc = new Document();
		
		try{
			// parse document
			doc.setFromJSONMap(jsonMap);
			doc.setAppId(parent.getId());

			String docDetailUrl = doc.getSourceUrl();
			String testUrl = parent.getBaseUrl() +  docDetailUrl;

			Uri jsonUri = Uri.parse(testUrl);

			String fileName = jsonUri.getLastPathSegment();
			boolean isInAssets = ResourceUtils.checkIfInAssets(fileName,"json");

			String path = ResourceUtils.getCachePath(jsonUri.getLastPathSegment());

			jsonFile = new File(path);
			// A non-network URL uses only an existing cache file. If the file is missing,
			// jsonFileToMap below fails and the handler runs.
			if(URLUtil.isNetworkUrl(testUrl)) {
				// download document object or get existing document json file
				if(!jsonFile.exists()) {
					if(isInAssets) {
						docDetailUrl = "file:///android_asset/json/" +fileName;
						if(URLUtil.isAssetUrl(docDetailUrl)) {
							jsonFile = FileUtils.assetToFile(docDetailUrl, jsonFile.getPath());
						}
					} else {
						// try to download on the fly
						if(RemoteUtils.isConnected()) {
							RemoteUtils.downloadFileSync(testUrl, jsonFile.getPath());
						}
					}
				}
			}

			// Parse the json result
			HashMap<String,String> docMap = JSONUtils.jsonFileToMap(jsonFile);
			// The second map is applied over the first, so the detail values win where both set a
			// field.
			doc.setFromJSONMap(docMap);
			
			ArrayList<HashMap<String,String>> columnList = (ArrayList<HashMap<String,String>>)JSONUtils.jsonArrayStringToMap(docMap.get("columns"));
			docMap.clear();
			
			if(columnList != null){
				// colNumber is the zero-based column index. pages is the running total of pages so
				// far, passed to parseColumn as currPage.
				int pages = 0;
				int colNumber=0;
			    int max = columnList.size();
			    
				// Update the progress in the splashscreen.
			    if (mContext != null) {
					if (mContext instanceof ITabletizeJSONParser) {
						((ITabletizeJSONParser) mContext).updateProgress(0, max);
					}
				}
			    
				// Progress starts at (0, max) and advances to (colNumber, max) after each column,
				// so 4 columns end at (4, 4).
				for(HashMap<String, String> hashMap: columnList) {
					Column result = parseColumn(hashMap, doc, parent,colNumber,max,pages);
					hashMap.clear();
					doc.addColumnObject(result);
					pages+=result.getPageObjects().size();
					colNumber++;
					
					// Update the progress in the splashscreen.
					if (mContext != null) {
						if (mContext instanceof ITabletizeJSONParser) {
							((ITabletizeJSONParser) mContext).updateProgress(colNumber, max);
						}
					}
				}
				columnList.clear();

			}
				
			
		}catch(Exception e){
			// A failed document removes its cached detail JSON and its database object before
			// rethrowing.
			if(jsonFile != null && jsonFile.exists()) {
				jsonFile.delete();
			}
			
			mDbManager.deleteObject(doc);
			throw e;
		}

		return doc;
	}
	
	/**
	 * Parse a column section and import the data into the database
	 */
	private Column parseColumn(HashMap<String, String> jsonMap, Document parent, Application app,int colNumber,int totPages,int currPage) throws Exception {
		
		// Check if it is cancelled
		if(mIsCancelled) {
			// A cancelled run returns before the column is created.
			return null;
		}
			
		Column result = new Column();
	
		try{
		
			result.setFromJSONMap(jsonMap);
			// The column number is the column's position in the document's list.
			result.setNumber(colNumber);
			result.setDocumentId(parent.getId());
			result.setAppId(app.getAppId());
			
			ArrayList<HashMap<String,String>> pageList = (ArrayList<HashMap<String,String>>)JSONUtils.jsonArrayStringToMap(jsonMap.get("pages"));
	
			if(pageList != null) {
				
				for(HashMap<String, String> hashMap: pageList) {
					// Every page takes the document's page type, not a value from its own map.
					result.addPageObject(parsePage(hashMap, result, parent, app, parent.getType()));
					hashMap.clear();
					
				}
				pageList.clear();
			}
			
		}catch(Exception e){
			mDbManager.deleteObject(result);
			throw e;
		}
		
		return result;
	}
	
	/**
	 * Parse a Book Page section and import the data into the database
	 */
	private Page parsePage(HashMap<String, String> jsonMap, Column parent, Document doc, Application app,TabletizeUtils.TabletizePageType type) throws Exception{
		
		// Check if it is cancelled
		if(mIsCancelled) {
			// A cancelled run returns before the page is created.
			return null;
		}
		
		Page result = new Page();
		
		try{
		
			result.setFromJSONMap(jsonMap);
			
			result.setColumnId(parent.getId());
			
			// parent already has the right page type
			result.setType(type.toString().toLowerCase());
			
			// Pages and annotations store the application's appId, while parseAnnotation also sets
			// the row id from getId.
			result.setAppId(app.getAppId());

			ArrayList<HashMap<String,String>> annList = (ArrayList<HashMap<String,String>>)JSONUtils.jsonArrayStringToMap(jsonMap.get("annotations"));

			if(annList != null) {
				for(HashMap<String, String> hashMap: annList) {

					// get annotation required language
					String annotationLanguage = hashMap.get(Constants.KEY_APP_LANGUAGE);

					boolean addAnnotation = true;
					// An annotation is skipped only when both the thread language and the
					// annotation language are non-empty and differ ignoring case. With "en", an
					// annotation in "EN" is kept and one in "it" is dropped. An annotation without
					// a language is always kept.
					if(language != null && language.length() > 0 && annotationLanguage != null && annotationLanguage.length() > 0) {
						if(!language.equalsIgnoreCase(annotationLanguage)) {
							addAnnotation = false;
						}
					}

					if(addAnnotation){
						result.addAnnotationObject(parseAnnotation(hashMap,result, doc, app));
						hashMap.clear();
					}


				}
			}

			if (result.getUrl() != null) {
				// Page URLs are relative to the application's base URL.
				String url = app.getBaseUrl() + result.getUrl();
				
				boolean onTheFlyPageResize = true;

				// On-the-fly page resizing defaults to on. When netConf is present, its
				// onTheFlyPageResize must exist, or getInt throws and the page is deleted.
				if (ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry() != null &&
						ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry().getNetConf() != null) {
					JSONObject netConf = new JSONObject(ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry().getNetConf());
					onTheFlyPageResize = netConf.getInt("onTheFlyPageResize") != 0;
				}

				boolean pdfFlag = false;
				// PDF pages are always downloaded without resizing.
				if (result.getType() == TabletizeUtils.TabletizePageType.PDF) pdfFlag = true;

				if (onTheFlyPageResize && !pdfFlag) {
					url = ResourceUtils.getPageResizedUrl(url, result.getPageWidth(), result.getPageHeight());
					// handle invalid request by resizing to bounds as an inner check
					int width = result.getPageWidth();
					int height = result.getPageHeight();
					// A page with a zero width or height falls back to the document's page size.
					if(width == 0 || height == 0) {
						width = doc.getPageWidth();
						height = doc.getPageHeight();
					}
					url = ResourceUtils.getPageResizedUrl(url, width, height);
				}

				// The page's local path is the download target, so an existing file there skips
				// the download.
				enqueueDownloadToApplication(result, url, result.getLocalPath(), app);
			}
		
		}catch(Exception e){
			mDbManager.deleteObject(result);
			throw e;
		}
		
		
		return result;
			
	}
	
	 /**
     * Parses an annotation fetched from the json
     */
	private Annotation parseAnnotation(HashMap<String, String> jsonMap, Page parent, Document doc, Application app) throws Exception {
		
		// Check if it is cancelled
		if(mIsCancelled) {
			// A cancelled run returns before the annotation is created.
			return null;
		}
		
		Annotation result = new Annotation();
		
		try{
			result.setFromJSONMap(jsonMap);

			// Set proper properties
			if(parent!= null)	{
				result.setPageId(parent.getId());
			}else{
				// An annotation without a page gets page id -1.
				result.setPageId(-1L);
			}
			result.setAppId(app.getId());
			result.setApplication(app);

			ArrayList<String> resources = (ArrayList<String>) result.getResources();
			
			if (resources != null) {

				for (String resource : result.getResources()) {
					Uri annUri = Uri.parse(resource);
					// The local file is named by the resource URL's last segment, taken before any
					// resize parameters are applied.
					String path = ResourceUtils.getResourcePath(annUri.getLastPathSegment());

					// annotation on the fly logic
					// handling invalid request by resizing to page canvas as an inner check
					boolean onTheFlyAnnotationResize = false;

					// Unlike pages, annotation resizing defaults to off and is turned on only by
					// netConf.
					if (ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry() != null &&
							ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry().getNetConf() != null) {
						JSONObject netConf = new JSONObject(ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry().getNetConf());
						onTheFlyAnnotationResize = netConf.getInt("onTheFlyAnnotationResize") != 0;
					}

					boolean downloadOriginal = false;

					// downloadOriginalResources is read as an integer string: "1" keeps the
					// original file, and a non-numeric value throws.
					if (jsonMap.containsKey("downloadOriginalResources")) {
						String fieldVal = jsonMap.get("downloadOriginalResources");
						if (fieldVal != null) {
							downloadOriginal = Integer.parseInt(fieldVal) != 0;
						}
					}

					// Modal annotations always download the original resource.
					if (result.isModal()) {
						downloadOriginal = true;
					}

					// The resize target is the page canvas, falling back to the document's page
					// size when a dimension is zero.
					if (!downloadOriginal && onTheFlyAnnotationResize) {
						int width = parent.getPageWidth();
						int height = parent.getPageHeight();
						// handle invalid request by resizing to bounds as an inner check
						if(width == 0 || height == 0) {
							width = doc.getPageWidth();
							height = doc.getPageHeight();
						}
						resource = ResourceUtils.getAnnotationResizedUrl(resource, width, height, result.getWidth(), result.getHeight());
					}

					// Resources are queued under the page, so the page's downloaded state also
					// tracks its annotations' files.
					if (path != null && resource != null) {
						enqueueDownloadToApplication(parent, resource, path, app);
					}
				}
			}
			
			
			
		}catch(Exception e){
			// The annotation object is deleted before the failure propagates up through parsePage.
			mDbManager.deleteObject(result);
			throw e;
		}

		return result;
	}
	
	
}
