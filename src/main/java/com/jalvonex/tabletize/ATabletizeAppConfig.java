package com.jalvonex.tabletize;

import com.jalvonex.tabletize.commons.TabletizeApplication;

/**
 * Build configuration of the app: ids, urls, orientations, splash and services. It also holds
 * the document entry currently in use. The config in use is reached through
 * {@link TabletizeConfigFactory}.
 */
public abstract class ATabletizeAppConfig {

	/**
	 * Singleton factory handing out the config in use.
	 */
	public static class TabletizeConfigFactory {

		private static final TabletizeConfigFactory mInstance = new TabletizeConfigFactory();

		private ATabletizeAppConfig mAppConfig;

		public static TabletizeConfigFactory getFactory() {
			return mInstance;
		}

		/**
		 * Registers the config to use.
		 */
		public synchronized void setAppConfig(ATabletizeAppConfig appConfig) {
			mAppConfig = appConfig;
		}

		/**
		 * With nothing registered (e.g. a receiver or service started without the splash), the
		 * app's own config is created from the application context.
		 */
		public synchronized ATabletizeAppConfig getAppConfig() {
			if (mAppConfig == null) {
				mAppConfig = new TabletizeAppConfig(TabletizeApplication.getContext());
			}
			return mAppConfig;
		}
	}

	private volatile TabletizeDocumentEntry mDocumentEntry;

	public TabletizeDocumentEntry getDocumentEntry() {
		return mDocumentEntry;
	}

	public void setDocumentEntry(TabletizeDocumentEntry documentEntry) {
		mDocumentEntry = documentEntry;
	}

	public abstract String getAppId();

	/**
	 * Url of the content index.
	 */
	public abstract String getJSONIndexUrl();

	/**
	 * Url of the index entry of the given application on the app server, used for the update
	 * check; null when there is none.
	 */
	public abstract String getApplicationUrl(String appId, boolean demo);

	public abstract boolean isStore();

	/**
	 * Permitted ActivityInfo sensor orientations, or null for any.
	 */
	public abstract int[] getScreenOrientation();

	/**
	 * Orientation requested when the current one is not permitted; -1 for none.
	 */
	public abstract int getDefaultScreenOrientation();

	/**
	 * Drawable resource id of the splash for the given ActivityInfo orientation.
	 */
	public abstract int getSplashScreenId(int orientation);

	public abstract String getCouchDBUser();

	public abstract String getCouchDBPassword();

	public abstract String getCountlyServerUrl();

	public abstract String getCountlyKey();

	public abstract int getExpansionMainVersion();

	public abstract int getExpansionPatchVersion();

	/**
	 * The expansion files the app expects.
	 */
	public abstract TabletizeXAPKFile[] getAPKFiles();

	/**
	 * True when the content comes from the zip assets rather than from expansion files.
	 */
	public abstract boolean unzipAssets();

}
