package com.jalvonex.tabletize;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonex.tabletize.annotations.AnnotationView;

import com.jalvonex.tabletize.musicservicebackgroud.MusicService;

import java.util.ArrayList;
import java.util.List;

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
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Binding: Android hands the service's binder to the connection.
		MusicService music = Robolectric.buildService(MusicService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), music.onBind(null));
		start.setClass(app, TabletizeSplashActivity.class);
		ActivityController<TabletizeSplashActivity> splash = Robolectric.buildActivity(TabletizeSplashActivity.class, start).setup();
		Intent next = null;
		long end = System.currentTimeMillis() + 60000;
		while (next == null && System.currentTimeMillis() < end) {
			run(50);
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("the splash started no activity");
		}
		TabletizeActivity reader = Robolectric.buildActivity(TabletizeActivity.class, next).setup().get();
		end = System.currentTimeMillis() + 30000;
		while (reader.getPageScroller().getCurrentPageIndex() == null && System.currentTimeMillis() < end) {
			run(50);
		}
		return reader;
	}
}
