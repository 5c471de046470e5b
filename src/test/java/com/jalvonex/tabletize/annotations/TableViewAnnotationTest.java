/*
 * Tests the database table annotation by replicating from a local CouchDB server that the test
 * fills. couch() starts the server and creates the "catalog" database, a filtering design document
 * whose "viewfilter" accepts every document, and the given records. index() caches the app's index
 * entry naming the databases, and annotation() points each table at database "1". The other
 * helpers find the reader's ListViews, read their rows, type searches and tap rows. The @After
 * method stops replication and the server, and clears the shared static field, so the next test
 * starts without a server.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.Launcher.broadcasts;
import static com.jalvonex.tabletize.Launcher.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.AlarmManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.pulltorefresh.library.PullToRefreshListView;
import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.CouchServer;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.awt.image.BufferedImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The database list, from the app's start on content naming its database, replicated from loopback. */
@RunWith(RobolectricTestRunner.class)
public class TableViewAnnotationTest {

	/**
	 * Holds the server of the running test. It is null when there is none, which makes stopCouch
	 * do nothing.
	 */
	static CouchServer couch;

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
	}

	@After
	public void stopServer() throws Exception {
		stopCouch();
	}

	static void stopCouch() throws Exception {
		if (couch != null) {
			// Replication is stopped before the server it pulls from goes down.
			CouchBaseManager.getIstance(null, null).stopReplication();
			couch.stop();
			// Cleared so that a second stopCouch call does nothing.
			couch = null;
		}
	}

	/**
	 * The CouchDB server holding the "catalog" database with the given records ({"id":obj}), all of
	 * dbType "event"; the app's own password opens it unless told otherwise.
	 */
	static String couch(String password, JSONObject records) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The user always comes from the app's config. A null password uses the app's own, and any
		// other password leaves the app unable to log in.
		couch = new CouchServer(app.getString(R.string.config_couchdb_user), password == null
				? app.getString(R.string.config_couchdb_password) : password);
		couch.send("PUT", "catalog", null);
		// The filter function returns true for every document, so replication through
		// "filtering/viewfilter" brings everything across.
		couch.send("PUT", "catalog/_design/filtering", "{\"filters\":{\"viewfilter\":\"function(doc) { return true; }\"}}");
		// Each key of records becomes a document id.
		for (java.util.Iterator<String> ids = records.keys(); ids.hasNext();) {
			String id = ids.next();
			record(id, records.getJSONObject(id));
		}
		return couch.url("catalog");
	}

	static void record(String id, JSONObject obj) throws Exception {
		// The record is stored under "obj", beside dbType "event" and dbName "catalog".
		couch.send("PUT", "catalog/" + id, new JSONObject().put("dbType", "event").put("dbName", "catalog").put("obj", obj).toString());
	}

	/** The index entry naming the databases "1", "2"... of the given types, all at dataSource. */
	static void index(String dataSource, String... dbTypes) throws Exception {
		JSONArray databases = new JSONArray();
		// Ids are 1-based positions: index(url, "product", "event") names database "1" of type
		// product and "2" of type event, both at the same dataSource.
		for (int i = 0; i < dbTypes.length; i++) {
			databases.put(new JSONObject().put("id", String.valueOf(i + 1)).put("dataSource", dataSource)
					.put("sourceType", "couch").put("dbType", dbTypes[i]).put("dbName", "catalog"));
		}
		// Cached under "index" as a one-element array, with app.json as the document.
		Content.cache("index", new JSONArray().put(new JSONObject().put("appId", "tabletize").put("version", 1)
				.put("documentUrl", "app.json").put("databases", databases)).toString());
	}

	static JSONObject annotation(String type, int y, int height, JSONObject params) throws Exception {
		// put returns the same object, so the caller's params gains the "database" entry pointing
		// at id "1".
		return new JSONObject().put("type", type).put("x", 10).put("y", y).put("width", 300).put("height", height)
				.put("map", new JSONObject()).put("params", params.put("database", new JSONObject().put("id", "1")));
	}

	private static JSONObject event(String title, String description, int order) throws Exception {
		return new JSONObject().put("title", title).put("description", description).put("order", order);
	}

	/** The reader on the start page holding the given table. */
	private static TabletizeActivity start(JSONObject params) throws Exception {
		Content.startPageAnnotations(new JSONArray().put(annotation("TableViewAnnotationView", 10, 400, params)));
		return Launcher.launch();
	}

	/** The reader's lists, in drawing order, once the page has added the given one. */
	private static ListView list(TabletizeActivity reader, int index) throws Exception {
		// Lists are searched in the whole window. The method waits until more than index of them
		// exist, so list(reader, 1) waits for a second table.
		until(() -> Launcher.find(reader.getWindow().getDecorView(), ListView.class).size() > index);
		return Launcher.find(reader.getWindow().getDecorView(), ListView.class).get(index);
	}

	/** The rows the list shows: first lines, and section titles in brackets. */
	private static List<String> shown(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows with a text_1line view give their first line, and bare TextView children are
			// section titles, put in brackets. Any other child is left out.
			TextView first = (TextView) list.getChildAt(i).findViewById(R.id.text_1line);
			if (first != null) {
				rows.add(first.getText().toString());
			} else if (list.getChildAt(i) instanceof TextView) {
				rows.add("[" + ((TextView) list.getChildAt(i)).getText() + "]");
			}
		}
		return rows;
	}

	/** The rows of the reader's first list, once it shows the given number of them. */
	private static List<String> rows(TabletizeActivity reader, final int count) throws Exception {
		final ListView list = list(reader, 0);
		until(() -> shown(list).size() == count);
		return shown(list);
	}

	/**
	 * Types in the search bar until the list shows the given number of rows: a reload of the
	 * records (at the replication's end, or a retry) lists them all again.
	 */
	private static void search(EditText search, ListView list, String text, int count) throws Exception {
		// Retypes the text on every poll until the count is reached, because a reload lists every
		// record again and the filter has to be applied anew.
		until(() -> {
			if (shown(list).size() == count) {
				return true;
			}
			search.setText(text);
			return false;
		});
	}

	/** A tap on the list row showing the given first line or section title. */
	private static void tap(ListView list, String row) throws Exception {
		// shown() skips children that are neither rows nor titles, and this treats them as coming
		// first. For example, with 3 children and 2 shown rows, the row at shown index 1 is child
		// 2. Adding the first visible position gives the adapter position.
		int i = shown(list).indexOf(row) + list.getChildCount() - shown(list).size();
		int position = list.getFirstVisiblePosition() + i;
		list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
		Launcher.run(100);
	}

	@Test
	public void theRecordsAreListedSortedInTheirCellTypeAndStylesAndATapSendsTheRowsCommand() throws Exception {
		// With orders 2, 3 and 1 sorted ASC, the list reads Opera, Jazz, Blues. Only Blues carries
		// its own notificationTypeToSend and payload.
		index(couch(null, new JSONObject().put("e1", event("Jazz", "Park", 2))
				.put("e2", event("Blues", "Hall", 3).put("notificationTypeToSend", "showEvent")
						.put("payload", new JSONObject().put("pageId", "p3")))
				.put("e3", event("Opera", "Theatre", 1))), "event");
		TabletizeActivity reader = start(new JSONObject().put("cellType", "DoubleLineCell").put("rowHeight", "60")
				.put("keyToSort", "order").put("sortingType", "ASC")
				.put("titleStyle", new JSONObject().put("fontSize", "20").put("fontColor", "[255,0,0,1]"))
				.put("descriptionStyle", new JSONObject().put("fontSize", "10").put("fontColor", "[0,0,255,1]")));

		assertEquals(Arrays.asList("Opera", "Jazz", "Blues"), rows(reader, 3));
		ListView list = list(reader, 0);
		TextView title = (TextView) list.getChildAt(0).findViewById(R.id.text_1line);
		TextView description = (TextView) list.getChildAt(0).findViewById(R.id.text_2line);
		assertEquals("Theatre", description.getText().toString());
		// The [255,0,0,1] style must become opaque red, and [0,0,255,1] opaque blue.
		assertEquals(0xFFFF0000, title.getCurrentTextColor());
		assertEquals(0xFF0000FF, description.getCurrentTextColor());

		// The list is taken before the tap and read after it, so it holds the showEvent broadcasts
		// sent by the tap.
		List<Intent> sent = broadcasts("showEvent");
		tap(list, "Blues");
		assertEquals(1, sent.size());
		@SuppressWarnings("unchecked")
		HashMap<String, String> payload = (HashMap<String, String>) sent.get(0).getSerializableExtra("payload");
		assertEquals("p3", payload.get("pageId"));
		// "datas" holds the tapped record as a JSON string, beside the row's own payload entries.
		assertEquals("Blues", new JSONObject(payload.get("datas")).getString("title"));
	}

	@Test
	public void aGroupedListHasItsSectionsAndIndexAndATapAfterASearchSendsTheTappedRecord() throws Exception {
		// no sortingType (descending)
		index(couch(null, new JSONObject().put("e1", event("Aida", "Verdi", 1).put("city", "Rome"))
				.put("e2", event("Jazz", "Club", 2).put("city", "Milan")).put("e3", event("Opera", "Night", 3).put("city", "Rome"))), "event");
		JSONObject style = new JSONObject().put("fontColor", "[0,0,0,1]").put("fontSize", "20");
		TabletizeActivity reader = start(new JSONObject().put("cellType", "DoubleLineCell").put("rowHeight", "60")
				.put("groupBy", "city").put("showTableIndex", "1").put("showSearchBar", "1")
				.put("notificationTypeToSend", "showEvent").put("payload", new JSONObject().put("from", "list"))
				.put("titleStyle", style).put("descriptionStyle", style).put("sectionStyle", new JSONObject()));

		// Without sortingType, Rome's rows come out by descending order: Opera (3) before Aida
		// (1). The expected sections are titled [R] and [M], with [R] first.
		assertEquals(Arrays.asList("[R]", "Opera", "Aida", "[M]", "Jazz"), rows(reader, 5));
		ListView list = list(reader, 0);

		EditText search = Launcher.find(reader.getWindow().getDecorView(), EditText.class).get(0);
		// "zzz" must first empty the list, which shows the filter applies. "ai" then leaves Aida
		// under its section.
		search(search, list, "zzz", 0);
		search(search, list, "ai", 2);
		assertEquals(Arrays.asList("[R]", "Aida"), shown(list));
		List<Intent> sent = broadcasts("showEvent");
		tap(list, "Aida");
		assertEquals(1, sent.size());
		@SuppressWarnings("unchecked")
		HashMap<String, String> payload = (HashMap<String, String>) sent.get(0).getSerializableExtra("payload");
		// Here the table-level notificationTypeToSend and payload are used, since the records
		// carry none.
		assertEquals("list", payload.get("from"));
		assertEquals("Aida", new JSONObject(payload.get("datas")).getString("title"));
	}

	@Test
	public void aGroupedRecordWithoutTheSortValueIsListedInItsSection() throws Exception {
		// Tosca has no "order", the default sort key
		index(couch(null, new JSONObject().put("e1", event("Aida", "Verdi", 1).put("city", "Rome"))
				.put("e2", new JSONObject().put("title", "Tosca").put("description", "Puccini").put("city", "Rome"))), "event");
		TabletizeActivity reader = start(new JSONObject().put("cellType", "SingleLineCell").put("rowHeight", "60")
				.put("groupBy", "city").put("titleStyle", new JSONObject().put("fontSize", "20")).put("sectionStyle", new JSONObject()));

		// Tosca, which has no "order", is still listed in the Rome section, ahead of Aida.
		assertEquals(Arrays.asList("[Rome]", "Tosca", "Aida"), rows(reader, 3));
	}

	/** A one-colour image where the app looks for resources. */
	static void png(String name, int rgb) throws Exception {
		java.io.File file = new java.io.File(ResourceUtils.getResourcePath(name));
		file.getParentFile().mkdirs();
		// Every one of the 8 by 8 pixels gets the colour, so any sampled pixel reads it.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "png", file);
	}

	private static int star(ListView list) {
		ImageView star = (ImageView) list.getChildAt(0).findViewById(R.id.imagefavorite);
		// Reads pixel (2, 2) of the first row's star. Grey means star.png is shown, and gold means
		// star_on.png.
		return ((BitmapDrawable) star.getDrawable()).getBitmap().getPixel(2, 2);
	}

	private static List<ScheduledAlarm> alarms(TabletizeActivity reader) {
		return shadowOf((AlarmManager) reader.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void aTapOnTheStarMakesAFavouriteWithItsAlarmAndASecondTapUndoesBoth() throws Exception {
		png("star.png", 0xFF808080);
		png("star_on.png", 0xFFFFD700);
		// One hour ahead in seconds. The alarm must be set for at * 1000 in milliseconds.
		long at = System.currentTimeMillis() / 1000 + 3600;
		index(couch(null, new JSONObject().put("e1", event("Jazz", "Park", 1).put("dateTime", at))), "event");
		TabletizeActivity reader = start(new JSONObject().put("cellType", "SingleLineCell").put("rowHeight", "60")
				.put("sortingType", "ASC").put("titleStyle", new JSONObject().put("fontSize", "20"))
				.put("optCommand", "favorite").put("optImg", "star.png").put("optImgSel", "star_on.png").put("notifyFavorites", "1"));
		assertEquals(Arrays.asList("Jazz"), rows(reader, 1));
		ListView list = list(reader, 0);
		assertEquals(0xFF808080, star(list));

		list.getChildAt(0).findViewById(R.id.imagefavorite).performClick();
		// The first tap must show the gold star and schedule exactly one alarm. The second tap
		// must restore the grey star and leave no alarms.
		until(() -> star(list) == 0xFFFFD700 && alarms(reader).size() == 1);
		assertEquals(at * 1000, alarms(reader).get(0).triggerAtTime);

		list.getChildAt(0).findViewById(R.id.imagefavorite).performClick();
		until(() -> star(list) == 0xFF808080 && alarms(reader).isEmpty());
	}

	@Test
	public void aPullReplicatesAgainAndListsTheNewRecords() throws Exception {
		index(couch(null, new JSONObject().put("e1", event("Jazz", "Park", 1))), "event");
		TabletizeActivity reader = start(new JSONObject().put("cellType", "SingleLineCell").put("rowHeight", "60")
				.put("sortingType", "ASC").put("titleStyle", new JSONObject().put("fontSize", "20")).put("pullToRefresh", "1")
				.put("notificationTypeToSend", "showEvent").put("payload", new JSONObject()));
		assertEquals(Arrays.asList("Jazz"), rows(reader, 1));
		// Added after the first listing, so Blues can appear only after a new replication.
		record("e2", event("Blues", "Hall", 2));

		// a finger's drag down from the top of the list, through the window
		View window = reader.getWindow().getDecorView();
		int[] at = new int[2];
		Launcher.find(window, PullToRefreshListView.class).get(0).getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 5, 0));
		// Ten moves, from 45 to 405 in steps of 40, drag the finger 400 px below the press at 5.
		for (int y = 45; y <= 405; y += 40) {
			window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 405, 0));
		assertEquals(Arrays.asList("Jazz", "Blues"), rows(reader, 2));
		// The drag must not have moved the reader off its first page.
		assertEquals(Pair.create(0, 0), reader.getPageScroller().getCurrentPageIndex());

		// below the pull indicator, a tap still sends the tapped row
		List<Intent> sent = broadcasts("showEvent");
		tap(list(reader, 0), "Blues");
		@SuppressWarnings("unchecked")
		HashMap<String, String> payload = (HashMap<String, String>) sent.get(0).getSerializableExtra("payload");
		assertEquals("Blues", new JSONObject(payload.get("datas")).getString("title"));
	}

	@Test
	public void withTheServerRefusingTheSeededRecordsAreListedAndADatabaseWithoutRecordsKeepsLoading() throws Exception {
		// The wrong password means the server refuses the app. Database "1" is of type product,
		// and "2" is of type event.
		index(couch("not-the-app-password", new JSONObject()), "product", "event");
		JSONObject seededTable = annotation("TableViewAnnotationView", 10, 200, new JSONObject().put("rowHeight", "40")
				.put("titleStyle", new JSONObject().put("fontSize", "20")));
		// Copied by reparsing, so changing y and the database id leaves seededTable untouched.
		JSONObject emptyTable = new JSONObject(seededTable.toString()).put("y", 220);
		emptyTable.getJSONObject("params").put("database", new JSONObject().put("id", "2"));
		Content.startPageAnnotations(new JSONArray().put(seededTable).put(emptyTable));
		TabletizeActivity reader = Launcher.launch();

		// a table that asked while the replication ran asks again when it ends
		ListView list = list(reader, 0);
		until(() -> shown(list).size() == 2);
		List<String> seeded = shown(list);
		// No sorting is set, so the rows are sorted before comparing. Neither name is stored on
		// the server.
		Collections.sort(seeded);
		assertEquals(Arrays.asList("Old cheese", "Red wine"), seeded);
		ListView empty = list(reader, 1);
		// Half a second later the second table still has no rows, and its loading indicator is
		// still shown.
		Launcher.run(500);
		assertEquals(0, shown(empty).size());
		assertEquals(View.VISIBLE, ((View) empty.getParent()).findViewById(R.id.loading_progress).getVisibility());
	}
}
