/*
 * Checks in the background whether an application's document has a newer version and, if so,
 * prefetches its content. doInBackground downloads a JSON entry file from the configured
 * application URL, stores the parsed entry in the app config, and compares its version with the
 * installed one. Only a higher version leads on to downloading the document description and then
 * the device-size-specific resource it names. onPostExecute passes the outcome, with the
 * fromActionBar flag, to the listener set through setListener.
 */
package com.jalvonex.tabletize.commons;

import android.content.pm.PackageManager;
import android.net.Uri;

import com.jalvonex.tabletize.ATabletizeAppConfig;
import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabletizeCheckUpdateTask extends SafeAsyncTask<Application, Void, Boolean> {
	
	private static final String KEY_APP_VERSION = "currentVersion";
	
	public interface ITabletizeUpdateListener {
		public void checkCompleted(boolean updateFound, boolean fromActionBar);
	}
	
	/**
	 * Both are set by setListener before execution; with no listener the result is dropped.
	 */
	private ITabletizeUpdateListener mListener;
	private boolean mFromActionBar;
	private boolean demo;
	
	public TabletizeCheckUpdateTask(boolean isDemo) {
		// Passed, together with the app id, to getApplicationUrl when the entry URL is built.
		this.demo = isDemo;
	}
	
	public void setListener(ITabletizeUpdateListener listener, boolean fromActionBar) {
		mListener = listener;
		mFromActionBar = fromActionBar;
	}

	@Override
	protected Boolean doInBackground(Application... params) {
		Application app = params[0];
		if (app == null) return false;
		
		// get json document entry file
		
		ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry();
		String appCloudPbjUrl = ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getApplicationUrl(app.getAppId(), demo);

        long currentAppVersion = app.getVersion();

        if (appCloudPbjUrl == null) return false;

        if (!RemoteUtils.isConnected()) return false;
	        
        String versionName = null;
        try {
			versionName = TabletizeApplication.getContext().getPackageManager().getPackageInfo(TabletizeApplication.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
		String requestversion = "";
		if (versionName != null) {
			// The app's own version name goes along as a query parameter; if it cannot be read,
			// the URL is requested without one.
			requestversion="?ver=" + versionName; 
		}
		
		Uri cloudPbjUri = Uri.parse(appCloudPbjUrl);
		// The entry file is saved in the cache under the URL's last path segment and then read
		// back from that file.
		File jsonFile = new File(ResourceUtils.getCachePath(cloudPbjUri.getLastPathSegment()));

		try {
			RemoteUtils.downloadFileSync(appCloudPbjUrl + requestversion, jsonFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

        if (!jsonFile.exists()) return false;

        String documentEntry = FileUtils.fileToString(jsonFile);
        
		if (documentEntry == null) return false;

        TabletizeDocumentEntry entry;
		try {
			JSONArray ja = new JSONArray(documentEntry);
	        // Only the first object of the top-level JSON array is used, and any parse failure
	        // ends the check as "no update".
	        JSONObject jo = ja.getJSONObject(0);
	        entry = TabletizeUtils.parseDocumentEntry(jo, appCloudPbjUrl);
		} catch (Exception e) {
			return false;
		}
		 
        // no valid entry, invalid json or missing data
        if (entry == null) return false;

        // keep the loading view of the current entry
        if (ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry() != null) {
        	String loadingViewPath = ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry().getLoadingViewPath();
        	entry.setLoadingViewPath(loadingViewPath);
        }

        // The new entry replaces the configured one even when the version check below finds
        // nothing newer.
        ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().setDocumentEntry(entry);

        // check for newer version	        
        if (entry.getCurrentVersion() <= currentAppVersion) {
        	// Example: installed version 3 with entry version 3 returns false, while entry version
        	// 4 goes on to download content.
        	return false;
        }
        
        // download pbj content
	        
        String cloudPbjUrlContent = entry.getDocumentUrl();
		cloudPbjUri = Uri.parse(cloudPbjUrlContent);		
		// The "_app" suffix gives this description file a different cache name from the entry
		// file, even when both URLs end in the same segment.
		File pbjFileContent = new File(ResourceUtils.getCachePath(cloudPbjUri.getLastPathSegment() + "_app"));

		try {
			RemoteUtils.downloadFileSync(cloudPbjUrlContent, pbjFileContent.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // From here on a newer version is known, so every early exit returns true; the listener
        // hears about the update even if prefetching stops partway.
        if (!pbjFileContent.exists()) return true;

        String pbjcontent = FileUtils.fileToString(pbjFileContent);
        if (pbjcontent == null) return true;
		
        JSONObject joContent = null;
        try {
			joContent = new JSONObject(pbjcontent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (joContent == null) return true;

        JSONObject soruce = null;
        try {
			
			JSONArray documents = joContent.getJSONArray("documents");
			JSONObject doc0 = documents.getJSONObject(0);
			soruce = doc0.getJSONObject("source");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (soruce == null) return true;

		String baseUrl = "";
		try {
			baseUrl = joContent.getString("baseUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	        
		String documentResourceToDownload = null;
		try {
			// The resource is picked from documents[0].source by the device-size key and appended
			// to baseUrl, which stays empty when the description has none.
			documentResourceToDownload = baseUrl + soruce.getString(DeviceUtils.getDeviceSizeString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (documentResourceToDownload == null) return true;
	        
		Uri uriPbj = Uri.parse(documentResourceToDownload);
		String pbjfileName = uriPbj.getLastPathSegment();
		File pbjFile = new File(ResourceUtils.getCachePath(pbjfileName));

		try {
			RemoteUtils.downloadFileSync(documentResourceToDownload, pbjFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}


        return true;
	}
	
	
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A cancelled task reports nothing.
		if (!isCancelled() && mListener != null) {
			mListener.checkCompleted(result, mFromActionBar);
		}
	}

}
