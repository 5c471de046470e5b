/*
 * Drives push registration end to end with Robolectric. pushContent caches an index entry that
 * points the reader at a local PushServer, Launcher.launch() starts the reader, and outcome()
 * waits for the one GCM log line written when registration ends. The server's recorded request
 * paths and SharedGCMPreferenceUtils then show what was registered. An incoming message is
 * simulated by broadcasting the c2dm RECEIVE intent and running, by hand, the GCMIntentService the
 * broadcast starts. The test then polls the NotificationManager shadow for a notification carrying
 * the message text.
 */
package com.jalvonex.tabletize.gcmnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.jalvonex.pushserver.PushServer;
import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.TabletizeSplashActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push notifications: registration with the push server at the reader's start, message -> notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private PushServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		// A debuggable build, so that the reader's outcome reaches the log (TabletizeLog).
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// Built with category "news"; the tests expect a subscription to news to succeed and one
		// to sports to be refused.
		server = new PushServer("news");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The index entry asks for push from the given server, subscribing to category. */
	private void pushContent(String serverUrl, String category) {
		// Caches the index JSON the reader loads at launch: gcm enabled, apns "android" and one
		// subscription category.
		Content.cache("index", "[{\"appId\":\"tabletize\",\"version\":1,\"documentUrl\":\"app.json\","
				+ "\"pushNotificationParams\":{\"adhoc\":{\"push-server\":\"" + serverUrl + "\","
				+ "\"gcm\":{\"enabled\":1,\"apns\":\"android\",\"subscription\":\"" + category + "\"}}}}]");
	}

	/** What the reader logged when registration ended (TabletizeActivity.gcmInitCompleted). */
	private String outcome() throws Exception {
		// Pumps the main looper in 50 ms steps for up to 20 seconds until the GCM tag has a log,
		// then requires exactly one entry.
		long end = System.currentTimeMillis() + 20000;
		while (ShadowLog.getLogsForTag("GCM").isEmpty() && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GCM");
		assertEquals(1, logs.size());
		return logs.get(0).msg;
	}

	/** The notifications shown with this text. */
	private List<Notification> shown(String text) {
		List<Notification> found = new ArrayList<Notification>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a missing text into "null" instead of throwing.
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				found.add(n);
			}
		}
		return found;
	}

	@Test
	public void theReaderRegistersForItsCategoryAndAMessageBecomesANotification() throws Exception {
		pushContent(server.getUrl(), "news");
		Launcher.launch();
		assertEquals("REGISTERED TO GCM!", outcome());
		// One request creates the subscriber, which gets id 1, and one subscribes it to news.
		assertEquals(Arrays.asList("/subscribers", "/subscriber/1/subscriptions/news"), server.getRequests());
		// The token the server holds for subscriber 1 is the GCM registration id stored on the
		// device.
		assertEquals(SharedGCMPreferenceUtils.getRegistrationGCMId(app), server.getToken("1"));
		assertEquals("1", SharedGCMPreferenceUtils.getRegistrationServerId(app));
		assertTrue(SharedGCMPreferenceUtils.isCategoryRegistered(app, "news"));

		// Google's service delivers a message; Android starts the service the receiver names.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Tonight: new issue"));
		Launcher.run(50);
		// Because started services were cleared first, this is the service the broadcast started.
		// Robolectric only records it, so the test creates and starts it itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		while (shown("Tonight: new issue").isEmpty() && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}
		// An extra 200 ms after the first match gives a duplicate notification time to appear
		// before exactly one is required.
		Launcher.run(200);
		List<Notification> notes = shown("Tonight: new issue");
		assertEquals(1, notes.size());
		// Tapping opens the splash activity with the message as an extra.
		Intent tap = shadowOf(notes.get(0).contentIntent).getSavedIntent();
		assertEquals(TabletizeSplashActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Tonight: new issue", tap.getStringExtra("message"));
	}

	/** Google's service delivers a message; Android runs the service the receiver names, which relays it. */
	private Notification relay(String message) throws Exception {
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", message));
		Launcher.run(50);
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		while (shown(message).isEmpty() && System.currentTimeMillis() < end) {
			Launcher.run(50);
		}
		assertEquals(1, shown(message).size());
		return shown(message).get(0);
	}

	@Test
	public void eachOfTwoNotificationsOpensTheReaderWithItsOwnMessage() throws Exception {
		// No launch or registration is needed here; relay broadcasts the message and runs the
		// service directly.
		Notification tonight = relay("Tonight: new issue");
		Notification tomorrow = relay("Tomorrow: the sports pages");
		// Each pending intent keeps its own message, so the second notification did not overwrite
		// the first one's extra.
		assertEquals("Tonight: new issue", shadowOf(tonight.contentIntent).getSavedIntent().getStringExtra("message"));
		assertEquals("Tomorrow: the sports pages", shadowOf(tomorrow.contentIntent).getSavedIntent().getStringExtra("message"));
	}

	@Test
	public void aCategoryTheServerRefusesIsTriedFourTimesThenTheServerIdIsDropped() throws Exception {
		pushContent(server.getUrl(), "sports");
		Launcher.launch();
		assertEquals("ERROR TO REGISTER GCM!", outcome());
		// After the subscriber is created, the sports subscription is requested four times before
		// the reader gives up.
		assertEquals(Arrays.asList("/subscribers", "/subscriber/1/subscriptions/sports", "/subscriber/1/subscriptions/sports",
				"/subscriber/1/subscriptions/sports", "/subscriber/1/subscriptions/sports"), server.getRequests());
		assertNull(SharedGCMPreferenceUtils.getRegistrationServerId(app));
		assertFalse(SharedGCMPreferenceUtils.isCategoryRegistered(app, "sports"));
	}

	@Test
	public void withThePushServerDownTheReaderRunsOnUnregistered() throws Exception {
		String url = server.getUrl();
		// Stopped before launch, so every request to the push server fails while its URL stays in
		// the index.
		server.stop();
		pushContent(url, "news");
		Launcher.launch();
		assertEquals("ERROR TO REGISTER GCM!", outcome());
		// The GCM registration id is still stored; only the push server's id and the category
		// registration are missing.
		assertNotNull(SharedGCMPreferenceUtils.getRegistrationGCMId(app));
		assertNull(SharedGCMPreferenceUtils.getRegistrationServerId(app));
		assertFalse(SharedGCMPreferenceUtils.isCategoryRegistered(app, "news"));
	}
}
