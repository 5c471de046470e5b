package com.jalvonex.tabletize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.jalvonex.tabletize.annotations.WebAnnotationTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Commands from annotations, sent as a click on a tbz:// link in a web view annotation does. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	/**
	 * A new server is made for each test and closed after it.
	 */
	private StaticServer server;

	@Before
	public void freshApp() throws Exception {
		// This has to come first, so that singletons and timers left by the previous test's reader
		// cannot reach this one.
		AppState.reset();
		// This body is compared later with the bytes of the downloaded attachment.
		server = new StaticServer().put("/doc.pdf", "%PDF");
	}

	@After
	public void stopServer() {
		server.close();
	}

	private String url(String path) {
		return server.url(path);
	}

	private static JSONObject webView(String key, String value) throws Exception {
		// Wraps one web view param into a WebViewAnnotationView annotation built by
		// WebAnnotationTest.
		return WebAnnotationTest.annotation("WebViewAnnotationView", 0, new JSONObject().put(key, value));
	}

	/** The reader on a start page holding a web view with links. */
	private static TabletizeActivity start() throws Exception {
		// The start page's annotations must be set before launch for the reader to show them.
		Content.startPageAnnotations(new JSONArray().put(webView("html", "<a href='tbz://closeApp'>Close</a>")));
		return WebAnnotationTest.launch();
	}

	/** A click on a link: the web view asks its client about the URL. */
	private static boolean click(TabletizeActivity reader, String url) throws Exception {
		WebView web = Launcher.find(reader.getWindow().getDecorView(), WebView.class).get(0);
		// The result tells whether the client took the URL for itself instead of loading it.
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// Gives the reader time to act on the command before the caller checks its effects.
		Launcher.run(200);
		return handled;
	}

	@Test
	public void goToInternalPageShowsThePageWithItsParams() throws Exception {
		JSONObject doc = Content.document();
		JSONArray columns = doc.getJSONArray("columns");
		// The first page gets an inline web view so there is something to click on.
		columns.getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("annotations",
				new JSONArray().put(webView("html", "")));
		// The target page's URL holds a <$file$> placeholder, which the click's params
		// {"file":"news"} should turn into /news.html.
		columns.getJSONObject(1).getJSONArray("pages").getJSONObject(0).put("annotations",
				new JSONArray().put(webView("page", url("/<$file$>.html"))));
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = WebAnnotationTest.launch();

		assertTrue(click(reader, "tbz://goToInternalPage#{\"pageId\":\"p3\",\"params\":{\"file\":\"news\"}}"));
		String loaded = null; // by the web view of page 3 (the one of page 1 has inline html)
		// Polls for up to 100 rounds of 50 ms until a web view reports a loaded URL.
		for (int i = 0; i < 100 && loaded == null; i++) {
			Launcher.run(50);
			for (WebView web : Launcher.find(reader.getWindow().getDecorView(), WebView.class)) {
				loaded = shadowOf(web).getLastLoadedUrl();
			}
		}
		// The test expects page p3 to be the first page of the second column.
		assertEquals(Pair.create(1, 0), reader.getPageScroller().getCurrentPageIndex());
		assertEquals(url("/news.html"), loaded);
	}

	@Test
	public void externalLinkOpensTheBrowser() throws Exception {
		TabletizeActivity reader = start();
		// The link points at the local server so it is a well-formed http URL.
		click(reader, "tbz://externalLink#{\"externalLink\":\"" + url("/site") + "\"}");

		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(url("/site")), browser.getData());
	}

	@Test
	public void anAttachmentIsDownloadedThenShownByAViewer() throws Exception {
		// The mapping lets the pdf extension resolve to the type asserted on the viewer intent.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		TabletizeActivity reader = start();
		click(reader, "tbz://attachments#{\"params\":{\"document\":\"" + url("/doc.pdf") + "\"}}");
		Intent viewer = null;
		for (int i = 0; i < 100 && viewer == null; i++) {
			Launcher.run(50);
			viewer = shadowOf(reader).getNextStartedActivity();
		}

		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The viewer's file must hold exactly the bytes the server sent.
		assertEquals("%PDF", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));
	}

	@Test
	public void anAttachmentThatCannotBeDownloadedGivesAnError() throws Exception {
		TabletizeActivity reader = start();
		// Closing the server before the click makes the download fail.
		server.close();
		click(reader, "tbz://attachments#{\"params\":{\"document\":\"" + url("/doc.pdf") + "\"}}");
		// Waits until the error dialog appears, for up to 100 rounds of 50 ms.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Launcher.run(50);
		}

		assertEquals(reader.getString(R.string.error_download),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After a failed download, no viewer is started.
		assertEquals(null, shadowOf(reader).getNextStartedActivity());
	}

	@Test
	public void changeLanguageRestartsTheReaderInThatLanguageOnItsPage() throws Exception {
		JSONObject doc = Content.document();
		// Both pages get a web view, so there is a link to click after moving to the second page.
		for (int column = 0; column < 2; column++) {
			doc.getJSONArray("columns").getJSONObject(column).getJSONArray("pages").getJSONObject(0)
					.put("annotations", new JSONArray().put(webView("html", "")));
		}
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = WebAnnotationTest.launch();
		click(reader, "tbz://goToInternalPage#{\"pageId\":\"p3\"}");
		// The second click has to wait for both the page change and the new page's web view.
		Launcher.until(() -> Pair.create(1, 0).equals(reader.getPageScroller().getCurrentPageIndex())
				&& !Launcher.find(reader.getWindow().getDecorView(), WebView.class).isEmpty());
		click(reader, "tbz://changeLanguage#{\"language\":\"it\"}");

		assertEquals("it", PreferenceManager.getDefaultSharedPreferences(reader)
				.getString(reader.getString(R.string.key_shared_language), null));
		assertEquals("it", reader.getResources().getConfiguration().locale.getLanguage());
		assertTrue(reader.isFinishing());
		Intent restart = shadowOf(reader).getNextStartedActivity();
		assertEquals(TabletizeActivity.class.getName(), restart.getComponent().getClassName());
		// The restarted reader must open on the page that was shown before the restart.
		assertEquals(Pair.create(1, 0), Launcher.reader(restart).getPageScroller().getCurrentPageIndex());
	}

	@Test
	public void closeAppFinishesTheReaderAndBroadcastsNothing() throws Exception {
		TabletizeActivity reader = start();
		// The receiver is registered before the click, so any broadcast the command sends would be
		// recorded.
		List<Intent> sent = Launcher.broadcasts("closeApp");
		assertTrue(click(reader, "tbz://closeApp"));

		assertTrue(reader.isFinishing());
		assertTrue(sent.isEmpty());
	}

	@Test
	public void anyOtherCommandGoesOutAsALocalBroadcast() throws Exception {
		TabletizeActivity reader = start();
		List<Intent> sent = Launcher.broadcasts("refreshScore");
		click(reader, "tbz://refreshScore#{\"team\":\"A\"}");

		assertEquals(1, sent.size());
		// The JSON params arrive as a serializable extra whose text form is {team=A}.
		assertEquals("{team=A}", sent.get(0).getSerializableExtra("payload").toString());
		assertFalse(reader.isFinishing());
	}
}
