/*
 * Tests the image annotations by putting one on the start page, launching the reader under
 * Robolectric and checking the bitmaps it shows. The static helpers write blank PNGs where the app
 * reads resources, build the annotation JSON and launch, find the annotation view, send touches
 * through the window, and read bitmap widths. Every test gives each image its own width, so the
 * width of the shown bitmap tells which file is on screen. The snapshot tests send a broadcast,
 * wait for a toast, and then look in the DCIM "Camera" folder.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.Launcher.until;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.LazyLoadingImageLayout;
import com.jalvonex.tabletize.views.LazyLoadingImageView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Image annotations on the start page, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ImageAnnotationTest {

	@Before
	public void freshApp() throws Exception {
		// Runs before every test, so each test launches from a freshly reset app state and not
		// from the previous test's page.
		AppState.reset();
	}

	/** A bundled image of the given size, where the app looks for resources. */
	static void png(String name, int width, int height) throws Exception {
		// The path comes from ResourceUtils.getResourcePath, so the file lands exactly where the
		// annotation looks up its source name.
		File file = new File(ResourceUtils.getResourcePath(name));
		// The parent folder may not exist yet, and ImageIO.write cannot create it.
		file.getParentFile().mkdirs();
		// Only the size matters: the transparent ARGB pixels are never checked, only the bitmap's
		// width.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
	}

	/** The start page with one annotation of the given type filling its upper part. */
	static TabletizeActivity start(String type, JSONObject params) throws Exception {
		// Every test gets a 300 by 200 annotation at (10, 10), with its own settings nested under
		// "params".
		JSONObject annotation = new JSONObject().put("type", type).put("x", 10).put("y", 10)
				.put("width", 300).put("height", 200).put("params", params);
		Content.startPageAnnotations(new JSONArray().put(annotation));
		TabletizeActivity reader = Launcher.launch();
		Launcher.run(300);
		return reader;
	}

	/**
	 * Returns the first annotation on the start page that is an instance of the class. A missing
	 * one throws AssertionError with the class name, so the test fails with a readable message.
	 */
	static <T> T shown(TabletizeActivity reader, Class<T> type) {
		for (AnnotationView view : Launcher.annotations(reader)) {
			if (type.isInstance(view)) {
				return type.cast(view);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on the start page");
	}

	/** A touch given to the reader's window, at a point of the view. */
	static void touch(TabletizeActivity reader, View view, int action, float x, float y) {
		int[] at = new int[2];
		// The view's offset in the window is added to the point, so callers give coordinates
		// relative to the view, and the reader routes the event as a real touch.
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		reader.dispatchTouchEvent(event);
		// The event is recycled only after dispatch has returned, so the view has finished with
		// it.
		event.recycle();
	}

	static int width(ImageView view) {
		Bitmap bitmap = bitmap(view);
		// Gives 0 while nothing is loaded or the drawable is not a bitmap, so until() can poll
		// without failing on null.
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	static Bitmap bitmap(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	@Test
	public void singleImageShowsItsImageAndANotificationSwapsIt() throws Exception {
		// The widths 40 and 30 tell the first image from the swapped-in one.
		png("single1.png", 40, 20);
		png("single2.png", 30, 30);
		TabletizeActivity reader = start("SingleImageAnnotationView", new JSONObject()
				.put("sources", "single1.png").put("contentMode", "scaleToFill").put("notificationType", "swapImage"));
		ImageView image = Launcher.find(shown(reader, SingleImageAnnotationView.class), LazyLoadingImageView.class).get(0);
		until(() -> width(image) == 40);
		assertEquals(40, width(image));
		// A contentMode of "scaleToFill" must map to FIT_XY.
		assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());

		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("image", "single2.png");
		// The broadcast's type matches the annotation's notificationType. Its "image" entry names
		// the new source, and the load is lazy, so the test waits for the width to change.
		TabletizeActivity.sendAnnotationBroadcast("swapImage", payload);
		until(() -> width(image) == 30);
		assertEquals(30, width(image));
	}

	@Test
	public void slideShowDownloadsRemoteSlidesAndAutoplaysAtItsTimerTime() throws Exception {
		// The widths 11, 12 and 13 mark slide 1, the downloaded slide 2 and slide 3.
		png("slide1.png", 11, 5);
		png("slide3.png", 13, 5);
		File remote = File.createTempFile("slide", ".png");
		ImageIO.write(new BufferedImage(12, 5, BufferedImage.TYPE_INT_ARGB), "png", remote);
		// Port 0 makes the server bind to any free port on loopback. The "/" context answers every
		// path, including /slide2.png, with the temp file, sent with its exact length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(remote.toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slide2.png";
			TabletizeActivity reader = start("SlideShowAnnotationView", new JSONObject().put("autoplay", "1")
					.put("timerTime", "0.5").put("photoData", new JSONArray().put("slide1.png").put(url).put("slide3.png")));
			SlideShowAnnotationView slides = shown(reader, SlideShowAnnotationView.class);
			// The slide show keeps two image views, imagePrevious and imageNext, and cross-fades
			// between them.
			ImageView first = (ImageView) slides.findViewById(R.id.imagePrevious);
			ImageView second = (ImageView) slides.findViewById(R.id.imageNext);
			// the first cross-fade brings in the downloaded slide
			until(() -> width(second) == 12);
			assertEquals(11, width(first));
			assertEquals(12, width(second));
			// a fade of 600 ms, then the next slide after timerTime
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600 + 500 + 200));
			assertEquals(13, width(first));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void theOlderSlideShowReadsItsParamsAndShowsTheFirstSlide() throws Exception {
		png("gio1.png", 17, 5);
		TabletizeActivity reader = start("SlideShowAnnotationView_gio", new JSONObject().put("timerTime", "60")
				.put("photoData", new JSONArray().put("gio1.png")));
		ViewSwitcher switcher = Launcher.find(shown(reader, SlideShowAnnotationView_gio.class), ViewSwitcher.class).get(0);
		// The ViewSwitcher's current child is a LazyLoadingImageLayout, whose inner image view
		// receives the slide.
		ImageView slide = ((LazyLoadingImageLayout) switcher.getCurrentView()).getLazyLoadingImageView();
		until(() -> width(slide) == 17);
		assertEquals(17, width(slide));
	}

	@Test
	public void withAButtonTheOlderSlideShowShowsTheFirstSlideBeforeAnyClick() throws Exception {
		png("gio2.png", 19, 5);
		TabletizeActivity reader = start("SlideShowAnnotationView_gio", new JSONObject()
				.put("buttonPosition", new JSONArray().put("0").put("0").put("50").put("20")).put("photoData", new JSONArray().put("gio2.png")));
		ViewSwitcher switcher = Launcher.find(shown(reader, SlideShowAnnotationView_gio.class), ViewSwitcher.class).get(0);
		ImageView slide = ((LazyLoadingImageLayout) switcher.getCurrentView()).getLazyLoadingImageView();
		// The only check is that the 19-wide slide appears within until's wait, with no click
		// made.
		until(() -> width(slide) == 19);
	}

	@Test
	public void scratchingTheOverLayerRevealsTheBackgroundAndClearsItPastPercentageToSee() throws Exception {
		png("under.png", 21, 9);
		png("over.png", 23, 9);
		TabletizeActivity reader = start("ScratchAndSeeAnnotationView", new JSONObject().put("imageOver", "over.png")
				.put("backgroundImage", "under.png").put("percentageToSee", "10"));
		ScratchAndSeeAnnotationView scratch = shown(reader, ScratchAndSeeAnnotationView.class);
		// The background bitmap was made from another bitmap. getCreatedFromBitmap follows it back
		// to the decoded source, whose file path must be the resource path of under.png.
		Bitmap under = shadowOf(((BitmapDrawable) scratch.getBackground()).getBitmap()).getCreatedFromBitmap();
		assertEquals(ResourceUtils.getResourcePath("under.png"), shadowOf(under).getCreatedFromPath());

		// r is a 25th of the view's width. The 60 moves go over a grid of 20 columns and 3 rows of
		// r-sized cells, each touched at its centre; for example, i = 21 gives x = 1.5r and y =
		// 1.5r.
		int r = scratch.getWidth() / 25;
		touch(reader, scratch, MotionEvent.ACTION_DOWN, r / 2, r / 2);
		for (int i = 0; i < 60; i++) {
			if (i == 3) {
				// After the press and three moves, no rectangle has been drawn on pcanvas yet, so
				// the full erase has not happened.
				assertEquals(0, shadowOf(scratch.pcanvas).getRectPaintHistoryCount());
			}
			touch(reader, scratch, MotionEvent.ACTION_MOVE, r * (i % 20) + r / 2, r * (i / 20) + r / 2);
		}
		touch(reader, scratch, MotionEvent.ACTION_UP, r / 2, r / 2);
		// the whole layer is erased at once
		assertEquals(scratch.getWidth(), (int) shadowOf(scratch.pcanvas).getLastDrawnRect().rect.width());
	}

	/**
	 * Asks for a snapshot by broadcast, waits for any toast, then returns the first file in
	 * DCIM/Camera. It returns null when listFiles gives null, which happens when Camera is not a
	 * folder.
	 */
	static File snapshot(String notification) throws Exception {
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("action", "saveSnapshot");
		TabletizeActivity.sendAnnotationBroadcast(notification, payload);
		until(() -> ShadowToast.getLatestToast() != null);
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
		return saved == null ? null : saved[0];
	}

	@Test
	public void grabSnapshotSavesItsAreaAsAJpegAndSaysSo() throws Exception {
		TabletizeActivity reader = start("GrabSnapshotAnnotationView", new JSONObject().put("notificationType", "snapshot"));
		GrabSnapshotAnnotationView area = shown(reader, GrabSnapshotAnnotationView.class);
		File jpeg = snapshot("snapshot");
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
		BufferedImage image = ImageIO.read(jpeg);
		// The saved JPEG must have exactly the pixel size of the annotation's area.
		assertEquals(area.getWidth(), image.getWidth());
		assertEquals(area.getHeight(), image.getHeight());
	}

	@Test
	public void aSnapshotThatCannotBeWrittenIsReportedAsAnError() throws Exception {
		start("GrabSnapshotAnnotationView", new JSONObject().put("notificationType", "snapshot"));
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// Only the parents are made: Camera itself becomes a plain file, so the snapshot cannot be
		// written into it, and the app must toast "Error".
		camera.getParentFile().mkdirs();
		// a file where the folder should be
		camera.createNewFile();
		snapshot("snapshot");
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}
}
