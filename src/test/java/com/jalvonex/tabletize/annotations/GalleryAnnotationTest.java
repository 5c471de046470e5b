/*
 * Tests image galleries, the canvas they feed and a gallery filled from a database, on the start
 * page and under Robolectric. The helpers drive the main looper's clock directly. tap sends down
 * and up, then idles 400 ms; frame advances 16 ms; touch2 builds two-finger events; place
 * broadcasts an image to the canvas; canvasWith waits for a given number of canvas images. PNGs
 * are written at distinct widths (31, 32, 33, 41, 43 and more), so a test can tell which file an
 * ImageView shows by its decoded width.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.Launcher.until;
import static com.jalvonex.tabletize.annotations.ImageAnnotationTest.png;
import static com.jalvonex.tabletize.annotations.ImageAnnotationTest.shown;
import static com.jalvonex.tabletize.annotations.ImageAnnotationTest.start;
import static com.jalvonex.tabletize.annotations.ImageAnnotationTest.touch;
import static com.jalvonex.tabletize.annotations.ImageAnnotationTest.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.StaticServer;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotationactivities.FullscreenImageActivity;
import com.jalvonex.tabletize.canvasutils.RotatingLazyLoadingImageView;
import com.jalvonex.tabletize.views.LazyLoadingImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.taptwo.android.widget.HorizontalListView;

/** The image galleries and the canvas they feed, on the start page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GalleryAnnotationTest {

	@Before
	public void freshApp() throws Exception {
		// Each test starts from the same reset app state before it writes images and content.
		AppState.reset();
	}

	/** A tap as a user makes it: the list waits for a second tap before it reports one. */
	static void tap(TabletizeActivity reader, View view, float x, float y) {
		touch(reader, view, MotionEvent.ACTION_DOWN, x, y);
		touch(reader, view, MotionEvent.ACTION_UP, x, y);
		// Advancing the clock 400 ms lets the list's wait for a second tap run out, so the single
		// tap is reported before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	static void frame() {
		// 16 ms is about one 60 Hz frame, enough for callbacks posted by the last touch to run
		// before the next event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	static ImageView image(View cell) {
		// Returns the first LazyLoadingImageView found under the cell.
		return Launcher.find(cell, LazyLoadingImageView.class).get(0);
	}

	@Test
	public void aThumbnailTapSelectsAndATapOnTheImageOpensItFullScreenUntilClosed() throws Exception {
		// The distinct widths 31, 32 and 33 later show which gallery image a view has loaded.
		png("g1.png", 31, 5);
		png("g2.png", 32, 5);
		png("g3.png", 33, 5);
		png("close.png", 8, 8);
		TabletizeActivity reader = start("ImagesGalleryAnnotationView", new JSONObject()
				.put("images", new JSONArray().put("g1.png").put("g2.png").put("g3.png"))
				.put("galleryContentMode", "scaleToFill").put("thumbsContentMode", "center").put("buttonClose", "close.png"));
		ImagesGalleryAnnotationView gallery = shown(reader, ImagesGalleryAnnotationView.class);
		HorizontalListView flow = (HorizontalListView) gallery.findViewById(R.id.viewflow);
		HorizontalListView thumbs = (HorizontalListView) gallery.findViewById(R.id.thumbs);
		// The test waits until all three thumbnails exist and the third has decoded g3 (width 33).
		until(() -> thumbs.getChildCount() == 3 && width(image(thumbs.getChildAt(2))) == 33);
		// galleryContentMode scaleToFill maps to FIT_XY, and thumbsContentMode center maps to
		// CENTER.
		assertEquals(ImageView.ScaleType.FIT_XY, image(flow.getChildAt(0)).getScaleType());
		assertEquals(ImageView.ScaleType.CENTER, image(thumbs.getChildAt(0)).getScaleType());

		View third = thumbs.getChildAt(2);
		// The tap lands 2 px inside the third thumbnail, and the main flow must then scroll so
		// that its scrollX equals the third cell's left edge.
		tap(reader, thumbs, third.getLeft() + 2, 2);
		assertEquals(flow.getChildAt(2).getLeft(), flow.getScrollX());

		tap(reader, flow, 2, 2);
		// A tap on the main image starts FullscreenImageActivity for a result, and that activity
		// is built here from the recorded intent.
		ShadowActivity.IntentForResult opened = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(FullscreenImageActivity.RESULTACTIVITY, opened.requestCode);
		FullscreenImageActivity fullscreen = Robolectric.buildActivity(FullscreenImageActivity.class, opened.intent).setup().get();
		// The full-screen view shows the selected image, g3, recognized by its width of 33.
		until(() -> width(image(fullscreen.getWindow().getDecorView())) == 33);
		// The second ImageView in the full-screen window is clicked as the close button; it must
		// finish the activity with RESULT_OK.
		Launcher.find(fullscreen.getWindow().getDecorView(), ImageView.class).get(1).performClick();
		assertTrue(fullscreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fullscreen).getResultCode());
	}

	static RelativeLayout canvasWith(TabletizeActivity reader, int images) throws Exception {
		RelativeLayout canvas = shown(reader, CanvasAnnotationView.class).getCanvas();
		// until only waits; the assertion after it makes a count that never arrives fail with both
		// numbers.
		until(() -> canvas.getChildCount() == images);
		assertEquals(images, canvas.getChildCount());
		return canvas;
	}

	@Test
	public void aTapOnAGalleryWithoutThumbnailsPlacesTheImageOnTheCanvas() throws Exception {
		png("t1.png", 34, 5);
		Content.startPageAnnotations(new JSONArray()
				.put(Gestures.annotation("ImagesGalleryAnnotationView", 10, 10, 300, 100, new JSONObject().put("hideThumbs", "1")
						.put("images", new JSONArray().put("t1.png"))))
				.put(Gestures.annotation("CanvasAnnotationView", 10, 150, 300, 300, canvasParams())));
		TabletizeActivity reader = Launcher.launch();
		ImagesGalleryAnnotationView gallery = shown(reader, ImagesGalleryAnnotationView.class);
		HorizontalListView flow = (HorizontalListView) gallery.findViewById(R.id.viewflow);
		until(() -> flow.getChildCount() == 1);
		tap(reader, flow, 2, 2);
		// Padding by half turns the 34 px image into 34 + 17 = 51.
		RelativeLayout canvas = canvasWith(reader, 1);
		// the canvas pads the image by half for its rotations
		assertEquals(51, width((ImageView) canvas.getChildAt(0)));
	}

	/** A two-finger touch given to the reader's window, at points of the view. */
	static void touch2(TabletizeActivity reader, View view, int action, float x0, float y0, float x1, float y1) {
		int[] at = new int[2];
		// Offsetting by the view's window location turns view-relative points into window points,
		// which is what the activity dispatches.
		view.getLocationInWindow(at);
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
		float[][] xy = { { x0, y0 }, { x1, y1 } };
		for (int i = 0; i < 2; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			points[i] = new MotionEvent.PointerCoords();
			points[i].x = at[0] + xy[i][0];
			points[i].y = at[1] + xy[i][1];
			points[i].pressure = 1;
			points[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Both pointers share one timestamp as down and event time; the arguments after the
		// coordinates are metaState and buttonState 0, precision 1 and 1, and device, edge flags,
		// source and flags all 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, 2, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0);
		reader.dispatchTouchEvent(event);
		event.recycle();
	}

	static void place(String image) {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("image", image);
		payload.put("width", "40");
		payload.put("height", "30");
		// The payload is sent under imageForCanvas, the notificationType canvasParams gives the
		// canvas, with a 40×30 size as strings.
		TabletizeActivity.sendAnnotationBroadcast("imageForCanvas", payload);
	}

	/** A canvas taking the gallery's images, at its plain size multipliers. */
	private static JSONObject canvasParams() throws Exception {
		return new JSONObject().put("notificationType", "imageForCanvas").put("maxImageSizeMultiplier", "1")
				.put("minImageSizeMultiplier", "0.1");
	}

	@Test
	public void canvasImagesAreMovedPinchedRotatedAndDeleted() throws Exception {
		png("c1.png", 20, 20);
		TabletizeActivity reader = start("CanvasAnnotationView", canvasParams());
		CanvasAnnotationView annotation = shown(reader, CanvasAnnotationView.class);
		place("c1.png");
		RelativeLayout canvas = canvasWith(reader, 1);
		View image = canvas.getChildAt(0);
		Launcher.run(50);
		// Before any gesture the placed image is 80 wide, the baseline the pinch must exceed.
		assertEquals(80, image.getWidth());

		// one finger moves it, a frame after each event
		for (int x = 40; x <= 140; x += 20) {
			// The first step is a down at x=40; then moves go in 20 px steps up to 140, a 100 px
			// drag at a constant y=40, so the image ends at left 100 and top 0.
			touch(reader, annotation, x == 40 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 40);
			frame();
		}
		touch(reader, annotation, MotionEvent.ACTION_UP, 140, 40);
		frame();
		assertEquals(100, image.getLeft());
		assertEquals(0, image.getTop());

		// two fingers spread apart and turned
		int pointer1 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(reader, annotation, MotionEvent.ACTION_DOWN, 50, 40);
		touch2(reader, annotation, pointer1, 50, 40, 230, 40);
		for (int d = 0; d <= 50; d += 10) {
			// Each step spreads the fingers by d on each side and tilts the line by d/2 each way.
			// At d=50 the points are (0,15) and (280,65), so the distance grows from 180 to about
			// 284 and the angle changes, giving both a scale and a rotation.
			touch2(reader, annotation, MotionEvent.ACTION_MOVE, 50 - d, 40 - d / 2, 230 + d, 40 + d / 2);
			frame();
		}
		assertTrue(image.getWidth() > 80);
		// angle is a private field of RotatingLazyLoadingImageView, read by reflection to see that
		// a rotation was applied.
		Field angle = RotatingLazyLoadingImageView.class.getDeclaredField("angle");
		angle.setAccessible(true);
		assertTrue((int) angle.get(image) != 0);

		HashMap<String, String> delete = new HashMap<String, String>();
		delete.put("action", "deletePreview");
		// The deletePreview action on the same notification clears the canvas, which is empty
		// after 50 ms.
		TabletizeActivity.sendAnnotationBroadcast("imageForCanvas", delete);
		Launcher.run(50);
		assertEquals(0, canvas.getChildCount());
	}

	@Test
	public void aLongPressDeletesEveryImageUnderTheFingerAndAPageChangeLeavesTheCanvasWorking() throws Exception {
		png("c2.png", 20, 20);
		TabletizeActivity reader = start("CanvasAnnotationView", canvasParams());
		CanvasAnnotationView annotation = shown(reader, CanvasAnnotationView.class);
		place("c2.png");
		place("c2.png");
		canvasWith(reader, 2);
		touch(reader, annotation, MotionEvent.ACTION_DOWN, 40, 40);
		// Holding the finger down for 1000 ms of looper time makes a long press; both images were
		// placed at the same spot, so both lie under the finger.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(reader, annotation, MotionEvent.ACTION_UP, 40, 40);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		canvasWith(reader, 0);

		// the reader tells every annotation of a page change, without a payload
		reader.sendBroadcast("pagechange");
		// A placement after the page-change broadcast must still reach the canvas.
		place("c2.png");
		canvasWith(reader, 1);
	}

	@Test
	public void theDatabaseGalleryShowsTheImagesOfItsFilterAndATapSendsTheRecordsParams() throws Exception {
		png("d1.png", 41, 5);
		png("d3.png", 43, 5);
		// The feed has three items; shop B's g2 is filtered out, so no d2.png is written.
		try (StaticServer feeds = new StaticServer().put("/shop.xml", "<rss><channel>"
				+ "<item><guid>g1</guid><shop>A</shop><photo>d1.png</photo></item>"
				+ "<item><guid>g2</guid><shop>B</shop><photo>d2.png</photo></item>"
				+ "<item><guid>g3</guid><shop>A</shop><photo>d3.png</photo></item></channel></rss>")) {
			JSONObject database = new JSONObject().put("id", "9").put("sourceType", "XML").put("dataSource", feeds.url("/shop.xml"))
					.put("dbType", "photos").put("dbName", "shop").put("root", "channel.item").put("map", new JSONObject().put("ID", "guid"));
			// The cached index lists database 9, so the gallery's database id resolves to the XML
			// feed.
			Content.cache("index", new JSONArray().put(new JSONObject().put("appId", "tabletize").put("version", 1)
					.put("documentUrl", "app.json").put("databases", new JSONArray().put(database))).toString());
			// The filter shop = A keeps g1 and g3, and paramsToPass names guid as the value to
			// send.
			TabletizeActivity reader = start("ImagesGalleryDBAnnotationView", new JSONObject().put("hideThumbs", "1")
					.put("numberOfImageVisible", "2").put("database", new JSONObject().put("id", "9"))
					.put("fieldToSelect", new JSONArray().put("photo"))
					.put("filter", new JSONObject().put("field", "shop").put("value", "A").put("paramsToPass", "guid")));
			List<Intent> sent = Launcher.broadcasts("imageForCanvas");
			HorizontalListView flow = (HorizontalListView) shown(reader, ImagesGalleryDBAnnotationView.class).findViewById(R.id.viewflow);
			// Two cells remain after the filter, and the second one shows d3 (width 43).
			until(() -> flow.getChildCount() == 2 && width(image(flow.getChildAt(1))) == 43);
			assertEquals(41, width(image(flow.getChildAt(0))));

			tap(reader, flow, flow.getChildAt(1).getLeft() + 2, 2);
			assertEquals(1, sent.size());
			assertEquals("d3.png", ((HashMap<?, ?>) sent.get(0).getSerializableExtra("payload")).get("image"));
			// The tap on the second cell broadcasts one intent whose payload has d3.png as the
			// image and its record's guid, g3, as params.
			assertEquals("g3", ((HashMap<?, ?>) sent.get(0).getSerializableExtra("payload")).get("params"));
		}
	}
}
