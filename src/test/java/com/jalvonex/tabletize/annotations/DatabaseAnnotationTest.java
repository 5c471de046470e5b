/*
 * Tests annotations bound to database records, starting from the app's launch. Records are seeded
 * with TableViewAnnotationTest's couch helper and named in the app index through index, or through
 * a cached index for the counter test. start places the annotations on the start page and
 * launches, and appeared waits until the page has added the view a test needs. all walks the whole
 * view tree, hidden views included, so a counter hidden at zero can still be read. The map tests
 * tap pins with raw touch events and idle the main looper for the gesture detector. The purchase
 * tests choose what the store reports with IabHelper.setOwnedForTest, and the QR test registers a
 * scanner app and feeds a scan result back to the reader.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.Launcher.broadcasts;
import static com.jalvonex.tabletize.Launcher.until;
import static com.jalvonex.tabletize.annotations.ImageAnnotationTest.touch;
import static com.jalvonex.tabletize.annotations.TableViewAnnotationTest.annotation;
import static com.jalvonex.tabletize.annotations.TableViewAnnotationTest.couch;
import static com.jalvonex.tabletize.annotations.TableViewAnnotationTest.index;
import static com.jalvonex.tabletize.annotations.TableViewAnnotationTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ZoomButtonsController;

import com.google.zxing.integration.android.IntentIntegrator;
import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.billing.util.IabHelper;
import com.jalvonex.tabletize.commons.MapAnnotationOverlay;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The counter, map, purchase and QR annotations on records of their database, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DatabaseAnnotationTest.RealZoomButtons.class)
public class DatabaseAnnotationTest {

	/**
	 * Android's own zoom buttons, which the map shows: Robolectric's stand-in for them builds no
	 * buttons, so the map's first call on them would fail.
	 */
	@Implements(ZoomButtonsController.class)
	public static class RealZoomButtons {
		/**
		 * Robolectric injects the ZoomButtonsController being built, so the real constructor can
		 * run on it.
		 */
		@RealObject
		private ZoomButtonsController real;

		@Implementation
		protected void __constructor__(View owner) {
			// Runs Android's own constructor on the real object, so the controller has its views
			// when the map first uses them.
			Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, owner));
		}
	}

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
	}

	@After
	public void stopServer() throws Exception {
		// Stops the database server the couch helper started, so the next test seeds its own
		// records.
		TableViewAnnotationTest.stopCouch();
	}

	/** Every view of the type under root, shown or not. */
	private static <T extends View> List<T> all(View root, Class<T> type) {
		// Depth first with the root before its children, so views come in tree order. This is the
		// order the counters list below is read in.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The first view of the type on the reader's window, once the page has added it. */
	private static <T extends View> T appeared(TabletizeActivity reader, Class<T> type) throws Exception {
		// Polls until at least one view of the type exists, then searches again to return the
		// first.
		until(() -> !all(reader.getWindow().getDecorView(), type).isEmpty());
		return all(reader.getWindow().getDecorView(), type).get(0);
	}

	private static TabletizeActivity start(JSONObject... annotations) throws Exception {
		// The given annotations, in order, become the start page's annotations.
		Content.startPageAnnotations(new JSONArray(Arrays.asList(annotations)));
		return Launcher.launch();
	}

	private static String text(View counter) {
		// A counter shows its number in its first EditText.
		return all(counter, EditText.class).get(0).getText().toString();
	}

	@Test
	public void aCounterShowsHowManyRecordsMatchItsParamsOrAreFavouritesAndHidesAtZero() throws Exception {
		png("star.png", 0xFF808080);
		// Three records: e1 and e3 in Rome, e2 in Milan.
		String catalog = couch(null, new JSONObject().put("e1", new JSONObject().put("title", "Aida").put("city", "Rome"))
				.put("e2", new JSONObject().put("title", "Jazz").put("city", "Milan"))
				.put("e3", new JSONObject().put("title", "Opera").put("city", "Rome")));
		// the index names the catalog twice: as database "1", and as "2" whose description filters by city
		JSONObject one = new JSONObject().put("id", "1").put("dataSource", catalog).put("sourceType", "couch").put("dbType", "event").put("dbName", "catalog");
		// Copied by reparsing the text, so setting id and the Milan filter on two leaves database
		// one unchanged.
		JSONObject two = new JSONObject(one.toString()).put("id", "2").put("filterField", "city").put("filterValue", "Milan");
		Content.cache("index", new JSONArray().put(new JSONObject().put("appId", "tabletize").put("version", 1).put("documentUrl", "app.json")
				.put("databases", new JSONArray().put(one).put(two))).toString());
		JSONObject milanCounter = annotation("RecordCounterAnnotationView", 320, 40, new JSONObject());
		// This counter reads database two, whose description itself filters city = Milan, so it
		// should show 1 (e2) with no params of its own.
		milanCounter.getJSONObject("params").put("database", new JSONObject().put("id", "2"));
		// Counters in tree order: the Rome filter should show 2 (e1, e3), favorites should show 0,
		// and the Milan database should show 1.
		TabletizeActivity reader = start(
				annotation("TableViewAnnotationView", 10, 200, new JSONObject().put("rowHeight", "40").put("sortingType", "ASC")
						.put("keyToSort", "title").put("titleStyle", new JSONObject()).put("optCommand", "favorite").put("optImg", "star.png")),
				annotation("RecordCounterAnnotationView", 220, 40, new JSONObject().put("filterField", "city").put("filterValue", "Rome")),
				annotation("RecordCounterAnnotationView", 270, 40, new JSONObject().put("filterField", "favorites")), milanCounter);
		appeared(reader, RecordCounterAnnotationView.class);
		List<RecordCounterAnnotationView> counters = all(reader.getWindow().getDecorView(), RecordCounterAnnotationView.class);
		until(() -> "2".equals(text(counters.get(0))) && counters.get(0).isShown() && "0".equals(text(counters.get(1)))
				&& "1".equals(text(counters.get(2))));
		// At zero favourites the counter is hidden, although all still finds it.
		assertFalse(counters.get(1).isShown());

		// a favourite made in the list is counted
		until(() -> all(reader.getWindow().getDecorView(), ImageView.class).stream().anyMatch(v -> v.getId() == R.id.imagefavorite));
		// Clicks the favourite image of the first row in the list. The favorites counter should
		// reach 1 and show, while the Rome count stays 2.
		all(reader.getWindow().getDecorView(), ImageView.class).stream().filter(v -> v.getId() == R.id.imagefavorite)
				.findFirst().get().performClick();
		until(() -> "1".equals(text(counters.get(1))) && counters.get(1).isShown());
		assertEquals("2", text(counters.get(0)));
	}

	/**
	 * Coordinates are given as strings, as the records store them.
	 */
	private static JSONObject pin(String title, String lat, String lon) throws Exception {
		return new JSONObject().put("title", title).put("latitude", lat).put("longitude", lon);
	}

	/**
	 * Returns null until the map has added its pin overlay, so callers check for null before size.
	 */
	private static MapAnnotationOverlay pins(MapView map) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof MapAnnotationOverlay) {
				return (MapAnnotationOverlay) overlay;
			}
		}
		return null;
	}

	/** A tap on the map where the pin is drawn, as the map's gesture detector confirms it. */
	private static void tap(MapView map, OverlayItem pin) throws Exception {
		// drawn first, as Android's renderer does: the pins know their bounds once drawn
		Launcher.frames((Activity) map.getContext(), 50);
		// The pin's geographic point in screen pixels. The touch lands 5 px above it.
		Point at = map.getProjection().toPixels(pin.getPoint(), null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
		// UP follows DOWN by 50 ms at the same spot, so the detector sees a tap rather than a
		// drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
		// the detector confirms a single tap once no second one came in time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void theMapPinsTheRecordsWithTheirIconsAndASecondTapOnAPinSendsItsCommand() throws Exception {
		png("museum.png", 0xFF00FF00);
		// m1 carries an icon, a command and a payload; m2 has neither, and both are pinned.
		index(couch(null, new JSONObject().put("m1", pin("Museum", "41.9", "12.5").put("iconUrl", "museum.png")
				.put("notificationTypeToSend", "showPlace").put("payload", new JSONObject().put("pageId", "p3")))
				.put("m2", pin("Park", "41.8", "12.4"))), "event");
		// The map is centred between the two records, with ray "1".
		TabletizeActivity reader = start(annotation("MapAnnotationView", 10, 400, new JSONObject()
				.put("center", new JSONObject().put("latitudine", "41.85").put("longitudine", "12.45")).put("ray", "1")));
		MapView map = appeared(reader, MapView.class);
		until(() -> pins(map) != null && pins(map).size() == 2);
		OverlayItem museum = pins(map).getOverlayItems().stream().filter(p -> p.getTitle().equals("Museum")).findFirst().get();
		Drawable icon = museum.getMarker(0);
		// Pixel (1, 1) is green, so the marker is the museum.png image and not a default icon.
		assertEquals(0xFF00FF00, ((BitmapDrawable) icon).getBitmap().getPixel(1, 1));

		List<Intent> sent = broadcasts("showPlace");
		tap(map, museum);
		// The first tap on a pin sends nothing. The second sends showPlace with the record's
		// payload plus datas, which holds the record as JSON.
		assertTrue(sent.isEmpty());
		tap(map, museum);
		assertEquals(1, sent.size());
		@SuppressWarnings("unchecked")
		HashMap<String, String> payload = (HashMap<String, String>) sent.get(0).getSerializableExtra("payload");
		assertEquals("p3", payload.get("pageId"));
		assertEquals("Museum", new JSONObject(payload.get("datas")).getString("title"));
	}

	@Test
	public void pinsOfItsOwnAreOnTheMapAtOnceAndASecondTapShowsTheTitleWithoutAskingForTheLocation() throws Exception {
		// Pins come from the params rather than a database, and showUserLocation 0 turns location
		// off.
		JSONObject annotation = annotation("MapAnnotationView", 10, 400, new JSONObject().put("showUserLocation", "0")
				.put("pin", new JSONArray().put(new JSONObject().put("titolo", "Colosseum").put("descrizione", "Arena")
						.put("latitudine", "41.89").put("longitudine", "12.49"))));
		// Drops the database param the helper sets, so only the pins in params are shown.
		annotation.getJSONObject("params").remove("database");
		TabletizeActivity reader = start(annotation);
		MapView map = appeared(reader, MapView.class);
		Launcher.run(1000);
		// The pin is there after 1000 ms with no records to wait for, and no location listener was
		// registered.
		assertEquals(1, pins(map).size());
		assertTrue(shadowOf((LocationManager) reader.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().isEmpty());

		tap(map, pins(map).getOverlayItems().get(0));
		tap(map, pins(map).getOverlayItems().get(0));
		// On these pins, the second tap shows the title as a toast.
		assertEquals("Colosseum", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplicationThatBringsANewRecordPinsItToo() throws Exception {
		String catalog = couch(null, new JSONObject().put("m1", pin("Museum", "41.9", "12.5")).put("m2", pin("Park", "41.8", "12.4")));
		index(catalog, "event");
		MapView map = appeared(start(annotation("MapAnnotationView", 10, 400, new JSONObject().put("ray", "1"))), MapView.class);
		until(() -> pins(map) != null && pins(map).size() == 2);
		// Adds m3 after the map has already shown two pins.
		TableViewAnnotationTest.record("m3", pin("Zoo", "41.7", "12.3"));
		// replicated again, as the reader's start or a list's pull does
		CouchBaseManager.getIstance(null, null).initCouchBaseRepository(catalog, "event", "catalog", true);
		// The map follows the replication: m3 brings the pin count to 3.
		until(() -> pins(map) != null && pins(map).size() == 3);
	}

	@Test
	public void aPinWithoutCoordinatesIsLeftOffAndTheOthersAreShown() throws Exception {
		JSONObject annotation = annotation("MapAnnotationView", 10, 400, new JSONObject().put("showUserLocation", "0")
				.put("pin", new JSONArray().put(new JSONObject().put("titolo", "Nowhere"))
						.put(new JSONObject().put("titolo", "Colosseum").put("latitudine", "41.89").put("longitudine", "12.49"))));
		annotation.getJSONObject("params").remove("database");
		MapView map = appeared(start(annotation), MapView.class);
		until(() -> pins(map) != null && pins(map).size() == 1);
		assertEquals("Colosseum", pins(map).getOverlayItems().get(0).getTitle());
	}

	/** The purchase button: locked (red) and open (green) states; the open one fires openIssue. */
	private static TabletizeActivity purchaseButton() throws Exception {
		png("locked.png", 0xFFFF0000);
		png("open.png", 0xFF00FF00);
		// One issue record, code I1, with the store product the purchase looks up.
		index(couch(null, new JSONObject().put("i1", new JSONObject().put("code", "I1").put("productID", "tbz.issue1"))), "event");
		JSONObject annotation = annotation("InAppSinglePurchaseCouchAnnotationView", 60, 100, new JSONObject()
				.put("filters", new JSONArray().put(new JSONObject().put("field", "code").put("values", new JSONArray().put("I1"))))
				.put("states", new JSONArray().put(new JSONObject().put("immaginePulsante", "locked.png").put("stateButton", "0"))
						.put(new JSONObject().put("immaginePulsante", "open.png").put("stateButton", "1")
								.put("notificationTypeToSend", "openIssue").put("payload", "{\"issue\":\"1\"}"))));
		return start(annotation);
	}

	private static int shownState(View button) {
		ImageView image = all(button, ImageView.class).get(0);
		// The state drawable's current image tells the state apart: pixel (1, 1) is 0xFFFF0000
		// when locked and 0xFF00FF00 when open.
		return ((BitmapDrawable) image.getDrawable().getCurrent()).getBitmap().getPixel(1, 1);
	}

	private static void press(TabletizeActivity reader, View button) throws Exception {
		// A full press at (10, 10) inside the button, then 500 ms so the purchase flow or the
		// commands can run.
		touch(reader, button, MotionEvent.ACTION_DOWN, 10, 10);
		touch(reader, button, MotionEvent.ACTION_UP, 10, 10);
		Launcher.run(500);
	}

	@Test
	public void anUnpaidIssueShowsLockedAndATapRunsAPurchaseThatEndsUnpaid() throws Exception {
		TabletizeActivity reader = purchaseButton();
		InAppSinglePurchaseCouchAnnotationView button = appeared(reader, InAppSinglePurchaseCouchAnnotationView.class);
		// Waits until the reader has taken this button as its in-app annotation before the test
		// asserts or presses.
		until(() -> reader.getInAppAnnotation() == button);
		assertEquals(0xFFFF0000, shownState(button));
		assertEquals(1f, button.getAlpha(), 0f);

		List<Intent> sent = broadcasts("openIssue");
		press(reader, button);
		// After an unpaid purchase, the latest dialog is closed, the button stays locked and
		// nothing is sent.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0xFFFF0000, shownState(button));
		assertTrue(sent.isEmpty());
	}

	@Test
	public void anIssueTheStoreReportsOwnedOpensAndThenFiresItsActions() throws Exception {
		// Reset in finally so later tests see the issue unpaid even if an assertion fails.
		IabHelper.setOwnedForTest("tbz.issue1", true);
		try {
			TabletizeActivity reader = purchaseButton();
			InAppSinglePurchaseCouchAnnotationView button = appeared(reader, InAppSinglePurchaseCouchAnnotationView.class);
			until(() -> reader.getInAppAnnotation() == button);
			List<Intent> sent = broadcasts("openIssue");
			// The first press only opens the issue, turning the button green. The second fires
			// openIssue, whose payload string {"issue":"1"} arrives as a map printing {issue=1}.
			press(reader, button);
			assertEquals(0xFF00FF00, shownState(button));
			assertTrue(sent.isEmpty());
			press(reader, button);
			assertEquals(1, sent.size());
			assertEquals("{issue=1}", sent.get(0).getSerializableExtra("payload").toString());
		} finally {
			IabHelper.setOwnedForTest("tbz.issue1", false);
		}
	}

	@Test
	public void aScannedCodeGoesToThePageItsRecordNames() throws Exception {
		// The record whose qr_code matches the scan names p3 in its payload.
		index(couch(null, new JSONObject().put("q1", new JSONObject().put("title", "Hall").put("qr_code", "HALL-3")
				.put("payload", new JSONObject().put("pageId", "p3")))), "event");
		JSONObject scanner = annotation("QRCodeReaderAnnotationView", 10, 60, new JSONObject().put("placeHolder", "Scan")
				.put("notificationTypeToSend", "qrScanned"));
		scanner.getJSONObject("params").remove("database");
		// The list listens for the scanner's qrScanned notification.
		TabletizeActivity reader = start(scanner, annotation("TableViewAnnotationView", 100, 300, new JSONObject()
				.put("rowHeight", "40").put("titleStyle", new JSONObject()).put("notificationType", "qrScanned")));
		// the scanner app is installed
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.google.zxing.client.android";
		app.activityInfo.name = "CaptureActivity";
		// The scan intent now resolves to an installed app, so a press starts it for a result.
		shadowOf(reader.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN")
				.addCategory(Intent.CATEGORY_DEFAULT), app);
		ListView list = appeared(reader, ListView.class);
		// The list shows the single record before the scan.
		until(() -> list.getChildCount() == 1);

		press(reader, appeared(reader, QRCodeReaderAnnotationView.class));
		IntentForResult scan = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		// the scanner app answers with the code it read
		shadowOf(reader).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HALL-3")
				.putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		// The scan result goes back to the reader, and after 1000 ms it should stand on p3: column
		// 1, row 0.
		Launcher.run(1000);
		assertEquals(Pair.create(1, 0), reader.getPageScroller().getCurrentPageIndex());
	}
}
