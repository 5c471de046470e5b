/*
 * Runs the reader's audio annotations end to end under Robolectric. Each test registers the
 * sources the shadow MediaPlayer should know, through media or bundled, then places annotations on
 * the start page or in the cached document and launches the app. It then polls until the number of
 * started players on a data source matches. freshApp's create listener records every MediaPlayer
 * made into the static players list, which playing() filters by state and source, so the list is
 * cleared before each test. A fresh StaticServer serves downloads and playlists per test, and
 * background audio is checked through the activity's MusicService rather than by counting players.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.Launcher.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Content;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.StaticServer;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.musicservicebackgroud.MusicService;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioPlayAnnotationView from the app's start: its own player on a bundled file or a URL, the
 * controller and the image toggle, page background audio and MusicService with an m3u playlist.
 * Robolectric's MediaPlayer is the device; the host knows each source the test gives as a
 * ten-second track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioAnnotationTest {

	/** Every player the app made, in order. */
	static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Local server whose url(path) tests hand to annotations as sources. It is created in freshApp
	 * and closed in stopServer, so each test starts with no paths served.
	 */
	private StaticServer server;

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		// players is static, so without clearing, playing() would also count players left over
		// from the previous test.
		players.clear();
		// A call the player's state does not allow fails the test, as a device would throw.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			// Any code path that creates a MediaPlayer lands here, so tests can count players
			// without a handle on the code that made them.
			players.add(player);
		});
		server = new StaticServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** The host's media: a ten-second track at this source. */
	static void media(DataSource source) {
		// MediaInfo(10000, 0) is a 10000 ms duration with no preparation delay, so players prepare
		// at once and a controller shows the total as 00:10.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** A bundled file where the app looks for resources, known to the host as a track. */
	static File bundled(String name, byte[] body) throws Exception {
		// The file goes where the app resolves resource names, so an annotation whose source is
		// just "song.mp3" reaches it. mkdirs covers a resource folder that does not exist yet.
		File file = new File(ResourceUtils.getResourcePath(name));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		// It is registered under the file Uri's data source, the same form playing() builds, so
		// the equals check there matches. The body bytes never matter to the shadow player.
		media(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)));
		return file;
	}

	/**
	 * Every annotation gets x 10, width 300, height 60 and zero magnets; only y varies. For
	 * example, y 10 and y 80 keep two annotations apart, since 10 + 60 = 70.
	 */
	static JSONObject annotation(String type, int y, JSONObject params) throws Exception {
		return new JSONObject().put("type", type).put("x", 10).put("y", y).put("width", 300).put("height", 60)
				.put("magnets", new JSONObject("{n: '0', s: '0', w: '0', e: '0'}")).put("params", params);
	}

	/**
	 * Filters Launcher.annotations(reader) by class and keeps their order, which is what get(0)
	 * and get(1) rely on below.
	 */
	static <T> List<T> shown(TabletizeActivity reader, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (AnnotationView view : Launcher.annotations(reader)) {
			if (type.isInstance(view)) {
				found.add(type.cast(view));
			}
		}
		return found;
	}

	/** The app's players playing the given file. */
	static long playing(File file) {
		DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
		// Only players in STARTED count, so a paused or stopped player drops the count. That is
		// how the tests see a track stop.
		return players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED
				&& source.equals(shadowOf(p).getDataSource())).count();
	}

	@Test
	public void playsABundledFileAndAUrlItDownloadsIntoTheResources() throws Exception {
		File song = bundled("song.mp3", new byte[] { 1, 2, 3 });
		// Served bytes that are later compared byte for byte with the downloaded copy.
		byte[] tune = { 'I', 'D', '3', (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, (byte) 0xc4 };
		server.put("/tune.mp3", tune);
		// The download is expected under the URL's last path segment in the resources. It is
		// registered beforehand so the player opened on it can prepare.
		File downloaded = new File(ResourceUtils.getResourcePath("tune.mp3"));
		media(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(downloaded)));
		Content.startPageAnnotations(new JSONArray()
				.put(annotation("AudioPlayAnnotationView", 10, new JSONObject().put("source", "song.mp3")))
				.put(annotation("AudioPlayAnnotationView", 80, new JSONObject().put("source", server.url("/tune.mp3")))));
		Launcher.launch();

		// Both players start on their own, so the test polls until both counts hold at once.
		until(() -> playing(song) == 1 && playing(downloaded) == 1);
		assertArrayEquals(tune, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void theControllerAndTheImageTogglePlayAndStopTheirTrack() throws Exception {
		File song = bundled("song.mp3", new byte[] { 1 });
		TabletizeActivity reader = launch(new JSONArray()
				.put(annotation("AudioPlayAnnotationView", 10, new JSONObject().put("source", "song.mp3")
						.put("defaultPlayerControl", "1")))
				.put(annotation("AudioPlayAnnotationView", 80, new JSONObject().put("source", "song.mp3")
						.put("playFromPress", "1"))));
		// The first annotation has the default controller; the second starts only from a press and
		// shows the image toggle.
		AudioPlayAnnotationView controlled = shown(reader, AudioPlayAnnotationView.class).get(0);
		View play = controlled.findViewById(R.id.playpause);
		// The first click starts the track and the second pauses it, bringing the count to 0. The
		// third starts it again, and the total then reads 00:10 from the 10000 ms duration.
		play.performClick();
		until(() -> playing(song) == 1);
		play.performClick();
		until(() -> playing(song) == 0);
		play.performClick();
		until(() -> "00:10".equals(((TextView) controlled.findViewById(R.id.total)).getText().toString()));

		ToggleButton toggle = Launcher.find(shown(reader, AudioPlayAnnotationView.class).get(1), ToggleButton.class).get(0);
		toggle.performClick();
		// The toggle drives its own player on the same file, so the count reaches 2 while the
		// controller's still plays. The next click stops only the toggle's player, back to 1.
		until(() -> playing(song) == 2);
		toggle.performClick();
		until(() -> playing(song) == 1);
	}

	@Test
	public void playAndPauseFromOtherAnnotationsDriveItsPlayer() throws Exception {
		File song = bundled("song.mp3", new byte[] { 1 });
		launch(new JSONArray().put(annotation("AudioPlayAnnotationView", 10, new JSONObject().put("source", "song.mp3")
				.put("playFromPress", "1").put("notificationType", "play,pause"))));
		// With playFromPress, nothing plays until a press or a notification asks.
		assertEquals(0, playing(song));
		// notificationType "play,pause" subscribes to both names; the payload is empty.
		TabletizeActivity.sendAnnotationBroadcast("play", new HashMap<String, String>());
		until(() -> playing(song) == 1);
		TabletizeActivity.sendAnnotationBroadcast("pause", new HashMap<String, String>());
		until(() -> playing(song) == 0);
	}

	@Test
	public void theAppsFirstSoundPlaysWhenAButtonIsPressed() throws Exception {
		File click = bundled("click.mp3", new byte[] { 1 });
		// Inserts the firstSound key right after the first brace of the bundled app.json. For
		// example, {"a": 1} becomes {"firstSound": "click.mp3","a": 1}.
		Content.cache("app.json_app", FileUtils.assetFileToString("json/app.json").replaceFirst("\\{",
				"{\"firstSound\": \"click.mp3\","));
		TabletizeActivity reader = Launcher.launch();
		View button = shown(reader, ButtonAnnotation.class).get(0);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// A single ACTION_DOWN 5 px inside the button's top-left corner, in window coordinates,
		// which is enough for the sound to start.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0);
		reader.dispatchTouchEvent(down);
		until(() -> playing(click) == 1);
	}

	/** The start page with these annotations (on the document already cached, if any). */
	static TabletizeActivity launch(JSONArray annotations) throws Exception {
		File cached = new File(ResourceUtils.getCachePath("doc1.json"));
		// An earlier step of the same test may have cached doc1.json with annotations on other
		// pages, as the playlist test does. Reusing it keeps those edits, and only the start
		// page's annotations are replaced.
		JSONObject doc = cached.exists() ? new JSONObject(FileUtils.fileToString(cached)) : Content.document();
		doc.getJSONArray("columns").getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("annotations", annotations);
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		Launcher.run(300);
		return reader;
	}

	@Test
	public void pageBackgroundAudioGoesOnAcrossPagesWithTheSameTrack() throws Exception {
		File theme = bundled("theme.mp3", new byte[] { 1 });
		JSONObject doc = Content.document();
		// The first page of column 0 and the first page of column 1, p3, name the same track.
		doc.getJSONArray("columns").getJSONObject(0).getJSONArray("pages").getJSONObject(0).put("backgroundAudio", "theme.mp3");
		doc.getJSONArray("columns").getJSONObject(1).getJSONArray("pages").getJSONObject(0).put("backgroundAudio", "theme.mp3");
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = Launcher.launch();
		until(() -> playing(theme) == 1);

		reader.goToPageWithId("{\"pageId\": \"p3\"}");
		Launcher.run(1500);
		assertEquals(1, (int) reader.getPageScroller().getCurrentPageIndex().first);
		assertEquals(1, playing(theme));
		assertEquals(1, players.stream().filter(p -> shadowOf(p).getDataSource() != null
				&& shadowOf(p).getDataSource().equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(theme)))).count());
	}

	@Test
	public void aBackgroundAnnotationPlaysTheFirstStreamOfItsPlaylistThroughMusicService() throws Exception {
		Content.cache("app.json_app", FileUtils.assetFileToString("json/app.json").replaceFirst("\\{",
				"{\"playAudioIfAppInBackground\": \"1\","));
		// The playlist's entry is relative; the test expects it resolved against the playlist URL,
		// giving /live/stream.mp3.
		server.put("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nlive/stream.mp3\n");
		String stream = server.url("/live/stream.mp3");
		media(DataSource.toDataSource(stream));
		JSONObject doc = Content.document();
		// p3 gets a muted background annotation on the same stream. launch below keeps it because
		// it reads the cached document back.
		doc.getJSONArray("columns").getJSONObject(1).getJSONArray("pages").getJSONObject(0).put("annotations", new JSONArray()
				.put(annotation("AudioPlayAnnotationView", 10, new JSONObject().put("source", stream).put("isBackground", "1").put("isMute", "1"))));
		Content.cache("doc1.json", doc.toString());
		TabletizeActivity reader = launch(new JSONArray().put(annotation("AudioPlayAnnotationView", 10,
				new JSONObject().put("source", server.url("/radio.m3u")).put("isBackground", "1"))));
		MusicService music = reader.getMusicService();
		until(() -> music.getMediaPlayer().isPlaying());
		assertTrue(music.isPlayingDataSource(stream));
		// No other player plays: the background track goes only through MusicService's player.
		assertFalse(players.stream().anyMatch(p -> p != music.getMediaPlayer() && p.isPlaying()));

		// A muted background annotation on the next page pauses the music.
		reader.goToPageWithId("{\"pageId\": \"p3\"}");
		until(() -> music.getState() == MusicService.State.Paused);
	}
}
