/*
 * Tests how the reader shows pages. Bundled PNG pages go through TabletizeBitmapCache, and PDF
 * pages served by a StaticServer are rendered into the page cache. content() must run before
 * Launcher.launch(), because it rewrites the cached app.json and doc1.json that the reader loads.
 * startPage() then finds the view of page p1 and waits until it is ready. The server belongs to
 * one test: it is created with the test instance and closed after the test.
 */
package com.jalvonex.tabletize.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.StaticServer;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotations.ButtonAnnotation;
import com.jalvonex.tabletize.commons.TabletizeBitmapCache;
import com.jalvonex.tabletize.commons.TabletizeCachingService;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page display: PNG pages through the caches, PDF pages through mupdf, zoom and its sharp patch. */
@RunWith(RobolectricTestRunner.class)
public class PageDisplayTest {

	private final StaticServer server;

	public PageDisplayTest() throws Exception {
		server = new StaticServer();
	}

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * The bundled content with PDF pages served from the loopback server (all but missing.pdf),
	 * one file a page in reading order; files past the bundled three pages get a column each.
	 */
	private void content(String... files) throws Exception {
		byte[] pdf;
		// Every served file gets the bytes of this same page.pdf test resource.
		try (InputStream in = PageDisplayTest.class.getResourceAsStream("/page.pdf")) {
			pdf = in.readAllBytes();
		}
		JSONObject app = new JSONObject(FileUtils.inputStreamToString(
				RuntimeEnvironment.getApplication().getAssets().open("json/app.json")));
		// baseUrl points the app at the loopback server, so page files are fetched from it.
		Content.cache("app.json_app", app.put("baseUrl", server.url("/")).toString());
		JSONObject doc = Content.document().put("type", "pdf");
		JSONArray columns = doc.getJSONArray("columns");
		// i walks the files across the bundled pages in column order. Callers must pass at least
		// one file per bundled page, or files[i++] runs past the array.
		int i = 0;
		for (int c = 0; c < columns.length(); c++) {
			JSONArray pages = columns.getJSONObject(c).getJSONArray("pages");
			for (int p = 0; p < pages.length(); p++) {
				pages.getJSONObject(p).put("pdf", files[i++]);
			}
		}
		// For example, with four files the three bundled pages take page.pdf, second.pdf and
		// third.pdf, and far.pdf gets a new column holding page p4 with number 0.
		for (; i < files.length; i++) {
			JSONObject page = new JSONObject().put("pageId", "p" + (i + 1)).put("number", 0).put("pdf", files[i]);
			columns.put(new JSONObject().put("startPage", 0).put("pages", new JSONArray().put(page)));
		}
		for (String file : files) {
			// missing.pdf is not served, so its download fails.
			if (!file.equals("missing.pdf")) {
				server.put("/" + file, pdf);
			}
		}
		Content.cache("doc1.json", doc.toString());
	}

	/** The view of the start page (p1, beside the views of its neighbours), once it is loaded. */
	private static TabletizePageView startPage(TabletizeActivity reader) throws Exception {
		TabletizePageView view = null;
		// If several views show p1, the last one found is kept.
		for (TabletizePageView shown : Launcher.find(reader.getWindow().getDecorView(), TabletizePageView.class)) {
			if (shown.getPageModel() != null && shown.getPageModel().getPageId().equals("p1")) {
				view = shown;
			}
		}
		// Waits up to 100 × 50 ms; the view is returned even if it never becomes ready.
		for (int i = 0; i < 100 && !view.isPageReady; i++) {
			Launcher.run(50);
		}
		return view;
	}

	private static Bitmap shown(TabletizeImageView image) {
		BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
		// null when nothing is drawn, as for a page whose file failed to download.
		return drawable == null ? null : drawable.getBitmap();
	}

