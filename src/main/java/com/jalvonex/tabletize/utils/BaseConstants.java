/*
 * Holds shared constants: a buffer size, a date pattern, keys for database settings, parameters
 * and preference flags, a request timeout, and asset path prefixes.
 */
package com.jalvonex.tabletize.utils;

public class BaseConstants {
	public static final int BUFFER_SIZE = 8192;
	public static final String DATEFORMAT = "dd-MM-yyyy";
	public static final String KEY_DB_DATASOURCE = "dataSource";
	public static final String KEY_DB_TYPE = "dbType";
	public static final String KEY_DB_NAME = "dbName";
	public static final String KEY_DATAS = "datas";
	public static final String KEY_PARAMS = "params";
	public static final String KEY_PARAM_DATABASE = "database";
	public static final String COUNTLY_SERVER_URL = "http://stats.example";
	public static final String KEY_PREF_DOWNLOADZIP_DONE = "downloadZip";
	public static final String KEY_PREF_EXTRACT_DONE = "extract";   
	public static final String KEY_PREF_DOWNLOADASSETS_DONE = "downloadAssets";
	public static final int TIMEOUT_MILLIS = 10000;
	public static final String ASSET_PREFIX = "file:///android_asset/";
	public static final String ASSET_PATH = "file:///android_asset/";
	/**
	 * Built from ASSET_PATH, so it points to the json folder inside the app's packaged assets.
	 */
	public static final String ASSET_JSON_PATH = ASSET_PATH + "json/";

}
