/*
 * Checks LocalNotificationSetter.setLocalforFavorites, called the way the table view calls it
 * after a favourite changes, with rows built like the table's CompleteObjects. Scheduled alarms
 * are read back from the AlarmManager shadow. Firing one means handing its saved intent to
 * LocalNotificationReceiver by hand, which posts the notification under the intent's
 * KEY_MESSAGEID. Each test launches a fresh reader after AppState.reset().
 */
package com.jalvonex.tabletize.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.TabletizeSplashActivity;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseServerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local notifications for favourites: an alarm per favourite to come and its notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private TabletizeActivity reader;

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		reader = Launcher.launch();
	}

	/** A row of a database list as the table view holds it; favourite as a tap on its star sets it. */
	private CompleteObject row(String id, String title, Long dateTime, String favorite) {
		// dateTime is in seconds since the epoch (callers pass currentTimeMillis / 1000 plus an
		// offset) and is left out when null; favorite is left unset when null.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("_id", id);
		data.put("dbName", "events");
		data.put("dbType", "local");
		data.put("title", title);
		if (dateTime != null) {
			data.put("dateTime", dateTime);
		}
		CompleteObject row = new CompleteObject();
		row.setServerData(new CouchBaseServerData(data));
		if (favorite != null) {
			row.setValueForKey("favorite", favorite);
		}
		return row;
	}

	/** What the table view does after a favourite changes. */
	private void favouritesChanged(CompleteObject... rows) {
		Bitmap icon = BitmapFactory.decodeResource(reader.getResources(), R.drawable.ic_launcher);
		// App id "tabletize" and the launcher icon go with the rows.
		LocalNotificationSetter.setLocalforFavorites(reader, "tabletize", icon, Arrays.asList(rows));
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) reader.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void aFavouriteToComeGetsAnAlarmThatPostsItsNotification() throws Exception {
		// One hour ahead, in seconds.
		long at = System.currentTimeMillis() / 1000 + 3600;
		favouritesChanged(row("e1", "Concert in the park", at, "1"));
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		// A wall-clock alarm that wakes the device.
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);

		// The alarm goes off: Android sends its broadcast to LocalNotificationReceiver.
		Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
		new LocalNotificationReceiver().onReceive(reader.getApplicationContext(), fired);
		NotificationManager nm = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the fired intent's KEY_MESSAGEID extra (0 if absent).
		Notification note = shadowOf(nm).getNotification(fired.getIntExtra(LocalNotificationBuilder.KEY_MESSAGEID, 0));
		assertEquals("Concert in the park", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(TabletizeSplashActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent carries the app's document entry as a serializable extra.
		assertEquals("tabletize", ((TabletizeDocumentEntry) tap.getSerializableExtra(
				LocalNotificationBuilder.KEY_APPDOCUMENTENTRY)).getAppId());
	}

	@Test
	public void onlyFavouritesToComeAreScheduled() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		CompleteObject first = row("e1", "First", now + 600, "1");
		CompleteObject second = row("e2", "Second", now + 1200, "1");
		// Of the six rows only e1 and e2 qualify: e3 is 600 s in the past, e4's favorite is "0",
		// e5 has no favorite and e6 has no dateTime.
		favouritesChanged(first, row("e3", "Past", now - 600, "1"), row("e4", "Not a favourite", now + 600, "0"),
				row("e5", "No star", now + 600, null), row("e6", "No time", null, "1"), second);
		List<ScheduledAlarm> alarms = alarms();
		List<String> titles = new ArrayList<String>();
		for (ScheduledAlarm alarm : alarms) {
			titles.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra(LocalNotificationBuilder.KEY_MESSAGE));
		}
		assertEquals(2, alarms.size());
		// containsAll, because the order of the alarms is not asserted; each alarm's intent
		// carries the row's title under KEY_MESSAGE.
		assertTrue(titles.containsAll(Arrays.asList("First", "Second")));
	}
}