	@Test
	public void pngPagesComeThroughTheCaches() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		Bitmap page = shown(startPage(reader).getEntire());
		String path = ResourceUtils.getResourcePath("page1.png");
		TabletizeBitmapCache cache = TabletizeBitmapCache.getSharedCache(reader);
		// The shown bitmap is the very instance the cache lookup returns, and the disk cache holds
		// the path too.
		assertSame(page, cache.getBitmapFromAllCache(path, true, null));
		assertTrue(cache.diskCacheContainsKey(path));
	}

	@Test
	public void aPngPageNamedWithoutAnExtensionShowsThePngOfThatName() throws Exception {
		JSONObject doc = Content.document();
		// A name with no extension, which must resolve to page1.png.
		doc.getJSONArray("columns").getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("png", "page1");
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		Bitmap page = shown(startPage(reader).getEntire());
		assertNotNull(page);
		String path = ResourceUtils.getResourcePath("page1.png");
		assertSame(page, TabletizeBitmapCache.getSharedCache(reader).getBitmapFromAllCache(path, true, null));
	}

	@Test
	public void aPageFileThatFailedToDownloadLeavesThePageBlankWithItsAnnotations() throws Exception {
		content("missing.pdf", "second.pdf", "third.pdf");
		TabletizeActivity reader = Launcher.launch();
		TabletizePageView view = startPage(reader);
		// No bitmap is shown, yet the page's annotations are still loaded.
		assertNull(shown(view.getEntire()));
		assertTrue(Launcher.annotations(reader).get(0) instanceof ButtonAnnotation);
	}

	@Test
	public void pdfPagesAreRenderedByMupdfIntoThePageCache() throws Exception {
		content("page.pdf", "second.pdf", "third.pdf");
		TabletizePageView view = startPage(Launcher.launch());
		assertTrue(view.isPageReady);
		// The rendering is cached as a PNG named after the PDF: page.pdf gives page.png.
		assertTrue(new File(ResourceUtils.getPageCachePath("page.png")).exists());
	}

	@Test
	public void zoomingAPdfPageAddsASharpPatchAndZoomingBackDropsIt() throws Exception {
		content("page.pdf", "second.pdf", "third.pdf");
		TabletizePageView view = startPage(Launcher.launch());
		// Zooms to twice the fit scale, anchored at the origin; addHq then asks for the sharp
		// patch.
		view.zoomTo(view.getSourceScale() * 2, 0, 0);
		view.addHq();
		for (int i = 0; i < 100 && shown(view.mPatch) == null; i++) {
			Launcher.run(50);
		}
		Bitmap patch = shown(view.mPatch);
		// The patch spans the whole width of the view.
		assertEquals(view.getWidth(), patch.getWidth());

		view.zoomTo(view.getSourceScale(), 0, 0);
		// Back at the source scale, the patch shows no bitmap.
		assertNull(shown(view.mPatch));
	}

	@Test
	public void theCachingServiceRendersADownloadedPdfIntoTheCaches() throws Exception {
		content("page.pdf", "second.pdf", "third.pdf", "far.pdf");
		Launcher.launch();
		Intent started;
		// Skips started services until it reaches the one asked to cache far.pdf.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!started.getStringExtra(TabletizeCachingService.Constants.KEY_EXTRA_PDFTOCACHE).endsWith("far.pdf"));
		// Robolectric only records started services, so the test creates and runs this one.
		Robolectric.buildService(TabletizeCachingService.class, started).create().startCommand(0, 1);
		String rendered = ResourceUtils.getPageCachePath("far.png");
		TabletizeBitmapCache cache = TabletizeBitmapCache.getSharedCache(RuntimeEnvironment.getApplication());
		// Polls for up to 100 × 50 ms until far.png, the rendering of far.pdf, is in the disk
		// cache.
		for (int i = 0; i < 100 && !cache.diskCacheContainsKey(rendered); i++) {
			Launcher.run(50);
		}
		assertTrue(cache.diskCacheContainsKey(rendered));
	}
}
