package com.jalvonex.tabletize;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.database.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: the app started in its host here, Robolectric, as Android starts it.
 * Prints what the reader shows and saves its window as tabletize-start.png in the build folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		Application app = ((TabletizeApplication) reader.getApplication()).getCurrentApplication();
		Pair<Integer, Integer> page = reader.getPageScroller().getCurrentPageIndex();
		System.out.println("application: " + app.getTitle() + " (" + app.getAppId() + ")");
		System.out.println("document: " + app.getDocumentObjects().get(0).getTitle());
		System.out.println("column " + page.first + ", page " + page.second + ": "
				+ app.getPage(0, page.first, page.second).getPageId());
		for (AnnotationView annotation : Launcher.annotations(reader)) {
			System.out.println("annotation view: " + annotation.getClass().getSimpleName());
		}
		View window = reader.getWindow().getDecorView();
		// Drawn now, as the platform's renderer draws a frame (animations started read this time).
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(window);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		drawingTime.setLong(info, SystemClock.uptimeMillis());
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File(System.getProperty("buildDir"), "tabletize-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window saved as " + png.getPath());
	}
}
