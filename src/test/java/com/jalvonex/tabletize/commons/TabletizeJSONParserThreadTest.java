package com.jalvonex.tabletize.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Column;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The import job: index, application and document JSON from assets into SQLite. */
@RunWith(RobolectricTestRunner.class)
public class TabletizeJSONParserThreadTest {

	/** Stands where the splash stands: the parser reports to the activity it was given. */
	public static class Listener extends Activity implements ITabletizeJSONParser {
		final CountDownLatch done = new CountDownLatch(1);
		TabletizeParserResult result;

		public void parsingStarted() {
		}

		public void parsingCompleted(TabletizeParserResult r) {
			result = r;
			done.countDown();
		}

		public void updateProgress(int downloaded, int total) {
		}

		public void progressIndeterminate(String msgDetail) {
		}
	}

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
	}

	private TabletizeParserResult parse() throws Exception {
		Listener listener = Robolectric.buildActivity(Listener.class).setup().get();
		new TabletizeJSONParserThread(listener, "en", false).start();
		assertTrue("parser finished", listener.done.await(60, TimeUnit.SECONDS));
		return listener.result;
	}

	@Test
	public void importsTheBundledContentIntoTheDatabase() throws Exception {
		TabletizeParserResult result = parse();
		assertEquals(TabletizeParserResult.ResultType.OK, result.getType());

		Application app = TabletizeDatabaseManager.getInstance().getCurrentApplication("tabletize");
		assertEquals("Tabletize", app.getTitle());
		assertEquals(1, app.getDocumentObjects().size());
		Column first = app.getColumn(0, 0);
		assertEquals(2, first.getPageObjects().size());
		assertEquals(1, app.getColumn(0, 1).getPageObjects().size());
		Page start = app.getPage(0, 0, 0);
		assertEquals("p1", start.getPageId());
		assertEquals(1, app.getAnnotations(0, 0, 0).size());
		assertEquals("ButtonAnnotation", app.getAnnotations(0, 0, 0).get(0).getType());
	}

	@Test
	public void aBrokenCachedIndexIsAJsonErrorAndIsDropped() throws Exception {
		File cached = new File(ResourceUtils.getCachePath("index"));
		cached.getParentFile().mkdirs();
		ResourceUtils.writeToFile("[{\"appId\": ", cached.getPath());

		TabletizeParserResult result = parse();
		assertEquals(TabletizeParserResult.ResultType.ERROR, result.getType());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_json), result.getMsg());
		assertFalse(cached.exists());
	}
}
