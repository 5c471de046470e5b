package com.jalvonex.tabletize;

import static org.junit.Assert.assertEquals;

import android.util.Pair;
import android.view.KeyEvent;

import com.jalvonex.tabletize.annotations.AnnotationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
	}

	@Test
	public void probe() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		System.out.println("NAV start " + reader.getPageScroller().getCurrentPageIndex());
		AnnotationView button = Launcher.annotations(reader).get(0);
		button.performClick();
		Launcher.run(500);
		System.out.println("NAV after click " + reader.getPageScroller().getCurrentPageIndex() + " " + Launcher.annotations(reader));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launcher.run(500);
		System.out.println("NAV after back " + reader.getPageScroller().getCurrentPageIndex() + " " + Launcher.annotations(reader));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launcher.run(500);
		System.out.println("NAV after back2 " + reader.getSupportFragmentManager().getFragments());
	}
}
