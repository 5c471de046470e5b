package com.jalvonex.tabletize;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for the tests of a run, so the app's static singletons
 * would carry a database closed by the previous test into the next one. Tests start from here.
 */
public final class AppState {

	private static final String[][] SINGLETONS = {
			{ "com.jalvonex.tabletize.database.TabletizeDatabaseManager", "mInstance" },
			{ "com.jalvonex.tabletize.database.TabletizeDatabaseHelper", "mInstance" },
			{ "com.jalvonex.tabletize.database.TabletizeDatabaseHelper", "mDbInstance" },
			{ "com.jalvonex.tabletize.couchbase.CouchBaseManager", "couchbaseManager" },
			{ "com.jalvonex.tabletize.commons.TabletizeDownloadManager", "mInstance" },
			{ "com.jalvonex.tabletize.commons.TabletizeBitmapCache", "mInstance" },
			// the local broadcasts: earlier tests' annotation views stay registered there
			{ "android.support.v4.content.LocalBroadcastManager", "mInstance" },
			{ "com.jalvonex.tabletize.TabletizeActivity", "mBroadcastManager" },
			{ "com.jalvonex.tabletize.commons.EventCapture", "mBroadcastManager" },
			{ "com.jalvonex.tabletize.views.TabletizePageView", "mBroadcastManager" },
			// the audio players, which belong to the earlier test's host
			{ "com.jalvonex.tabletize.commons.TabletizeAudioManager", "mInstance" },
			{ "com.jalvonex.tabletize.commons.TabletizeAudioManager", "mPlayerSet" },
	};

	private AppState() {
	}

	/** Set by a start: that test's reader may leave timers behind. */
	static boolean started;

	public static void reset() throws Exception {
		if (started) {
			// The reader's loading dialog timer (java.util.Timer) runs on real time, up to a
			// second after the page change that set it; what it posts would land in this test.
			Thread.sleep(1100);
			for (int i = 0; i < 10; i++) {
				try {
					org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
					break;
				} catch (RuntimeException leftOver) {
					// thrown by a previous test's reader, which is gone
				}
			}
			started = false;
		}
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		ATabletizeAppConfig.TabletizeConfigFactory.getFactory().setAppConfig(null);
	}
}
