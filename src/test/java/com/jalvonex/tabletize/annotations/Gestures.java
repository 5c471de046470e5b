package com.jalvonex.tabletize.annotations;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.TabletizeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the annotation tests share: content for one annotation, a finger's tap, the views shown. */
final class Gestures {

	private Gestures() {
	}

	/** An annotation of the given type and box with the given params. */
	static JSONObject annotation(String type, int x, int y, int width, int height, JSONObject params) throws Exception {
		return new JSONObject().put("type", type).put("x", x).put("y", y).put("width", width).put("height", height)
				.put("params", params);
	}

	/** A picture among the downloaded resources, as the content's image names find them. */
	static void resource(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "tabletize/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A finger's tap on the middle of view, through the reader's window. */
	static void tap(TabletizeActivity reader, View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			reader.getWindow().getDecorView().dispatchTouchEvent(ev);
			ev.recycle();
		}
		Launcher.run(300);
	}

	/** The shown annotation view of the given type that stands on the given page (waits up to 5 s). */
	static <T extends AnnotationView> T shown(TabletizeActivity reader, String pageId, Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			Launcher.run(50);
			for (AnnotationView view : Launcher.annotations(reader)) {
				if (type.isInstance(view) && view.isAppeared() && view.getModelOriginal().getPage() != null
						&& pageId.equals(view.getModelOriginal().getPage().getPageId())) {
					return type.cast(view);
				}
			}
		}
		return null;
	}

	/** Runs the looper until the reader shows the given page (or 10 s pass), then returns what it shows. */
	static Pair<Integer, Integer> waitForPage(TabletizeActivity reader, int column, int page) throws Exception {
		Pair<Integer, Integer> wanted = new Pair<Integer, Integer>(column, page);
		for (int i = 0; i < 200 && !wanted.equals(reader.getPageScroller().getCurrentPageIndex()); i++) {
			Launcher.run(50);
		}
		Launcher.run(300);
		return reader.getPageScroller().getCurrentPageIndex();
	}
}
