/*
 * Tests cover content coming from the APK expansion zip instead of the assets. ExpansionBuild
 * overrides the splash's config hook to turn off asset unzipping and to declare one main expansion
 * file, version 1, of size sExpansionSize. Each test sets that size before launching because the
 * config is created inside the activity. Before each test the app is reset, app.json is cached
 * with its baseUrl on a local server, and the start page's image is renamed expansion.png. One
 * test supplies a valid zip, one supplies no file but a bound downloader service, and one supplies
 * a corrupt file. The last two check that the start still reaches page 0 without the image.
 */
package com.jalvonex.tabletize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.vending.expansion.downloader.Helpers;
import com.jalvonex.tabletize.expansiondownload.SampleDownloaderService;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * APK expansion files: content read from the expansion zip, and the downloader and its licence
 * (which always refuses) when the zip is not there.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

	/** The size the build's config gives its main expansion file (version 1). */
	private static long sExpansionSize;

	/** A build whose content comes from the main expansion file, version 1, not from the assets. */
	public static class ExpansionBuild extends TabletizeSplashActivity {
		/**
		 * Called by the splash, which Robolectric instantiates, so the config cannot take
		 * constructor arguments from the test and reads the static size instead.
		 */
		@Override
		protected void initConfigFactory() {
			ATabletizeAppConfig.TabletizeConfigFactory.getFactory().setAppConfig(new TabletizeAppConfig(this) {
				@Override
				public boolean unzipAssets() {
					// Returns false so the start page image cannot come from unpacked assets.
					return false;
				}

				@Override
				public int getExpansionMainVersion() {
					return 1;
				}

				@Override
				public TabletizeXAPKFile[] getAPKFiles() {
					// Uses the same main flag and version 1 that expansionFile passes to Helpers,
					// with the size the current test has set.
					return new TabletizeXAPKFile[] { new TabletizeXAPKFile(true, 1, sExpansionSize) };
				}
			});
		}
	}

	/**
	 * JUnit creates a new test instance for each test, so each test gets its own server, which
	 * stopServer closes.
	 */
	private final StaticServer server;
	/**
	 * Holds the bytes of the bundled page2.png. They are written into the zip and compared with
	 * the file the app extracts.
	 */
	private byte[] mPage;

	public ExpansionTest() throws Exception {
		server = new StaticServer();
	}

	/** The bundled content with its start page, expansion.png, to come from the expansion zip. */
	@Before
	public void content() throws Exception {
		AppState.reset();
		Application app = RuntimeEnvironment.getApplication();
		try (InputStream in = app.getAssets().open("page2.png")) {
			mPage = in.readAllBytes();
		}
		JSONObject json = new JSONObject(FileUtils.inputStreamToString(app.getAssets().open("json/app.json")));
		Content.cache("app.json_app", json.put("baseUrl", server.url("/")).toString());
		JSONObject doc = Content.document();
		// The start page's image is renamed so that it can only be found in the expansion zip.
		doc.getJSONArray("columns").getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("png", "expansion.png");
		Content.cache("doc1.json", doc.toString());
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Where the app looks for its main expansion file. */
	private static File expansionFile() {
		Application app = RuntimeEnvironment.getApplication();
		// Helpers derives the file name from the main flag and version 1 and places it in the
		// app's expansion save directory, which is where the app looks.
		File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
		file.getParentFile().mkdirs();
		return file;
	}

	private static TabletizeActivity launch() throws Exception {
		// Unlike Launcher.launch(), the intent carries no launcher category.
		return Launcher.launch(new Intent(Intent.ACTION_MAIN), ExpansionBuild.class);
	}

	/** The bitmap the start page (p1) shows, once there is one. */
	private static Bitmap startPage(TabletizeActivity reader) throws Exception {
		Bitmap shown = null;
		// Tries up to 100 rounds of 50 ms, about 5 s, and returns null if no view showing page p1
		// gets an image.
		for (int i = 0; i < 100 && shown == null; i++) {
			Launcher.run(50);
			for (TabletizePageView page : Launcher.find(reader.getWindow().getDecorView(), TabletizePageView.class)) {
				BitmapDrawable image = (BitmapDrawable) page.getEntire().getDrawable();
				if (image != null && page.getPageModel() != null && page.getPageModel().getPageId().equals("p1")) {
					shown = image.getBitmap();
				}
			}
		}
		return shown;
	}

	@Test
	public void pagesAreReadFromTheExpansionZip() throws Exception {
		File zip = expansionFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry sits under pages/, the same name that the start page now refers to.
			out.putNextEntry(new ZipEntry("pages/expansion.png"));
			out.write(mPage);
		}
		// The size is read after the stream has closed, so it is the length of the complete zip
		// that the config declares.
		sExpansionSize = zip.length();
		TabletizeActivity reader = launch();
		// The extracted file must match the original bytes exactly.
		assertArrayEquals(mPage, Files.readAllBytes(new File(ResourceUtils.getResourcePath("expansion.png")).toPath()));
		assertNotNull(startPage(reader));
	}

	@Test
	public void withoutTheZipTheDownloaderAsksTheLicenceWhichRefusesAndTheStartGoesOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The downloader service is built and its binder registered, so the app's bind to
		// SampleDownloaderService succeeds.
		SampleDownloaderService downloader = Robolectric.buildService(SampleDownloaderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SampleDownloaderService.class),
				new ComponentName(app, SampleDownloaderService.class), downloader.onBind(null));
		// A size of 1000 is declared but no file is written, so the expansion counts as missing.
		sExpansionSize = 1000;
		TabletizeActivity reader = launch();
		assertEquals(0, (int) reader.getPageScroller().getCurrentPageIndex().first);
		assertFalse(new File(ResourceUtils.getResourcePath("expansion.png")).exists());
	}

	@Test
	public void aCorruptZipIsSkippedAndTheStartGoesOnWithoutItsPages() throws Exception {
		File zip = expansionFile();
		// The size matches the file, so the file is present with the declared size but is not a
		// readable zip.
		Files.write(zip.toPath(), "not a zip file".getBytes("UTF-8"));
		sExpansionSize = zip.length();
		TabletizeActivity reader = launch();
		assertEquals(0, (int) reader.getPageScroller().getCurrentPageIndex().first);
		assertFalse(new File(ResourceUtils.getResourcePath("expansion.png")).exists());
	}
}
