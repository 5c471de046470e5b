/*
 * Robolectric tests check that the databases named in the cached index entry are filled when the
 * app starts and are then read by pages. Each test resets the app state, serves a two-item RSS
 * feed from a StaticServer, writes the index through Content.cache and launches through Launcher.
 * It then polls CouchBaseManager's shared instance with getObjectByValue until the expected
 * records appear. The first test seeds a CouchDB database and checks that a pause and resume
 * replicates a newly added document. The second rewrites the start page so that both the page and
 * an added button annotation query the feed database "7".
 */
package com.jalvonex.tabletize;

import static org.junit.Assert.assertEquals;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.ButtonControllerAnnotationView;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.CouchServer;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The databases the content names, from the app's start: opened, seeded, replicated, read by pages. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseStartTest {

	/**
	 * Serves the feed for index entry "7": two items, g1 "First" and g2 "Second". It is created
	 * anew before each test and closed after it.
	 */
	private StaticServer feeds;
	/**
	 * Set only by the test that needs CouchDB and null otherwise, which is why stopServers checks
	 * it before stopping replication.
	 */
	private CouchServer couch;

	@Before
	public void freshApp() throws Exception {
		// Reset before every test so that each launch starts from the same app state.
		AppState.reset();
		feeds = new StaticServer().put("/feed.xml", "<rss><channel><item><guid>g1</guid><title>First</title></item>"
				+ "<item><guid>g2</guid><title>Second</title></item></channel></rss>");
	}

	@After
	public void stopServers() throws Exception {
		feeds.close();
		if (couch != null) {
			// Replication is stopped before the server it replicates from is stopped.
			CouchBaseManager.getIstance(null, null).stopReplication();
			couch.stop();
		}
	}

	/** The bundled index entry naming the given databases, and the XML feed "7" among them. */
	private void index(JSONObject... databases) throws Exception {
		// Maps each item's guid to ID under the root path channel.item. The second test finds g1
		// by filtering on _id, so the guid becomes the record's id.
		JSONArray all = new JSONArray().put(new JSONObject().put("id", "7").put("sourceType", "XML")
				.put("dataSource", feeds.url("/feed.xml"))
				.put("dbType", "news").put("dbName", "feed").put("root", "channel.item")
				.put("map", new JSONObject().put("ID", "guid")));
		for (JSONObject database : databases) {
			all.put(database);
		}
		// One index entry for app "tabletize" at version 1, cached under "index". The parser reads
		// a cached copy before the bundled one, so this entry replaces the bundled one.
		Content.cache("index", new JSONArray().put(new JSONObject().put("appId", "tabletize").put("version", 1)
				.put("documentUrl", "app.json").put("databases", all)).toString());
	}

	/**
	 * Gives the number of matching records, or -1 when the query's state is not ok, so a failed
	 * query is not mistaken for an empty result.
	 */
	private static int count(String value, String field, String dataSource, String dbType, String dbName) {
		ResultQueryCouchBase result = CouchBaseManager.getIstance(null, null).getObjectByValue(value, field,
				dataSource, dbType, dbName, null);
		return result.getState() == ResultQueryCouchBase.State.ok ? result.getQueryData().size() : -1;
	}

	private static void waitFor(String code, String dataSource) throws Exception {
		// Polls for up to 20 s in 50 ms looper runs, then asserts once more, so the test fails if
		// the record never arrives.
		long end = System.currentTimeMillis() + 20000;
		while (count(code, "code", dataSource, "product", "catalog") != 1 && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}
		assertEquals(1, count(code, "code", dataSource, "product", "catalog"));
	}

	@Test
	public void theCouchAndXmlDatabasesOfTheIndexAreFilledAtTheStart() throws Exception {
		// Uses the user and password from the app's own config strings, so the app's login matches
		// the server's.
		couch = new CouchServer(RuntimeEnvironment.getApplication().getString(R.string.config_couchdb_user),
				RuntimeEnvironment.getApplication().getString(R.string.config_couchdb_password));
		// Creates the catalog database, then a design document whose filter passes every document,
		// then document cheese1 with code C1.
		couch.send("PUT", "catalog", null);
		couch.send("PUT", "catalog/_design/filtering", "{\"filters\":{\"viewfilter\":\"function(doc) { return true; }\"}}");
		couch.send("PUT", "catalog/cheese1", "{\"dbType\":\"product\",\"dbName\":\"catalog\",\"obj\":{\"code\":\"C1\"}}");
		// Records of this database are queried under its URL as dataSource. The XML feed, by
		// contrast, is queried under "db_7".
		String dataSource = couch.url("catalog");
		index(new JSONObject().put("dataSource", dataSource).put("sourceType", "couch").put("dbType", "product")
				.put("dbName", "catalog"));

		TabletizeActivity reader = Launcher.launch();
		waitFor("C1", dataSource);
		// The feed database is queried as "db_" plus its index id "7". The value null is passed
		// with the field "title", and both feed items are expected.
		assertEquals(2, count(null, "title", "db_7", "news", "feed"));

		// back in the reader, the databases replicate again
		couch.send("PUT", "catalog/bread1", "{\"dbType\":\"product\",\"dbName\":\"catalog\",\"obj\":{\"code\":\"B1\"}}");
		// Robolectric's ShadowActivity keeps its ActivityController in the private field
		// "controller". Reflection reaches it so the same reader instance can be paused and
		// resumed.
		Field controller = ShadowActivity.class.getDeclaredField("controller");
		controller.setAccessible(true);
		((ActivityController<?>) controller.get(Shadows.shadowOf(reader))).pause().resume();
		// B1 was written after the first sync, so only a replication run after the resume can
		// bring it in.
		waitFor("B1", dataSource);
	}

	@Test
	public void theStartPageAndItsAnnotationsReadTheRecordsOfTheirDatabase() throws Exception {
		// The index holds only the feed database here.
		index();
		JSONObject doc = Content.document();
		JSONObject start = doc.getJSONArray("columns").getJSONObject(0).getJSONArray("pages").getJSONObject(0);
		// The page's database is "7" and its filterValue is g2, so the page's record is the item
		// titled "Second".
		start.put("database", new JSONObject().put("id", "7")).put("filterValue", "g2");
		// canReceiveParams "1" makes the existing first annotation the one that is handed the
		// page's record.
		start.getJSONArray("annotations").getJSONObject(0).getJSONObject("params").put("canReceiveParams", "1");
		// A second annotation runs its own query on database "7" by _id g1, which should find
		// "First".
		start.getJSONArray("annotations").put(new JSONObject().put("type", "ButtonControllerAnnotationView")
				.put("x", 60).put("y", 300).put("width", 200).put("height", 60).put("params", new JSONObject()
						.put("database", new JSONObject().put("id", "7")).put("filterField", "_id").put("filterValue", "g1")));
		Content.cache("doc1.json", doc.toString());

		TabletizeActivity reader = Launcher.launch();
		List<AnnotationView> shown = Launcher.annotations(reader);
		// the page's record by its filterValue, handed to the annotation that receives params
		assertEquals("Second", shown.get(0).getParams().get("title"));
		// the annotation's own query (its records are kept where no accessor reaches)
		Field records = ButtonControllerAnnotationView.class.getDeclaredField("dbRecords");
		records.setAccessible(true);
		// dbRecords stays null until the annotation's query completes, so the test polls it for up
		// to 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (records.get(shown.get(1)) == null && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}
		List<?> found = (List<?>) records.get(shown.get(1));
		assertEquals(1, found.size());
		assertEquals("First", ((CompleteObject) found.get(0)).getValueForKey("title"));
	}
}
