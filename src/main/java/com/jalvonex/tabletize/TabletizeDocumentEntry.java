package com.jalvonex.tabletize;

import java.io.Serializable;

/**
 * Serializable description of one content index entry: the application it names, its version and
 * the urls of its document, resource zip and store icon. It travels in intents as the
 * "storeEntry" and document entry extras.
 */
public class TabletizeDocumentEntry implements Serializable {

	private static final long serialVersionUID = 6213874450913920531L;

	private String appId;
	private long currentVersion;
	private String documentUrl;
	private String resourceZipUrl;
	private String storeIcon;
	private String loadingViewPath;
	// Defaults as for the application: white bar on black
	private int loadingBarColor = 0xffffffff;
	private int loadingBgColor = 0xff000000;
	private String databasesJSONString;
	private String netConf;
	private String pushNotificationParams;

	public TabletizeDocumentEntry(String appId, long currentVersion, String documentUrl) {
		this.appId = appId;
		this.currentVersion = currentVersion;
		this.documentUrl = documentUrl;
	}

	public String getAppId() {
		return appId;
	}

	public long getCurrentVersion() {
		return currentVersion;
	}

	public String getDocumentUrl() {
		return documentUrl;
	}

	public String getResourceZipUrl() {
		return resourceZipUrl;
	}

	public void setResourceZipUrl(String resourceZipUrl) {
		this.resourceZipUrl = resourceZipUrl;
	}

	public String getStoreIcon() {
		return storeIcon;
	}

	public void setStoreIcon(String storeIcon) {
		this.storeIcon = storeIcon;
	}

	/**
	 * Local path of the splash image shown while this entry loads.
	 */
	public String getLoadingViewPath() {
		return loadingViewPath;
	}

	public void setLoadingViewPath(String loadingViewPath) {
		this.loadingViewPath = loadingViewPath;
	}

	public int getLoadingBarColor() {
		return loadingBarColor;
	}

	public void setLoadingBarColor(int loadingBarColor) {
		this.loadingBarColor = loadingBarColor;
	}

	public int getLoadingBgColor() {
		return loadingBgColor;
	}

	public void setLoadingBgColor(int loadingBgColor) {
		this.loadingBgColor = loadingBgColor;
	}

	/**
	 * The entry's "databases" array as a JSON string, for the Couch manager.
	 */
	public String getDatabasesJSONString() {
		return databasesJSONString;
	}

	public void setDatabasesJSONString(String databasesJSONString) {
		this.databasesJSONString = databasesJSONString;
	}

	/**
	 * Network configuration as a JSON object string.
	 */
	public String getNetConf() {
		return netConf;
	}

	public void setNetConf(String netConf) {
		this.netConf = netConf;
	}

	/**
	 * Push notification configuration; null or "false" when push is off.
	 */
	public String getPushNotificationParams() {
		return pushNotificationParams;
	}

	public void setPushNotificationParams(String pushNotificationParams) {
		this.pushNotificationParams = pushNotificationParams;
	}

}
