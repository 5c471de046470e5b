/*
 * Tests the web annotations: plain web views, HTML templates filled with JSON data, and RSS lists
 * whose rows open a template. Each test serves its pages from a fresh StaticServer on loopback,
 * places its annotations on the start page through Content.startPageAnnotations before calling
 * launch, then reads what the WebView shadows were asked to load. Because loading happens later,
 * launch and rendered poll Launcher.run in bounded loops before any assertion. The AllUrls shadow,
 * active only where a test configures it, records every loadUrl call in a static list that setup
 * empties.
 */
package com.jalvonex.tabletize.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.StaticServer;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotationactivities.AnnotationActivity;
import com.jalvonex.tabletize.views.TabletizePageView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web jobs: web view annotations, HTML templates with their data, RSS lists; pages on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebAnnotationTest {

	/** Robolectric's WebView keeps only the last URL it was asked for; this one keeps them all. */
	@Implements(WebView.class)
	public static class AllUrls extends ShadowWebView {
		/**
		 * Static so the test can read it outside the shadow instance; it therefore spans tests and
		 * is cleared in freshApp.
		 */
		static final List<String> loaded = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			// Calling super keeps the stock shadow's last-URL tracking working alongside the list.
			super.loadUrl(url);
		}
	}

	/**
	 * Format template of an RSS 2.0 feed declaring the content namespace; %s takes the items
	 * strung together.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
			+ "<channel><title>News</title>%s</channel></rss>";
	/**
	 * One item: a title and, in content:encoded, the URL of the item's JSON data, as in ITEM
	 * filled with "Two" and url("/two.json").
	 */
	static final String ITEM = "<item><title>%s</title><content:encoded>%s</content:encoded></item>";

	/**
	 * New for each test and closed after it; url() builds addresses on its port.
	 */
	private StaticServer server;

	@Before
	public void freshApp() throws Exception {
		// AppState is reset and the recorded URLs cleared so nothing from an earlier test is seen.
		AppState.reset();
		AllUrls.loaded.clear();
		server = new StaticServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	String url(String path) {
		return server.url(path);
	}

	/**
	 * Every annotation sits at x 0 with size 320 by 100; only y differs, and that size reappears
	 * in the template's viewport as "width=320, height=100".
	 */
	public static JSONObject annotation(String type, int y, JSONObject params) throws Exception {
		return new JSONObject().put("type", type).put("x", 0).put("y", y).put("width", 320).put("height", 100)
				.put("params", params);
	}

	/** The reader, once the start page shows its annotations (the page index comes a little earlier). */
	public static TabletizeActivity launch() throws Exception {
		// Polls for up to 200 rounds of Launcher.run(50) until the reader shows annotations; if
		// none appear it returns anyway and the test fails at its first lookup.
		TabletizeActivity reader = Launcher.launch();
		for (int i = 0; i < 200 && Launcher.annotations(reader).isEmpty(); i++) {
			Launcher.run(50);
		}
		return reader;
	}

	static List<WebView> webViews(View root) {
		return Launcher.find(root, WebView.class);
	}

	/** What the template view gave its web view, once its data has come. */
	static String rendered(WebView web) throws Exception {
		// Polls for up to 100 rounds until loadDataWithBaseURL was called; if it never was,
		// reading data throws NullPointerException and the test fails.
		for (int i = 0; i < 100 && shadowOf(web).getLastLoadDataWithBaseURL() == null; i++) {
			Launcher.run(50);
		}
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void webViewsLoadTheirPageThePdfViewerOrInlineHtml() throws Exception {
		Content.startPageAnnotations(new JSONArray()
				.put(annotation("WebViewAnnotationView", 0, new JSONObject().put("page", url("/page.html"))))
				.put(annotation("WebViewAnnotationView", 100, new JSONObject().put("page", url("/doc.pdf"))))
				.put(annotation("WebViewAnnotationView", 200, new JSONObject().put("html", "<p>Hi</p>"))));
		List<WebView> shown = webViews(launch().getWindow().getDecorView());

		assertEquals(url("/page.html"), shadowOf(shown.get(0)).getLastLoadedUrl());
		// A PDF is not loaded directly but through the gview embed URL, with the PDF URL appended
		// as it is.
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + url("/doc.pdf"),
				shadowOf(shown.get(1)).getLastLoadedUrl());
		// Inline "html" goes through loadData rather than loadUrl.
		assertEquals("<p>Hi</p>", shadowOf(shown.get(2)).getLastLoadData().data);
	}

	@Test
	public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(annotation("WebViewAnnotationView", 0, new JSONObject().put("page", url("/page.html")))));
		WebView web = webViews(launch().getWindow().getDecorView()).get(0);
		List<Boolean> answers = new ArrayList<Boolean>();
		// Collects the allow flag of each callback call, in order.
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
		// Deny first, then allow, each on a fresh prompt.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.example", callback);
			// Nothing is answered when the prompt shows, only when a button is pressed: 0 answers
			// before the first press, 1 before the second.
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? 0 : 1, answers.size());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			Launcher.run(50);
		}
		assertEquals(Arrays.asList(false, true), answers);
	}

	@Test
	@Config(shadows = AllUrls.class)
	public void scriptInjectionGivesTheLoadedPageTheTbzObjectThenTheReadyEvent() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(annotation("WebViewAnnotationView", 0,
				new JSONObject().put("page", url("/page.html")).put("enableScriptInjection", "1").put("title", "Hi"))));
		WebView web = webViews(launch().getWindow().getDecorView()).get(0);
		// The page finish is signalled by hand; it is what triggers the script injection.
		shadowOf(web).getWebViewClient().onPageFinished(web, url("/page.html"));

		List<String> loaded = AllUrls.loaded;
		// Exactly three loads in order: the page, a javascript: URL defining tbz with the
		// annotation params and a cmd function, then a script firing "tbz.ready".
		assertEquals(url("/page.html"), loaded.get(0));
		String script = loaded.get(1);
		assertTrue(script, script.startsWith("javascript:(function() { tbz=new Object();tbz={\"annotation\":{\"params\":{"));
		assertTrue(script, script.contains("\"title\":\"Hi\""));
		assertTrue(script, script.endsWith(
				"\"cmd\":function(cmd,payload){window.location='tbz:\\/\\/'+cmd+'#'+JSON.stringify(payload)}};})()"));
		assertTrue(loaded.get(2), loaded.get(2).contains("initEvent(\"tbz.ready\")"));
		assertEquals(3, loaded.size());
	}

	@Test
	public void aTemplateIsFilledWithItsDataAndSize() throws Exception {
		server.put("/data.json", "{\"title\":\"Hello\"}");
		Content.startPageAnnotations(new JSONArray().put(annotation("TemplateHTMLView", 0,
				new JSONObject().put("page", "template.html").put("dati", url("/data.json")))));
		WebView web = webViews(launch().getWindow().getDecorView()).get(0);

		String html = rendered(web);
		// A template named without a URL is loaded with the asset folder as its base.
		assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// The fetched JSON is pasted into the render call unchanged.
		assertTrue(html, html.contains("<script>$('div.result').render({\"title\":\"Hello\"}, dataDir);</script>"));
		assertTrue(html, html.contains("content=\"width=320, height=100\""));
	}

	@Test
	public void aTemplateFromAUrlShowsTheDataOfAnRssItem() throws Exception {
		// The [![TEMPLATE]!] marker is replaced by the render call, as the expected output shows.
		server.put("/t/item.html", "<div class=\"result\"></div><script>[![TEMPLATE]!]</script>");
		server.put("/feed.xml", String.format(FEED, String.format(ITEM, "One", url("/one.json"))
				+ String.format(ITEM, "Two", url("/two.json"))));
		server.put("/two.json", "{\"title\":\"Second\"}");
		// element "1" picks the second item, counting from zero, so only two.json has to be
		// served.
		Content.startPageAnnotations(new JSONArray().put(annotation("TemplateHTMLView", 0, new JSONObject()
				.put("page", url("/t/item.html")).put("dati", url("/feed.xml")).put("isFromRSS", "1").put("element", "1"))));
		WebView web = webViews(launch().getWindow().getDecorView()).get(0);

		assertEquals("<div class=\"result\"></div><script>$('div.result').render({\"title\":\"Second\"}, dataDir);</script>",
				rendered(web));
		// For a template from a URL the base is its directory: ".../t/item.html" gives ".../t/".
		assertEquals(url("/t/"), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void anRssListShowsTheFeedAndATapOpensTheItemInATemplate() throws Exception {
		server.put("/feed.xml", String.format(FEED, String.format(ITEM, "One", url("/one.json"))
				+ String.format(ITEM, "Two", url("/two.json"))));
		server.put("/two.json", "{\"title\":\"Second\"}");
		Content.startPageAnnotations(new JSONArray().put(annotation("TableViewAnnotationViewOld", 0,
				new JSONObject().put("RSSURL", url("/feed.xml")).put("page", "template.html"))));
		TabletizeActivity reader = launch();
		ListView list = Launcher.find(reader.getWindow().getDecorView(), ListView.class).get(0);
		// The adapter is set only once the feed has been read, so the test polls for it.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Launcher.run(50);
		}
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second item, titled "Two".
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Two", ((TextView) row.findViewById(R.id.text)).getText().toString());

		// Tapping row 1 starts AnnotationActivity; building it from that intent shows a
		// TemplateHTMLView rendering two.json.
		list.performItemClick(row, 1, 1);
		Intent opened = shadowOf(reader).getNextStartedActivity();
		assertEquals(AnnotationActivity.class.getName(), opened.getComponent().getClassName());
		AnnotationActivity item = Robolectric.buildActivity(AnnotationActivity.class, opened).setup().get();
		assertTrue(Launcher.find(item.getWindow().getDecorView(), AnnotationView.class).get(0) instanceof TemplateHTMLView);
		String html = rendered(webViews(item.getWindow().getDecorView()).get(0));
		assertTrue(html, html.contains("render({\"title\":\"Second\"}, dataDir)"));
	}

	@Test
	public void aFeedWithNoItemsGivesAnEmptyList() throws Exception {
		server.put("/feed.xml", String.format(FEED, ""));
		Content.startPageAnnotations(new JSONArray().put(annotation("TableViewAnnotationViewOld", 0,
				new JSONObject().put("RSSURL", url("/feed.xml")))));
		TabletizeActivity reader = launch();
		ListView list = Launcher.find(reader.getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Launcher.run(50);
		}
		assertEquals(0, list.getAdapter().getCount());
		// The loading indicator is hidden even though the feed gave nothing to show.
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.loading_progress).getVisibility());
	}

	@Test
	public void withNoConnectionTheTemplateShowsTheDataUrlAsText() throws Exception {
		// The URL is taken first, then the server is closed, so fetching it fails.
		String data = url("/data.json");
		server.close();
		Content.startPageAnnotations(new JSONArray().put(annotation("TemplateHTMLView", 0,
				new JSONObject().put("page", "template.html").put("dati", data))));
		WebView web = webViews(launch().getWindow().getDecorView()).get(0);

		// When the fetch fails, the data URL itself is rendered as {"testo": url}.
		assertTrue(rendered(web).contains("$('div.result').render({\"testo\":\"" + data + "\"}, dataDir);"));
	}

	@Test
	public void aPageShownAgainShowsItsWebAnnotationsAgain() throws Exception {
		server.put("/data.json", "{\"title\":\"Hello\"}");
		Content.startPageAnnotations(new JSONArray()
				.put(annotation("TemplateHTMLView", 0, new JSONObject().put("page", "template.html")
						.put("dati", url("/data.json")).put("isScrollable", "0")))
				.put(annotation("WebViewAnnotationView", 100, new JSONObject().put("page", url("/page.html")))));
		TabletizeActivity reader = launch();
		List<AnnotationView> first = Launcher.annotations(reader);
		rendered(webViews(first.get(0)).get(0));
		// New data before the page is shown again, so a fresh render can be told apart from the
		// first.
		server.put("/data.json", "{\"title\":\"Again\"}");
		for (AnnotationView view : first) {
			view.clearAnimation(); // their fade-in is over
		}
		// Shows the same page view again through the page scroller, then lets 500 ms run.
		reader.getPageScroller().pageViewVisible((TabletizePageView) first.get(0).getParent());
		Launcher.run(500);

		List<WebView> shown = webViews(reader.getWindow().getDecorView());
		// Still two web views, not duplicates: the template fetched again and shows "Again", and
		// the web view loaded its page again.
		assertEquals(2, shown.size());
		assertTrue(rendered(shown.get(0)).contains("Again"));
		assertEquals(url("/page.html"), shadowOf(shown.get(1)).getLastLoadedUrl());
	}
}
