/*
 * Stores and reads one string under the key idAndroid in a private SharedPreferences file named by
 * the caller's ClassName argument, so the same name must be passed to both the setter and the
 * getter.
 */
package com.jalvonex.tabletize.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	public static final String STRINGIDANDROID = "idAndroid";
	
	
	
	/**
	 * Returns an empty string when nothing has been stored yet.
	 */
	public static String getIdAndroid(Context context, String ClassName) {
	    final SharedPreferences prefs = getGCMPreferences(context, ClassName);
	    String access = prefs.getString(STRINGIDANDROID, "");
	    return access;
	   
	}
	
	public static void setIdAndroid(Context context, String accessString,
			String ClassName) {
		final SharedPreferences prefs = getGCMPreferences(context, ClassName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(STRINGIDANDROID, accessString);
		editor.commit();
	}
	
	
	private static SharedPreferences getGCMPreferences(Context context, String ClassName) {
	    return context.getSharedPreferences(ClassName, 
	            android.content.Context.MODE_PRIVATE);
	}
}
