/*
 * Drives the launched reader through touch and key events dispatched to its window and checks
 * which column and page it shows. The helpers fall into three groups. Some make input (touch, tap,
 * swipe, back), some read state (shown, dialog, picture), and some edit the bundled document's
 * JSON (page, button) before it is cached as doc1.json and launched. tap and back take a snapshot
 * of the shown page first and then block in until for a change, so they only suit actions that
 * move the reader or open the quit dialog. Each test starts from AppState.reset and ends by
 * running the loop past the page change's timer.
 */
package com.jalvonex.tabletize;

import static com.jalvonex.tabletize.Launcher.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.views.TabletizeCurlView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The navigation job from the app's start: swipes across columns and pages, the bundled go-to
 * button, next and previous, the history and the quit dialog at its end, the timed jump, and the
 * fade and curl transitions. The bundled document has column 0 with p1 and p2, column 1 with p3.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void freshApp() throws Exception {
		// Runs before every test, so each launch starts from a reset state rather than from the
		// history or cached content the previous test left behind.
		AppState.reset();
	}

	/** The loading timer of the last page change (500 ms) fires in its own test, not the next. */
	@After
	public void settle() throws Exception {
		// 600 ms covers the 500 ms loading timer with 100 ms to spare.
		Launcher.run(600);
	}

	private static void touch(TabletizeActivity reader, int action, float x, float y, long down) {
		// The event's down time is the gesture's start and its event time is the current clock, so
		// all events of one gesture share one down time; meta state is 0.
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// Sent to the decor view, so the event passes through the whole view hierarchy as a real
		// finger's would, not straight to one view.
		reader.getWindow().getDecorView().dispatchTouchEvent(ev);
		// The event goes back to the pool once dispatched, so nothing may keep a reference to it.
		ev.recycle();
	}

	/** A finger's tap on the middle of view, through the window, and the page change it makes. */
	private static void tap(final TabletizeActivity reader, View view) throws Exception {
		// Taken before the touch so until can tell when the page has changed.
		final Pair<Integer, Integer> before = shown(reader);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the view's centre: a view at window position (60, 200) sized 200
		// by 60 gives (160, 230).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(reader, MotionEvent.ACTION_DOWN, x, y, down);
		// Same point and no clock advance between down and up, so the gesture reads as a tap, not
		// a drag.
		touch(reader, MotionEvent.ACTION_UP, x, y, down);
		// Blocks until the shown page differs, so a tap that changes no page never returns
		// normally.
		until(() -> !before.equals(shown(reader)));
	}

	/** A finger drawn across half the window in 100 ms, and the frames while the pager settles. */
	private static void swipe(TabletizeActivity reader, float dx, float dy) {
		View window = reader.getWindow().getDecorView();
		float x = window.getWidth() / 2f, y = window.getHeight() / 2f;
		// dx and dy are in quarters of the window: with dx = -1 in a 320-pixel-wide window, dx
		// becomes -80, the finger starts at x = 240 and ends at 80, 160 pixels or half the width.
		dx *= window.getWidth() / 4f;
		dy *= window.getHeight() / 4f;
		long down = SystemClock.uptimeMillis();
		touch(reader, MotionEvent.ACTION_DOWN, x - dx, y - dy, down);
		// Ten moves 10 ms apart, each a tenth of the 2 * dx path, give the pager a 100 ms drag
		// with a velocity to fling from.
		for (int i = 1; i <= 10; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			touch(reader, MotionEvent.ACTION_MOVE, x - dx + 2 * dx * i / 10, y - dy + 2 * dy * i / 10, down);
		}
		touch(reader, MotionEvent.ACTION_UP, x + dx, y + dy, down);
		// Runs 1000 ms of frames so the pager's settling scroll ends before the caller asserts.
		Launcher.frames(reader, 1000);
	}

	private static void back(final TabletizeActivity reader) throws Exception {
		final Pair<Integer, Integer> before = shown(reader);
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With history left, back changes the page; with none it shows the quit dialog instead, so
		// the wait ends on either outcome.
		until(() -> !before.equals(shown(reader)) || dialog(reader) != null);
	}

	private static Pair<Integer, Integer> shown(TabletizeActivity reader) {
		// The pair is (column, page); after a recreate it can be null until the new scroller has a
		// page, which theHistoryOutlivesARecreatedReader waits out.
		return reader.getPageScroller().getCurrentPageIndex();
	}

	private static Pair<Integer, Integer> at(int column, int page) {
		return new Pair<Integer, Integer>(column, page);
	}

	private static AnnotationView button(final TabletizeActivity reader) throws Exception {
		// Waits for the page's annotation views, then requires exactly one, so a page with several
		// annotations fails here rather than tapping the wrong one.
		until(() -> !Launcher.annotations(reader).isEmpty());
		List<AnnotationView> shown = Launcher.annotations(reader);
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	/** A ButtonAnnotation going to toPageId, with the extra params given as name, value pairs. */
	private static JSONArray button(String toPageId, String... params) throws Exception {
		// The placeholder text is the target id itself, and the half-transparent background keeps
		// the button visible.
		JSONObject p = new JSONObject().put("toPageId", toPageId).put("placeHolder", toPageId)
				.put("backgroundColor", "[0,0,0,0.5]");
		// Extra params come in name, value pairs: button("p3", "transition", "fade",
		// "transitionTime", "0.5") adds transition = fade and transitionTime = 0.5; an odd count
		// throws on the missing value.
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		return new JSONArray().put(new JSONObject().put("type", "ButtonAnnotation").put("x", 60).put("y", 200)
				.put("width", 200).put("height", 60).put("params", p));
	}

	private static JSONObject page(JSONObject doc, int column, int page) throws Exception {
		// page(doc, 1, 0) is p3 and page(doc, 0, 1) is p2 in the bundled document.
		return doc.getJSONArray("columns").getJSONObject(column).getJSONArray("pages").getJSONObject(page);
	}

	private static Bitmap picture(ImageView view) {
		// Null when the view has no drawable; any other drawable must be a BitmapDrawable or the
		// cast throws.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static AlertDialog dialog(TabletizeActivity reader) {
		DialogFragment fragment = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("dialog");
		// Null while no fragment with the tag "dialog" is added, which is how the tests tell that
		// the quit dialog is not up.
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	@Test
	public void swipesTurnColumnsSidewaysAndPagesUpAndDown() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		// dx = -1 drags right to left, which shows the next column; dx = 1 brings the previous one
		// back.
		swipe(reader, -1, 0);
		assertEquals(at(1, 0), shown(reader));
		swipe(reader, 1, 0);
		assertEquals(at(0, 0), shown(reader));
		// dy = -1 drags upward, to the next page of the same column.
		swipe(reader, 0, -1);
		assertEquals(at(0, 1), shown(reader));
		assertTrue(Launcher.annotations(reader).isEmpty());
	}

	@Test
	public void nextAndPreviousStepThroughPagesAndOverColumnEnds() throws Exception {
		JSONObject doc = Content.document();
		// NEXTPAGE on both pages of column 0 and PREVPAGE on p3; the edited document is cached as
		// doc1.json so the launched reader loads these buttons.
		page(doc, 0, 0).put("annotations", button("NEXTPAGE"));
		page(doc, 0, 1).put("annotations", button("NEXTPAGE"));
		page(doc, 1, 0).put("annotations", button("PREVPAGE"));
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		tap(reader, button(reader));
		assertEquals(at(0, 1), shown(reader));
		// past the column's last page: the next column's first page
		tap(reader, button(reader));
		assertEquals(at(1, 0), shown(reader));
		// before the column's first page: the previous column's last page
		tap(reader, button(reader));
		assertEquals(at(0, 1), shown(reader));
	}

	@Test
	public void backWalksTheHistoryThenYesOnTheQuitDialogClosesTheApp() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		// The bundled start page's button goes to column 1, page 0, as the recreate test checks.
		tap(reader, button(reader));
		back(reader);
		assertEquals(at(0, 0), shown(reader));
		assertNull(dialog(reader));
		// The history is now empty, so this back opens the quit dialog instead of changing page.
		back(reader);
		dialog(reader).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's handling finish before isFinishing is read.
		Launcher.run(100);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void backWithNoHistoryAsksToQuitAndNoKeepsReading() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		back(reader);
		dialog(reader).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.run(100);
		assertFalse(reader.isFinishing());
		assertEquals(at(0, 0), shown(reader));
	}

	@Test
	public void theHistoryOutlivesARecreatedReader() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		tap(reader, button(reader));
		reader.recreate();
		// Runs the queued lifecycle steps of the recreate so the new activity exists before
		// current looks it up.
		shadowOf(Looper.getMainLooper()).idle();
		final TabletizeActivity again = Launcher.current(reader);
		// The new reader's scroller has no page until it is laid out, so shown returns null until
		// then.
		until(() -> shown(again) != null);
		assertEquals(at(1, 0), shown(again));
		back(again);
		assertEquals(at(0, 0), shown(again));
	}

	@Test
	public void aTimedJumpTurnsThePageWhenItsTimeIsUp() throws Exception {
		JSONObject doc = Content.document();
		// jumpTime is given as text; after 4 of its 5 seconds the page must still be p1, and the
		// fifth second turns it to p3.
		page(doc, 0, 0).put("jumpTo", "p3").put("jumpTime", "5");
		Content.cache("doc1.json", doc.toString());
		final TabletizeActivity reader = Launcher.launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Launcher.run(300);
		assertEquals(at(0, 0), shown(reader));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		until(() -> at(1, 0).equals(shown(reader)));
		assertEquals(at(1, 0), shown(reader));
	}

	@Test
	public void aTimedJumpIsForgottenOnceThePageIsLeft() throws Exception {
		JSONObject doc = Content.document();
		// The same page also gets a button to p2, so the page can be left before the 5 seconds run
		// out.
		page(doc, 0, 0).put("jumpTo", "p3").put("jumpTime", "5").put("annotations", button("p2"));
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		tap(reader, button(reader));
		assertEquals(at(0, 1), shown(reader));
		// a touch on p2, which has no jump of its own, restarts no countdown
		View window = reader.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		touch(reader, MotionEvent.ACTION_DOWN, window.getWidth() / 2f, window.getHeight() / 2f, down);
		touch(reader, MotionEvent.ACTION_UP, window.getWidth() / 2f, window.getHeight() / 2f, down);
		// Six seconds is past the jump time of p1, so a countdown still running would have moved
		// the reader.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Launcher.run(300);
		assertEquals(at(0, 1), shown(reader));
	}

	@Test
	public void aTimedJumpToAMissingPageLeavesTheReaderOnItsPage() throws Exception {
		JSONObject doc = Content.document();
		// No page has the id "nowhere", so the jump has nothing to go to.
		page(doc, 0, 0).put("jumpTo", "nowhere").put("jumpTime", "5");
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Launcher.run(300);
		assertEquals(at(0, 0), shown(reader));
		assertFalse(reader.isFinishing());
	}

	@Test
	public void aFadeFadesTheLeftPageOutOverTheNewOne() throws Exception {
		// transitionTime 0.5 seconds is expected back as an animation duration of 500 ms.
		Content.startPageAnnotations(button("p3", "transition", "fade", "transitionTime", "0.5"));
		TabletizeActivity reader = Launcher.launch();
		tap(reader, button(reader));
		assertEquals(at(1, 0), shown(reader));
		// the left page's picture, laid over the new one, fades out in the given time
		final ImageView screenshot = (ImageView) reader.findViewById(R.id.bground);
		until(() -> !shadowOf(screenshot).getAnimations().isEmpty());
		Animation fade = shadowOf(screenshot).getAnimations().get(0);
		assertTrue(fade instanceof AlphaAnimation);
		assertEquals(500, fade.getDuration());
		// 600 ms of frames is past the 500 ms fade, after which the picture is expected cleared.
		Launcher.frames(reader, 600);
		assertNull(picture(screenshot));
	}

	@Test
	public void aCurlTurnsTheLeftPageOverTheNewOne() throws Exception {
		Content.startPageAnnotations(button("p3", "transition", "curlForward", "transitionTime", "0.5"));
		TabletizeActivity reader = Launcher.launch();
		final List<View> added = new ArrayList<View>();
		ViewGroup container = (ViewGroup) reader.findViewById(R.id.container);
		// Records each view added to the container from here on, so the curl view can be caught
		// while the transition runs.
		container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				added.add(child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		tap(reader, button(reader));
		until(() -> !added.isEmpty());
		// Exactly one view is added during the turn, and it must be the curl view.
		assertEquals(1, added.size());
		assertTrue(added.get(0) instanceof TabletizeCurlView);
		Launcher.frames(reader, 1000);
		// After 1000 ms of frames the curl view has been taken off again, and the scroller shows
		// the new page without the old picture.
		assertNull(added.get(0).getParent());
		assertTrue(reader.getPageScroller().isShown());
		assertNull(picture((ImageView) reader.findViewById(R.id.bground)));
		assertEquals(at(1, 0), shown(reader));
	}
}
