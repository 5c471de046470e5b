/*
 * Tests cover the options menu of a store build. StoreSplash registers a config with the store
 * flag set and the application index URL on the test server. Each test launches with a storeEntry
 * extra at version 1, fires a menu item through the window's options panel and runs the looper.
 * The update tests serve an index entry at a chosen version. At version 2 an update_ready dialog
 * appears, and its positive button finishes the reader and restarts it with forceUpdate. At
 * version 1 no dialog appears and the splash reopens with the same store entry. The settings test
 * switches the language to "it" and checks the restarted reader's locale and annotations.
 */
package com.jalvonex.tabletize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.Window;

import com.jalvonex.tabletize.ATabletizeAppConfig.TabletizeConfigFactory;
import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.database.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The options menu of a store build: update check against the app server, settings and the
 * language. A store build is an app whose launcher activity registers its config through the
 * splash's hook; here that config is the app's own with the store flag set and the app server on
 * the test's port.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Static so that the anonymous config, created inside a Robolectric-built activity, can reach
	 * it. A new server is made before each test.
	 */
	private static StaticServer server;

	public static class StoreSplash extends TabletizeSplashActivity {
		@Override
		protected void initConfigFactory() {
			TabletizeConfigFactory.getFactory().setAppConfig(new TabletizeAppConfig(this) {
				@Override
				public boolean isStore() {
					return true;
				}

				@Override
				public String getApplicationUrl(String appId, boolean demo) {
					// For appId "tabletize" this gives /apps/tabletize/index, the path where
					// serveVersion publishes the entry.
					return server.url("/apps/" + appId + "/index");
				}
			});
		}
	}

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		server = new StaticServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** A store build opens the bundled application from its store entry. */
	private TabletizeActivity launchStore() throws Exception {
		// The store entry says version 1, so serving version 2 counts as newer and serving version
		// 1 does not.
		Intent start = new Intent(Intent.ACTION_MAIN).putExtra("storeEntry",
				new TabletizeDocumentEntry("tabletize", 1, server.url("/app.json")));
		return Launcher.launch(start, StoreSplash.class);
	}

	private static void menu(Activity reader, int item) throws Exception {
		// Acts as if the item were chosen from the options panel. run(0) then idles the looper
		// without sleeping.
		reader.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
		Launcher.run(0);
	}

	private static AlertDialog awaitDialog() throws Exception {
		// Polls for up to 15 s and returns null if no dialog appears.
		long end = System.currentTimeMillis() + 15000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The app server's entry for the application at the given version, with its content. */
	private static void serveVersion(int version) throws Exception {
		JSONObject entry = new JSONObject().put("appId", "tabletize").put("version", version)
				.put("documentUrl", "v2_app.json");
		server.put("/apps/tabletize/index", new JSONArray().put(entry).toString());
		JSONObject source = new JSONObject();
		// All four screen sizes name the same document, so it is found whichever size the device
		// reports.
		for (String size : new String[] { "android_small", "android_normal", "android_large", "android_xlarge" }) {
			source.put(size, "v2_doc.json");
		}
		// baseUrl points at /v2/, where v2_doc.json is served. The content is the bundled
		// document, and only the document title "Version 2" marks the update.
		JSONObject app = new JSONObject().put("appId", "tabletize").put("title", "Tabletize")
				.put("baseUrl", server.url("/v2/")).put("documents", new JSONArray().put(
						new JSONObject().put("docId", "doc1").put("title", "Version 2").put("source", source)));
		server.put("/apps/tabletize/v2_app.json", app.toString());
		server.put("/v2/v2_doc.json", Content.document().toString());
	}

	@Test
	public void updateFindsANewerVersionAndTheDialogReimportsIt() throws Exception {
		serveVersion(2);
		TabletizeActivity reader = launchStore();

		menu(reader, R.id.menu_update);
		AlertDialog ready = awaitDialog();
		assertEquals(reader.getString(R.string.update_ready), shadowOf(ready).getMessage());
		ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.run(0);

		// Accepting the update finishes the reader and starts an intent carrying forceUpdate true.
		assertTrue(reader.isFinishing());
		Intent restart = shadowOf(reader).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra("forceUpdate", false));
		// The restart intent goes back through the splash, which imports version 2.
		TabletizeActivity updated = Launcher.launch(restart);
		Application app = ((TabletizeApplication) updated.getApplication()).getCurrentApplication();
		assertEquals(2, app.getVersion());
		assertEquals("Version 2", app.getDocumentObjects().get(0).getTitle());
	}

	@Test
	public void updateWithNoNewerVersionOffersNothingAndReopensTheStoreEntry() throws Exception {
		serveVersion(1);
		TabletizeActivity reader = launchStore();

		menu(reader, R.id.menu_update);
		// No dialog is expected here. The test polls up to 15 s for the restart the reader starts
		// on its own.
		Intent restart = null;
		long end = System.currentTimeMillis() + 15000;
		while (restart == null && System.currentTimeMillis() < end) {
			Launcher.run(50);
			restart = shadowOf(reader).getNextStartedActivity();
		}

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(TabletizeSplashActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(1, ((TabletizeDocumentEntry) restart.getSerializableExtra("storeEntry")).getCurrentVersion());
		assertFalse(restart.hasExtra("forceUpdate"));
	}

	@Test
	public void settingsChangeTheLanguageAndTheReaderRestartsInIt() throws Exception {
		JSONArray annotations = Content.document().getJSONArray("columns").getJSONObject(0).getJSONArray("pages")
				.getJSONObject(0).getJSONArray("annotations");
		String plain = annotations.getJSONObject(0).toString();
		// Two copies of the first annotation are added, one tagged "en" and one tagged "it".
		annotations.put(new JSONObject(plain).put("language", "en")).put(new JSONObject(plain).put("language", "it"));
		Content.startPageAnnotations(annotations);
		TabletizeActivity reader = launchStore();
		// The untagged annotation (language null) and the "en" copy are shown, while the "it" copy
		// is hidden.
		assertEquals(Arrays.asList(null, "en"), languages(reader));

		menu(reader, R.id.menu_setting);
		// Settings are opened for a result, and the test builds that activity from the recorded
		// intent.
		Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
		TabletizeSettingsActivity settings = Robolectric.buildActivity(TabletizeSettingsActivity.class, open).setup().get();
		((ListPreference) settings.findPreference(settings.getString(R.string.key_shared_language))).setValue("it");
		settings.finish();
		// The result is RESULT_CANCELED, yet the reader still restarts, so the changed preference
		// drives the restart, not the result code.
		shadowOf(reader).receiveResult(open, Activity.RESULT_CANCELED, null);

		assertTrue(reader.isFinishing());
		// The restart is built straight into the reader from the started intent.
		TabletizeActivity restarted = Launcher.reader(shadowOf(reader).getNextStartedActivity());
		assertEquals("it", restarted.getResources().getConfiguration().locale.getLanguage());
		// After the restart the "it" copy replaces the "en" one, and the untagged annotation
		// stays.
		assertEquals(Arrays.asList(null, "it"), languages(restarted));
	}

	/** The languages of the annotations shown on the reader's page. */
	private static List<String> languages(TabletizeActivity reader) {
		List<String> shown = new ArrayList<String>();
		for (AnnotationView view : Launcher.annotations(reader)) {
			// getLanguage is null for an annotation without a language tag.
			shown.add(view.getModelOriginal().getLanguage());
		}
		return shown;
	}
}
