/*
 * A plain launch is checked: Launcher.launch runs the splash until it hands over, and the reader
 * then shows the start page of the bundled content with exactly one annotation, a
 * ButtonAnnotation. The app state is reset before the test so earlier launches leave nothing
 * behind.
 */
package com.jalvonex.tabletize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.ButtonAnnotation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch job: splash, import of the bundled content, hand-over, reader on the start page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
	}

	@Test
	public void theSplashImportsTheContentAndTheReaderShowsTheStartPage() throws Exception {
		TabletizeActivity reader = Launcher.launch();
		// first is the column and second the page within it, both 0 for the start page.
		Pair<Integer, Integer> page = reader.getPageScroller().getCurrentPageIndex();
		assertEquals(0, (int) page.first);
		assertEquals(0, (int) page.second);
		List<AnnotationView> shown = Launcher.annotations(reader);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0) instanceof ButtonAnnotation);
	}
}
