/*
 * Writes error and debug messages to the Android log only when the app is debuggable, reading the
 * debuggable flag on each call.
 */
package com.jalvonex.tabletize.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.jalvonex.tabletize.commons.TabletizeApplication;

public class TabletizeLog {

	
	private static boolean isDebuggable() {
	    boolean isDebuggable = false;
	 
	    Context context = TabletizeApplication.getContext();
	    // If the application context is missing, the exception is caught and logging stays off.
	    try {
	 
	        isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	 
	    } catch (Exception e) {
	 
	        // Ignore
	 
	    }
	 
	    return isDebuggable;
	}
	
	public static void LogError(String tag, String message) {

		if (isDebuggable()) {
			Log.e(tag, message);
		}

	}

	public static void LogDebug(String tag, String message) {

		if (isDebuggable()) {

			Log.d(tag, message);

		}
	}

}
