package com.jalvonex.tabletize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonex.tabletize.annotations.AnnotationView;

import com.jalvonex.tabletize.musicservicebackgroud.MusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start, as Android does it: the manifest's launcher activity, the looper run
 * until the splash hands over, then the activity it started.
 */
public final class Launcher {

	private Launcher() {
	}

	/** Runs the main looper, letting the app's background threads work for the given time. */
	public static void run(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the looper until the condition holds (for up to 20 s), and asserts that it does. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			run(50);
		}
		assertTrue("condition reached in time", condition.call());
	}

	/** The local broadcasts of the given action, from now on. */
	public static List<Intent> broadcasts(String action) {
		final List<Intent> received = new ArrayList<Intent>();
		TabletizeActivity.getBroadcastManager().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}

	/** The views of the given type on screen under root, in drawing order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root) && root.isShown()) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}

	/** The annotation views shown on the reader's current page. */
	public static List<AnnotationView> annotations(TabletizeActivity reader) {
		return find(reader.getWindow().getDecorView(), AnnotationView.class);
	}

	public static TabletizeActivity launch() throws Exception {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static TabletizeActivity launch(Intent start) throws Exception {
		return launch(start, TabletizeSplashActivity.class);
	}

	/** A start through the launcher activity of a build that subclasses the splash (its config hook). */
	public static TabletizeActivity launch(Intent start, Class<? extends TabletizeSplashActivity> launcher) throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Binding: Android hands the service's binder to the connection.
		MusicService music = Robolectric.buildService(MusicService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
		start.setClass(app, launcher);
		ActivityController<? extends TabletizeSplashActivity> splash = Robolectric.buildActivity(launcher, start).setup();
		Intent next = null;
		long end = System.currentTimeMillis() + 60000;
		while (next == null && System.currentTimeMillis() < end) {
			run(50);
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("the splash started no activity");
		}
		return reader(next);
	}

	/** The reader started with the given intent, once it shows a page. */
	public static TabletizeActivity reader(Intent next) throws Exception {
		AppState.started = true;
		TabletizeActivity reader = Robolectric.buildActivity(TabletizeActivity.class, next).setup().get();
		long end = System.currentTimeMillis() + 30000;
		while (!showsItsPage(reader) && System.currentTimeMillis() < end) {
			run(50);
		}
		return reader;
	}

	/** The reader's current page is ready and so shows its annotations. */
	private static boolean showsItsPage(TabletizeActivity reader) throws Exception {
		if (reader.getPageScroller().getCurrentPageIndex() == null) {
			return false;
		}
		java.lang.reflect.Field current = android.support.v4.view.TabletizeViewPager.class.getDeclaredField("mCurrentPageView");
		current.setAccessible(true);
		Object page = current.get(reader.getPageScroller());
		java.lang.reflect.Field ready = com.jalvonex.tabletize.views.TabletizePageView.class.getDeclaredField("mIsReady");
		ready.setAccessible(true);
		return page != null && ready.getBoolean(page);
	}

	/**
	 * Runs the main looper frame by frame for the given time, drawing the window at each frame as
	 * Android's renderer does (Robolectric draws nothing by itself, so scrolls that advance in
	 * computeScroll, such as a pager settling after a swipe, would stop half way).
	 */
	public static void frames(android.app.Activity activity, long millis) {
		View window = activity.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888));
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			window.draw(canvas);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity now standing where the given one stood, after Android recreated it. */
	public static <T extends android.app.Activity> T current(T activity) throws Exception {
		java.lang.reflect.Field controller = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
		controller.setAccessible(true);
		@SuppressWarnings("unchecked")
		T now = ((ActivityController<T>) controller.get(shadowOf(activity))).get();
		return now;
	}
}
