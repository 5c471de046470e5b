/*
 * Runs the splash-to-reader start against a StaticServer on loopback. serveApp rewrites the
 * bundled app.json so that its base URL and document sources point at the server. cacheIndex
 * caches an index entry naming that app and a resource zip. Each test serves some or all of the
 * files, launches, and then checks what was requested, what was written to the resource and cache
 * paths, what the reader shows, or which dialog the splash or reader raised. A new server is
 * started before each test and stopped after it.
 */
package com.jalvonex.tabletize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.jalvonex.tabletize.annotations.ButtonAnnotation;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.localnotification.LocalNotificationBuilder;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Remote content: the application and document JSON, page images and the resource zip come from
 * a content server on loopback; the splash downloads them and hands over to the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteContentTest {

	/**
	 * A new server per test, on a free port, so URLs differ between tests and must always come
	 * from server.url.
	 */
	private StaticServer server;

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		server = new StaticServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	private static byte[] asset(String name) throws Exception {
		// Reads the whole asset into memory in 8 KB chunks; the stream is closed by the try block.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Serves the bundled application as remote_app.json with its document as remote_doc.json; the
	 * start page's image is remote_page.png and the second page's zipped_page.png.
	 */
	private void serveApp() throws Exception {
		JSONObject app = new JSONObject(FileUtils.inputStreamToString(
				RuntimeEnvironment.getApplication().getAssets().open("json/app.json")));
		// Points the app's base URL at this server, so the page image remote_page.png is requested
		// from it, as the first test checks.
		app.put("baseUrl", server.url("/"));
		JSONObject doc0 = app.getJSONArray("documents").getJSONObject(0);
		doc0.put("title", "Remote document");
		JSONObject source = doc0.getJSONObject("source");
		// All four screen-size keys name the same file, so whichever one the runtime picks loads
		// remote_doc.json.
		for (String size : new String[] { "android_small", "android_normal", "android_large", "android_xlarge" }) {
			source.put(size, "remote_doc.json");
		}
		JSONObject doc = Content.document();
		JSONArray pages = doc.getJSONArray("columns").getJSONObject(0).getJSONArray("pages");
		pages.getJSONObject(0).put("png", "remote_page.png");
		// zipped_page.png is never served on its own; it only exists inside res.zip, so its file
		// on disk can only come from the unpacked zip.
		pages.getJSONObject(1).put("png", "zipped_page.png");
		server.put("/remote_app.json", app.toString()).put("/remote_doc.json", doc.toString());
	}

	/** The index entry naming the served application and resource zip. */
	private void cacheIndex() throws Exception {
		JSONObject entry = new JSONObject().put("appId", "tabletize").put("version", 1)
				.put("documentUrl", server.url("/remote_app.json")).put("resourceZipUrl", server.url("/res.zip"));
		Content.cache("index", new JSONArray().put(entry).toString());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The zip entry sits under pages/, and the image bytes are those of the page2.png
			// asset.
			out.putNextEntry(new ZipEntry("pages/zipped_page.png"));
			out.write(asset("page2.png"));
		}
		server.put("/res.zip", zip.toByteArray());
	}

	private static String title(TabletizeActivity reader) {
		Application app = ((TabletizeApplication) reader.getApplication()).getCurrentApplication();
		return app.getDocumentObjects().get(0).getTitle();
	}

	@Test
	public void theSplashFetchesTheContentOverHttpAndTheReaderShowsIt() throws Exception {
		serveApp();
		// Only tests that expect success serve the start page's image; without it the server
		// answers 404.
		server.put("/remote_page.png", asset("page1.png"));
		cacheIndex();

		TabletizeActivity reader = Launcher.launch();

		assertEquals("Remote document", title(reader));
		// The outcome extra on the reader's intent is true only when the splash's downloads
		// succeeded.
		assertTrue(reader.getIntent().getBooleanExtra("outcome", false));
		assertTrue(server.requested.contains("/remote_page.png"));
		assertTrue(new File(ResourceUtils.getResourcePath("remote_page.png")).exists());
		assertTrue(new File(ResourceUtils.getResourcePath("zipped_page.png")).exists());
		assertTrue(new File(ResourceUtils.getCachePath("remote_doc.json")).exists());
		assertEquals(Pair.create(0, 0), reader.getPageScroller().getCurrentPageIndex());
		assertTrue(Launcher.annotations(reader).get(0) instanceof ButtonAnnotation);

		// the reader's update check, its app server not running, keeps the cached index for the next start
		Field update = TabletizeActivity.class.getDeclaredField("updateTask");
		update.setAccessible(true);
		Launcher.until(() -> ((AsyncTask<?, ?, ?>) update.get(reader)).getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(new File(ResourceUtils.getCachePath("index")).exists());
	}

	@Test
	public void aFailedDownloadHandsOverWithoutOutcomeAndTheReaderWarns() throws Exception {
		serveApp();
		// remote_page.png is not served, so its download gets a 404.
		cacheIndex();

		TabletizeActivity reader = Launcher.launch();
		// Polls for up to 10 seconds of wall time, since the download runs off the main thread.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}

		assertFalse(reader.getIntent().getBooleanExtra("outcome", true));
		assertFalse(new File(ResourceUtils.getResourcePath("remote_page.png")).exists());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(warning);
		assertEquals(reader.getString(R.string.missing_files), shadowOf(warning).getMessage());
	}

	@Test
	public void aDocumentEntryExtraOpensItsDocumentWithoutTheIndex() throws Exception {
		serveApp();
		server.put("/remote_page.png", asset("page1.png"));
		// The cached index is unreadable, so the launch can only succeed through the document
		// entry extra.
		Content.cache("index", "not an index");
		Intent start = new Intent(Intent.ACTION_MAIN).putExtra(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY,
				new TabletizeDocumentEntry("tabletize", 1, server.url("/remote_app.json")));

		TabletizeActivity reader = Launcher.launch(start);

		assertEquals("Remote document", title(reader));
	}

	/** The activity the splash hands over to. */
	private static Intent handOver(TabletizeSplashActivity splash) throws Exception {
		// Polls for up to 30 seconds of wall time; returns null if the splash started nothing in
		// that time.
		Intent next = null;
		long end = System.currentTimeMillis() + 30000;
		while (next == null && System.currentTimeMillis() < end) {
			Launcher.run(50);
			next = shadowOf(splash).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void badContentShowsTheParserErrorAndYesTriesAgain() throws Exception {
		// No server is started; the only cached index cannot be parsed.
		Content.cache("index", "not an index");
		TabletizeSplashActivity splash = Robolectric.buildActivity(TabletizeSplashActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		long end = System.currentTimeMillis() + 30000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.error_json), shadowOf(error).getMessage());

		// The unreadable cached index was dropped, so the retry reads the bundled one.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(TabletizeActivity.class.getName(), handOver(splash).getComponent().getClassName());
	}

	@Test
	public void aDownloadNotificationTappedDuringTheSplashAsksWhetherToCancelIt() throws Exception {
		TabletizeSplashActivity splash = Robolectric.buildActivity(TabletizeSplashActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		// One download id in the clicked-notification broadcast; run(0) then lets the receiver
		// handle it.
		splash.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] { 1 }));
		Launcher.run(0);

		assertEquals(splash.getString(R.string.alert_download),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The splash is still run to its hand-over, with the result unused.
		handOver(splash);
	}
}
