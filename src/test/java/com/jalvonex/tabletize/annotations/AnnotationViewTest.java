/*
 * Builds start-page annotations as JSON with Gestures.annotation, launches the reader and drives
 * them. A tapped or rotated button sends a hideAnnotation notification that toggles a second
 * button's visibility. A button with in and out animations is sampled in 10 ms steps while a
 * shadowed media player records its sound. A sticky annotation on a master page must stay the same
 * view after a page change. withEvents tells the two buttons on the page apart by whether their
 * model carries events.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.annotations.Gestures.annotation;
import static com.jalvonex.tabletize.annotations.Gestures.shown;
import static com.jalvonex.tabletize.annotations.Gestures.tap;
import static com.jalvonex.tabletize.annotations.Gestures.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.views.TabletizeAnnotationLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What every annotation does, on the start page of the imported document: its events send their
 * notifications, a notification hides and shows it, its in and out animations play with their
 * sounds, and a sticky annotation stays over page changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationViewTest {

	@Before
	public void freshApp() throws Exception {
		// Runs before every test, so each launch starts from a reset state.
		AppState.reset();
	}

	/** A button that hides and shows itself on hideAnnotation notifications. */
	private static JSONObject hiding() throws Exception {
		// Placed at y = 300, below the gesture button's 100 to 200 band, so taps on the one never
		// land on the other.
		return annotation("ButtonAnnotation", 60, 300, 200, 60, new JSONObject().put("buttonType", "WishList")
				.put("placeHolder", "Now you see me").put("notificationType", "hideAnnotation"));
	}

	/** A button whose gesture of the given type sends hideAnnotation. */
	private static JSONObject gesture(String type) throws Exception {
		// The payload names the gesture that sent the notification.
		JSONObject notification = new JSONObject().put("notificationType", "hideAnnotation")
				.put("notificationPayload", new JSONObject().put("by", type));
		return annotation("ButtonAnnotation", 60, 100, 200, 100, new JSONObject().put("buttonType", "WishList")
				.put("placeHolder", type)).put("events", new JSONArray().put(new JSONObject().put("type", type)
						.put("notificationParams", notification)));
	}

	/** The start page's annotation with events, or the one without. */
	private static AnnotationView withEvents(TabletizeActivity reader, boolean events) throws Exception {
		// Called first so the start page's annotation views exist before they are listed.
		shown(reader, "p1", ButtonAnnotation.class);
		for (AnnotationView view : Launcher.annotations(reader)) {
			// A model with null events counts as the listening one; the first match is returned,
			// and null if none matches.
			if ((view.getModelOriginal().getEvents() != null) == events) {
				return view;
			}
		}
		return null;
	}

	@Test
	public void aTapEventHidesTheListeningAnnotationAndASecondTapShowsIt() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(gesture("tap")).put(hiding()));
		TabletizeActivity reader = Launcher.launch();
		AnnotationView tapped = withEvents(reader, true), listening = withEvents(reader, false);

		tap(reader, tapped);
		// Gives the notification 400 ms of looper time plus 100 ms of running before visibility is
		// read; the second tap toggles it back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Launcher.run(100);
		assertEquals(View.INVISIBLE, listening.getVisibility());
		tap(reader, tapped);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Launcher.run(100);
		assertEquals(View.VISIBLE, listening.getVisibility());
	}

	private static MotionEvent twoFingers(long down, int action, float x0, float y0, float x1, float y1, int count) {
		// count is 1 or 2; the coordinate table has two rows, so a larger count throws.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		float[][] at = { { x0, y0 }, { x1, y1 } };
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
		}
		// Meta state, button state, device id, edge flags, source and flags are all 0, with
		// precision 1 on both axes.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aTwoFingerRotationSendsItsNotification() throws Exception {
		Content.startPageAnnotations(new JSONArray().put(gesture("rotation")).put(hiding()));
		TabletizeActivity reader = Launcher.launch();
		AnnotationView rotated = withEvents(reader, true), listening = withEvents(reader, false);

		long down = SystemClock.uptimeMillis();
		// The first finger rests at (20, 50), and the second joins at (100, 50). It then moves to
		// (100, 80), which turns the line between the fingers from 0 to about 20.6 degrees, since
		// atan(30 / 80) is about 20.6.
		rotated.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_DOWN, 20, 50, 0, 0, 1));
		rotated.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 50, 100, 50, 2));
		rotated.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 20, 50, 100, 50, 2));
		rotated.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 20, 50, 100, 80, 2));
		Launcher.run(100);
		assertEquals(View.INVISIBLE, listening.getVisibility());
	}

	@Test
	public void theInAnimationShowsTheAnnotationWithItsSoundThenTheOutAnimationPlays() throws Exception {
		// An empty file is enough; the shadow player needs media info registered for the data
		// source (60000 ms long, no preparation delay), or it rejects the source.
		File sound = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "tabletize/whoosh.mp3");
		sound.getParentFile().mkdirs();
		sound.createNewFile();
		final DataSource whoosh = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(sound));
		ShadowMediaPlayer.addMediaInfo(whoosh, new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects every shadow player created from here on, so the test can find the one that
		// played the sound.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		Content.startPageAnnotations(new JSONArray().put(annotation("ButtonAnnotation", 60, 200, 200, 60,
				new JSONObject().put("buttonType", "WishList").put("placeHolder", "Fading"))
				.put("animation", new JSONObject().put("type", "FadeIn").put("delay", "1").put("duration", "1").put("soundStart", "whoosh.mp3"))
				.put("animationOut", new JSONObject().put("type", "FadeOut").put("duration", "1"))));
		TabletizeActivity reader = Launcher.launch();

		// the annotation, hidden until its in animation starts, shows as the alpha rises to 1 (in),
		// then falls back to 0 (out). Robolectric advances the clock on each frame an animation
		// asks for, so a running animation would end within one idle: the in animation waits a
		// second, and frames come only with the sampled clock.
		ShadowChoreographer.setPaused(true);
		AnnotationView fading = null;
		float highest = 0;
		// 500 steps of 10 ms sample 5 seconds of looper time, covering the 1 second delay and both
		// animations.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (AnnotationView shown : Launcher.annotations(reader)) {
				fading = shown;
				// Keeps the highest alpha seen, since the value at the end is after the out
				// animation.
				highest = Math.max(highest, fading.getAlpha());
			}
		}
		assertEquals(View.VISIBLE, fading.getVisibility());
		assertEquals(1f, highest, 0.01f);
		assertEquals(0f, fading.getAlpha(), 0.01f);
		boolean played = false;
		for (ShadowMediaPlayer player : players) {
			// Passes if any created player has this sound as its source and is in the started
			// state.
			played |= whoosh.equals(player.getDataSource()) && player.getState() == ShadowMediaPlayer.State.STARTED;
		}
		assertTrue(played);
	}

	@Test
	public void aStickyAnnotationOfTheMasterPageStaysOverAPageChange() throws Exception {
		JSONObject doc = Content.document();
		JSONArray columns = doc.getJSONArray("columns");
		// p1 and p3 both use p2 as their master page, and p2 carries the sticky button.
		JSONObject first = columns.getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("useMastro", "p2");
		columns.getJSONObject(0).getJSONArray("pages").getJSONObject(1).put("annotations", new JSONArray().put(
				annotation("ButtonAnnotation", 0, 420, 320, 60, new JSONObject().put("buttonType", "WishList")
						.put("placeHolder", "Always here")).put("isSticky", 1)));
		columns.getJSONObject(1).getJSONArray("pages").getJSONObject(0).put("useMastro", "p2");
		// The first annotation already on p1 is retargeted to p3, so tapping it changes column.
		first.getJSONArray("annotations").getJSONObject(0).getJSONObject("params").put("toPageId", "p3");
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		TabletizeAnnotationLayout overlay = (TabletizeAnnotationLayout) reader.findViewById(R.id.sticky_loverlay);
		// Waits up to 100 rounds of 50 ms for the sticky overlay to get its view.
		for (int i = 0; i < 100 && overlay.getChildCount() == 0; i++) {
			Launcher.run(50);
		}
		assertEquals(1, overlay.getChildCount());
		View sticky = overlay.getChildAt(0);

		tap(reader, shown(reader, "p1", ButtonAnnotation.class));
		assertEquals(new Pair<Integer, Integer>(1, 0), waitForPage(reader, 1, 0));
		assertEquals(1, overlay.getChildCount());
		// The same view instance, not a new one, must still be in the overlay after the page
		// change.
		assertSame(sticky, overlay.getChildAt(0));
		assertTrue(sticky.isShown());
	}
}
