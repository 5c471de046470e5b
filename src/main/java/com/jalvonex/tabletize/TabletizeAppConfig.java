/*
 * Answers each config question by reading a resource on every call, so nothing is cached. Raw
 * values are turned into the forms ATabletizeAppConfig promises: null for an empty url or an empty
 * orientation list, a drawable id looked up by name, and one TabletizeXAPKFile for each positive
 * expansion version.
 */
package com.jalvonex.tabletize;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;

import java.util.ArrayList;

/**
 * The app's config: every value is read from res/values/config.xml.
 */
public class TabletizeAppConfig extends ATabletizeAppConfig {

	private final Context mContext;
	private final Resources mRes;

	public TabletizeAppConfig(Context ctx) {
		// The application context is kept rather than the caller's, so the factory singleton
		// holding this config does not keep an activity alive.
		mContext = ctx.getApplicationContext();
		mRes = mContext.getResources();
	}

	@Override
	public String getAppId() {
		return mRes.getString(R.string.config_app_id);
	}

	@Override
	public String getJSONIndexUrl() {
		return mRes.getString(R.string.config_json_index_url);
	}

	@Override
	public String getApplicationUrl(String appId, boolean demo) {
		String url = mRes.getString(demo ? R.string.config_application_demo_url : R.string.config_application_url);
		// An empty url resource means there is no update check, and null is returned before
		// String.format runs.
		if (url.length() == 0) {
			return null;
		}
		// The url is a format template whose first %s becomes appId; a template ending in "/%s"
		// with appId "abc" ends in "/abc".
		return String.format(url, appId);
	}

	@Override
	public boolean isStore() {
		return mRes.getBoolean(R.bool.config_is_store);
	}

	@Override
	public int[] getScreenOrientation() {
		int[] orientations = mRes.getIntArray(R.array.config_screen_orientations);
		// An empty resource array becomes null, which the abstract contract reads as any
		// orientation.
		return orientations.length == 0 ? null : orientations;
	}

	@Override
	public int getDefaultScreenOrientation() {
		return mRes.getInteger(R.integer.config_default_orientation);
	}

	@Override
	public int getSplashScreenId(int orientation) {
		// Only the two portrait constants pick the portrait splash; every other orientation takes
		// the landscape name.
		boolean portrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		String name = mRes.getString(portrait ? R.string.config_splash_portrait : R.string.config_splash_landscape);
		// getIdentifier returns 0 when no drawable has that name.
		return mRes.getIdentifier(name, "drawable", mContext.getPackageName());
	}

	@Override
	public String getCouchDBUser() {
		return mRes.getString(R.string.config_couchdb_user);
	}

	@Override
	public String getCouchDBPassword() {
		return mRes.getString(R.string.config_couchdb_password);
	}

	@Override
	public String getCountlyServerUrl() {
		return mRes.getString(R.string.config_countly_server_url);
	}

	@Override
	public String getCountlyKey() {
		return mRes.getString(R.string.config_countly_key);
	}

	@Override
	public int getExpansionMainVersion() {
		return mRes.getInteger(R.integer.config_expansion_main_version);
	}

	@Override
	public int getExpansionPatchVersion() {
		return mRes.getInteger(R.integer.config_expansion_patch_version);
	}

	/**
	 * One file for each expansion version above 0, with its size from the config.
	 */
	@Override
	public TabletizeXAPKFile[] getAPKFiles() {
		ArrayList<TabletizeXAPKFile> files = new ArrayList<TabletizeXAPKFile>();
		// A version of 0 or less means that file is not expected, so the array may be empty; the
		// size string is parsed with Long.parseLong, which throws NumberFormatException on a
		// non-numeric value.
		if (getExpansionMainVersion() > 0) {
			files.add(new TabletizeXAPKFile(true, getExpansionMainVersion(),
					Long.parseLong(mRes.getString(R.string.config_expansion_main_size))));
		}
		if (getExpansionPatchVersion() > 0) {
			files.add(new TabletizeXAPKFile(false, getExpansionPatchVersion(),
					Long.parseLong(mRes.getString(R.string.config_expansion_patch_size))));
		}
		return files.toArray(new TabletizeXAPKFile[files.size()]);
	}

	@Override
	public boolean unzipAssets() {
		return mRes.getBoolean(R.bool.config_unzip_assets);
	}

}
