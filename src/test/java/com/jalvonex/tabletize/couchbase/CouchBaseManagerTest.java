/*
 * Exercises CouchBaseManager in the Robolectric app. It covers a database seeded from its bundled
 * asset with no server running, pull replication from a local CouchServer, merging of a record's
 * server and user data, and XML feeds served by a StaticServer. Each test starts from
 * AppState.reset() and a manager built for the app's files directory. A LocalBroadcastManager
 * receiver records the data source of every "couchUpdate" broadcast in updates, and the
 * replicating tests poll that list through Launcher.until. startServer has to run before a
 * replicating initCouchBaseRepository, because it creates the remote catalog and registers its
 * data source in the app config. Teardown stops replication first, then the server if a test
 * started one.
 */
package com.jalvonex.tabletize.couchbase;

import static com.jalvonex.tabletize.Launcher.until;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvonex.tabletize.ATabletizeAppConfig.TabletizeConfigFactory;
import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.StaticServer;
import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Couchbase job: seeding from assets, pull replication, pruning, XML feeds, view queries. */
@RunWith(RobolectricTestRunner.class)
public class CouchBaseManagerTest {

	private Application app;
	private CouchBaseManager manager;
	private CouchServer server;
	/**
	 * One entry per "couchUpdate" broadcast, holding its KEY_APP_DB_DATASOURCE extra; the until
	 * conditions read it to learn that a replication has ended.
	 */
	private final List<String> updates = new ArrayList<String>();

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		app = RuntimeEnvironment.getApplication();
		// Every test gets a manager for the app's files directory, after AppState.reset() has
		// cleared the previous test's state.
		manager = CouchBaseManager.getIstance(app.getFilesDir(), app);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				updates.add(intent.getStringExtra(CouchBaseManager.KEY_APP_DB_DATASOURCE));
			}
		}, new IntentFilter("couchUpdate"));
	}

	@After
	public void stopServer() throws Exception {
		manager.stopReplication();
		if (server != null) {
			server.stop();
		}
	}

	/** The server the app's couch credentials open, holding the catalog database and its filter. */
	private String startServer(String password) throws Exception {
		// The credentials come from the app's resources; both replicating tests pass
		// config_couchdb_password, the password the app is configured with.
		server = new CouchServer(app.getString(R.string.config_couchdb_user), password);
		server.send("PUT", "catalog", null);
		// viewfilter drops any document whose draft field is truthy, so draft1 (code D1) is never
		// among the expected codes.
		server.send("PUT", "catalog/_design/filtering", "{\"filters\":{\"viewfilter\":\"function(doc) { return !doc.draft; }\"}}");
		server.send("PUT", "catalog/wine1", "{\"dbType\":\"product\",\"dbName\":\"catalog\",\"obj\":{\"code\":\"W1\",\"title\":\"Red wine\"}}");
		server.send("PUT", "catalog/cheese1", "{\"dbType\":\"product\",\"dbName\":\"catalog\",\"obj\":{\"code\":\"C1\",\"title\":\"Blue cheese\"}}");
		server.send("PUT", "catalog/draft1", "{\"draft\":true,\"dbType\":\"product\",\"dbName\":\"catalog\",\"obj\":{\"code\":\"D1\"}}");
		String dataSource = server.url("catalog");
		// the app's entry names its databases, as the parser sets it
		TabletizeDocumentEntry entry = new TabletizeDocumentEntry("tabletize", 1, "app.json");
		entry.setDatabasesJSONString("[{\"dataSource\":\"" + dataSource + "\",\"dbType\":\"product\",\"dbName\":\"catalog\",\"sourceType\":\"couch\"}]");
		TabletizeConfigFactory.getFactory().getAppConfig().setDocumentEntry(entry);
		return dataSource;
	}

	private List<String> codes(String value, String field, String dataSource) {
		// Query with no callback; the state must be ok. A null value matches every record of the
		// type and name, and the codes are sorted so assertions don't depend on row order.
		ResultQueryCouchBase result = manager.getObjectByValue(value, field, dataSource, "product", "catalog", null);
		assertEquals(ResultQueryCouchBase.State.ok, result.getState());
		List<String> codes = new ArrayList<String>();
		for (CouchBaseServerData row : result.getQueryData()) {
			codes.add((String) row.getDataMap().get("code"));
		}
		Collections.sort(codes);
		return codes;
	}

	/**
	 * Asks for records while the replication is active: none yet, and the receiver is called back
	 * at its end (the returned flag).
	 */
	private boolean[] askWhileReplicating(String dataSource) {
		// A one-element array, so that the anonymous callback can set a flag that the caller reads
		// later.
		final boolean[] called = new boolean[1];
		ICouchBaseCallBack receiver = new ICouchBaseCallBack() {
			public void onReplicatorFinished() {
				called[0] = true;
			}
		};
		ResultQueryCouchBase waiting;
		long end = System.currentTimeMillis() + 5000;
		// Right after initCouchBaseRepository the state may still be ok, so the query repeats for
		// at most 5 seconds until the manager reports replication. The last answer must be
		// replication with no rows.
		do {
			waiting = manager.getObjectByValue("C1", "code", dataSource, "product", "catalog", receiver);
		} while (waiting.getState() == ResultQueryCouchBase.State.ok && System.currentTimeMillis() < end);
		assertEquals(ResultQueryCouchBase.State.replication, waiting.getState());
		assertEquals(0, waiting.getQueryData().size());
		return called;
	}

	@Test
	public void aNewDatabaseIsSeededFromItsAssetAndAnsweredByField() throws Exception {
		// No server is started for this address, so every record comes from the bundled seed;
		// false is passed where the replicating tests pass true.
		String dataSource = "http://127.0.0.1:9/catalog";
		manager.initCouchBaseRepository(dataSource, "product", "catalog", false);

		ResultQueryCouchBase wine = manager.getObjectByValue("W1", "code", dataSource, "product", "catalog", null);
		assertEquals(1, wine.getQueryData().size());
		CouchBaseServerData row = wine.getQueryData().get(0);
		assertEquals("wine1", row.getIdCouch());
		assertEquals("Red wine", row.getDataMap().get("title"));
		assertEquals("12", row.getDataMap().get("price"));
		// no value: every record of that type and name; by id; other types apart
		assertEquals(Arrays.asList("C0", "W1"), codes(null, "code", dataSource));
		assertEquals(Arrays.asList("C0"), codes("cheese0", "_id", dataSource));
		// Same type and name but another data source gives noDb, so the databases are also told
		// apart by data source.
		assertEquals(ResultQueryCouchBase.State.noDb,
				manager.getObjectByValue("W1", "code", "http://127.0.0.1:9/other", "product", "catalog", null).getState());
	}

	@Test
	public void pullReplicationPrunesTheRecordsTheServerLacksAndCallsBack() throws Exception {
		final String dataSource = startServer(app.getString(R.string.config_couchdb_password));
		manager.initCouchBaseRepository(dataSource, "product", "catalog", true);
		// C0 (cheese0) exists only in the seeded asset, not on the server, so its disappearance
		// shows the pruning. The until also waits for the replicator callback and a broadcast.
		final boolean[] called = askWhileReplicating(dataSource);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return called[0] && !updates.isEmpty() && !codes(null, "code", dataSource).contains("C0");
			}
		});
		// The first broadcast names the data source that was replicated.
		assertEquals(dataSource, updates.get(0));
	}

	@Test
	public void aReplicatedDocumentWithoutObjIsLeftOutOfTheQueries() throws Exception {
		final String dataSource = startServer(app.getString(R.string.config_couchdb_password));
		// bare1 has dbType and dbName but no obj; the server filter lets it through, yet queries
		// must not return it.
		server.send("PUT", "catalog/bare1", "{\"dbType\":\"product\",\"dbName\":\"catalog\"}");
		manager.initCouchBaseRepository(dataSource, "product", "catalog", true);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !updates.isEmpty();
			}
		});
		// By the first update cheese0 is pruned, draft1 is filtered out on the server and bare1 is
		// skipped, which leaves only C1 and W1.
		assertEquals(Arrays.asList("C1", "W1"), codes(null, "code", dataSource));
	}

	@Test
	public void aRecordsDataHasTheUsersValueOverTheServersAndArraysAsText() throws Exception {
		HashMap<String, Object> fields = JSONUtils.jsonObjectStringToMapObj(
				"{\"_id\":\"e1\",\"favorite\":\"0\",\"tags\":[\"opera\"],\"meta\":{\"price\":\"12\"}}");
		// A JSON array comes back as its JSON text, not as a list.
		assertEquals("[\"opera\"]", fields.get("tags"));
		CompleteObject record = new CompleteObject();
		record.setServerData(new CouchBaseServerData(fields));
		CouchBaseUserData favourite = new CouchBaseUserData();
		favourite.setValue("1");
		HashMap<String, CouchBaseUserData> userData = new HashMap<String, CouchBaseUserData>();
		userData.put("favorite", favourite);
		record.setUserData(userData);
		// The user's "1" wins over the server's "0" for favorite.
		assertEquals("1", record.getAllData().get("favorite"));
		// price sits inside meta on the server side, yet getAllData answers it as a top-level key.
		assertEquals("12", record.getAllData().get("price"));
	}

	private List<String> titles(String dbId) {
		List<String> titles = new ArrayList<String>();
		// Feed records live under data source "db_" plus the feed id (here "7"), with type news
		// and name feed. Each row prints as id, title and source, and the rows are sorted.
		for (CouchBaseServerData row : manager.getObjectByValue(null, "title", "db_" + dbId, "news", "feed", null).getQueryData()) {
			titles.add(row.getIdCouch() + " " + row.getDataMap().get("title") + " " + row.getDataMap().get("source"));
		}
		Collections.sort(titles);
		return titles;
	}

	@Test
	public void theNextXmlFeedReplacesTheStoredOne() throws Exception {
		StaticServer http = new StaticServer().put("/feed.xml", "<rss><channel><item><guid>g1</guid><title>First</title></item>"
				+ "<item><guid>g2</guid><title>Second</title></item></channel></rss>");
		String url = http.url("/feed.xml");
		try {
			// "channel.item" is the path to the records. {"ID":"guid"} makes the guid the record
			// id, and {"source":"rss"} adds a source field to every record, as the expected "g1
			// First, again rss" row shows.
			manager.initCouchBaseFromXmlRepository("channel.item", url, "news", "feed", "7", "{\"ID\":\"guid\"}", "{\"source\":\"rss\"}", true);
			http.put("/feed.xml", "<rss><channel><item><guid>g1</guid><title>First, again</title></item></channel></rss>");
			manager.initCouchBaseFromXmlRepository("channel.item", url, "news", "feed", "7", "{\"ID\":\"guid\"}", "{\"source\":\"rss\"}", true);
			// Only g1 with its new title remains; g2, which the second feed lacks, is gone.
			assertEquals(Arrays.asList("g1 First, again rss"), titles("7"));
		} finally {
			http.close();
		}
	}

	@Test
	public void anItemHoldingANestedElementKeepsItsOtherFieldsAndTheNextItems() throws Exception {
		StaticServer http = new StaticServer().put("/feed.xml", "<rss>\n <channel>\n  <item>\n   <guid>g1</guid>\n"
				+ "   <media>\n    <content>\n     <url>a.jpg</url>\n    </content>\n   </media>\n   <title>First</title>\n  </item>\n"
				+ "  <item>\n   <guid>g2</guid>\n   <title>Second</title>\n  </item>\n </channel>\n</rss>\n");
		try {
			manager.initCouchBaseFromXmlRepository("channel.item", http.url("/feed.xml"), "news", "feed", "7", "{\"ID\":\"guid\"}", "{\"source\":\"rss\"}", true);
			// The nested media/content/url before title must not cut the item short: g1 still gets
			// its title and g2 is still stored.
			assertEquals(Arrays.asList("g1 First rss", "g2 Second rss"), titles("7"));
		} finally {
			http.close();
		}
	}
}
