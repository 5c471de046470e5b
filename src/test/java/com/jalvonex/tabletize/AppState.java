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
	};

	private AppState() {
	}

	public static void reset() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		ATabletizeAppConfig.TabletizeConfigFactory.getFactory().setAppConfig(null);
	}
}
