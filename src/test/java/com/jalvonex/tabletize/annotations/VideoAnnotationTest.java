/*
 * Exercises the video annotation views end to end: each test builds annotation JSON, launches the
 * reader through the audio test's helpers, then inspects the Robolectric VideoView shadow inside
 * each view it finds. The test itself calls the prepared and error listeners, clicks overlays and
 * sends annotation broadcasts to drive playback. Helpers write a small bundled file, set the
 * reported network state and read the message of the dialog tagged "dialog". YouTubeHost takes the
 * place of the YouTube server through JVM-wide SOCKS properties, so every test using it opens it
 * in try-with-resources to have those properties cleared again.
 */
package com.jalvonex.tabletize.annotations;

import static com.jalvonex.tabletize.Launcher.until;
import static com.jalvonex.tabletize.annotations.AudioAnnotationTest.annotation;
import static com.jalvonex.tabletize.annotations.AudioAnnotationTest.launch;
import static com.jalvonex.tabletize.annotations.AudioAnnotationTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.StaticServer;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Video annotations from the app's start: VideoAnnotationView on a bundled file or a URL,
 * VideoCloudAnnotationView up to its signing, YouTubeAnnotationView through a replacement host.
 * Robolectric's VideoView is the device: the test plays the host's part when a video is ready.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAnnotationTest {

	@Before
	public void freshApp() throws Exception {
		// Each test starts from reset app state, so nothing an earlier test left in AppState
		// carries over.
		AppState.reset();
	}

	/**
	 * Creates the file at the path ResourceUtils gives for a bundled resource of that name and
	 * returns it, so a test can compare that path with what the VideoView was given; tests call it
	 * before launching so the file already exists.
	 */
	static File bundled(String name) throws Exception {
		File file = new File(ResourceUtils.getResourcePath(name));
		// The resource directory may not exist yet in a fresh test run, and Files.write would then
		// fail; mkdirs simply returns false when it is already there.
		file.getParentFile().mkdirs();
		// A short fixed, non-empty content is enough: the tests only use the file's path and
		// whether it still exists.
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		return file;
	}

	/**
	 * Uses the first VideoView under the annotation; get(0) throws IndexOutOfBoundsException if it
	 * holds none.
	 */
	static ShadowVideoView video(View annotation) {
		return shadowOf(Launcher.find(annotation, VideoView.class).get(0));
	}

	/** The network as the host reports it: only Wi-Fi up, or nothing. */
	static void network(boolean wifi) {
		// Sets both the Wi-Fi and the mobile entry on the ConnectivityManager shadow; mobile is
		// always reported down, so network(true) means Wi-Fi only and network(false) means no
		// network at all.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Only the Wi-Fi entry can be up, and only when wifi is set: network(true) gives
			// TYPE_WIFI CONNECTED and TYPE_MOBILE DISCONNECTED.
			boolean up = wifi && type == ConnectivityManager.TYPE_WIFI;
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up));
		}
		// The active network has to match the entries: null when offline, so code that asks for
		// the active network sees no connection either.
		shadowOf(cm).setActiveNetworkInfo(wifi ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
	}

	/**
	 * Returns null when no fragment tagged "dialog" is present, otherwise that dialog's "message"
	 * argument; the tests read it after each step that may show an alert.
	 */
	static String message(TabletizeActivity reader) {
		DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("dialog");
		return dialog == null ? null : dialog.getArguments().getString("message");
	}

	@Test
	public void playsAFileWithDefaultControlsAndAUrlFromItsOverlayAndObeysActions() throws Exception {
		File clip = bundled("clip.mp4");
		try (StaticServer server = new StaticServer()) {
			String url = server.url("/movie.mp4");
			TabletizeActivity reader = launch(new JSONArray()
					.put(annotation("VideoAnnotationView", 10, new JSONObject().put("video", "clip.mp4")
							.put("autoplay", "1").put("defaultVideoControl", "1")))
					.put(annotation("VideoAnnotationView", 80, new JSONObject().put("video", url)
							.put("defaultVideoControl", "0").put("overlayImage", "play").put("notificationType", "pause"))));
			// Index 0 is the file annotation and index 1 the URL one, as the two path checks below
			// confirm.
			List<VideoAnnotationView> videos = shown(reader, VideoAnnotationView.class);
			ShadowVideoView file = video(videos.get(0)), remote = video(videos.get(1));
			assertEquals(clip.getPath(), file.getVideoPath());
			assertEquals(url, remote.getVideoURIString());

			// The host has both videos ready: the one with autoplay starts, the other waits.
			file.getOnPreparedListener().onPrepared(null);
			remote.getOnPreparedListener().onPrepared(null);
			assertEquals(ShadowVideoView.START, file.getCurrentVideoState());
			// The URL video has no autoplay, so being prepared must not start it.
			assertFalse(Launcher.find(videos.get(1), VideoView.class).get(0).isPlaying());
			List<ImageView> overlay = Launcher.find(videos.get(1), ImageView.class);
			// The URL view holds exactly one ImageView, the overlay from "overlayImage"; clicking
			// it is what starts that video.
			assertEquals(1, overlay.size());
			overlay.get(0).performClick();
			assertEquals(ShadowVideoView.START, remote.getCurrentVideoState());

			// "pause" matches the second annotation's notificationType, so the URL video is
			// expected to pause; Launcher.run(100) lets the broadcast be handled before the check.
			TabletizeActivity.sendAnnotationBroadcast("pause", new HashMap<String, String>());
			Launcher.run(100);
			assertEquals(ShadowVideoView.PAUSE, remote.getCurrentVideoState());
			// "stopVideo" with a null map is expected to stop the file video and hide its view.
			TabletizeActivity.sendAnnotationBroadcast("stopVideo", null);
			Launcher.run(100);
			assertEquals(ShadowVideoView.STOP, file.getCurrentVideoState());
			assertEquals(View.INVISIBLE, videos.get(0).getVisibility());
		}
	}

	@Test
	public void videosHeldOnlyByTheirTopMagnetAreLaidOutAndShown() throws Exception {
		File clip = bundled("clip.mp4");
		JSONObject top = new JSONObject().put("n", "1");
		// YouTubeHost(null) refuses the connection, so the YouTube view gets no stream; both
		// annotations share the same "magnets" object.
		try (YouTubeHost host = new YouTubeHost(null)) {
			TabletizeActivity reader = launch(new JSONArray()
					.put(annotation("VideoAnnotationView", 10, new JSONObject().put("video", "clip.mp4")).put("magnets", top))
					.put(annotation("YouTubeAnnotationView", 80, new JSONObject().put("youtubeVideo", "http://youtu.be/abc123")
							.put("autoplay", "0").put("defaultVideoControl", "0")).put("magnets", top)));
			// The file annotation held by the magnet still gets its bundled path.
			assertEquals(clip.getPath(), video(shown(reader, VideoAnnotationView.class).get(0)).getVideoPath());
			YouTubeAnnotationView youTube = shown(reader, YouTubeAnnotationView.class).get(0);
			// Waits until the YouTube view has dropped its progress bar, that is, until its load
			// attempt has ended.
			until(() -> Launcher.find(youTube, ProgressBar.class).isEmpty());
		}
	}

	/** The host's DownloadManager, whose answers are whole cursors (Robolectric's lacks isAfterLast). */
	@Implements(DownloadManager.class)
	public static class HostDownloads extends ShadowDownloadManager {
		/**
		 * Wraps the cursor of the stock shadow so that isAfterLast answers from count and
		 * position.
		 */
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			return new CursorWrapper(super.query(query)) {
				@Override
				public boolean isAfterLast() {
					// True when the cursor is empty or moved past its last row: with one row,
					// position 0 gives false and position 1 gives true; with no rows it is true at
					// any position.
					return getCount() == 0 || getPosition() >= getCount();
				}
			};
		}
	}

	@Test
	@Config(shadows = HostDownloads.class)
	public void aUrlWithCacheVideoOnWifiIsDownloadedThroughTheDownloadManager() throws Exception {
		// Wi-Fi is reported up so that the cacheVideo path is taken, as the single enqueued
		// request shows.
		network(true);
		TabletizeActivity reader = launch(new JSONArray().put(annotation("VideoAnnotationView", 10,
				new JSONObject().put("video", "http://127.0.0.1:9/films/movie.mp4").put("cacheVideo", "1"))));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) reader.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals("http://127.0.0.1:9/films/movie.mp4", request.getUri().toString());
		// The destination keeps only the URL's last segment plus "_tmp": ".../films/movie.mp4"
		// gives the resource path of "movie.mp4_tmp", not of "films/movie.mp4".
		assertEquals("file://" + ResourceUtils.getResourcePath("movie.mp4_tmp"), request.getDestination().toString());
	}

	@Test
	public void offlineAUrlShowsTheConnectionErrorAndAFileTheDeviceCannotPlayIsDropped() throws Exception {
		// Bundled so the test can check that the view deletes it after a playback error.
		File broken = bundled("broken.mp4");
		// Offline, the URL annotation shows error_connection2 and never sets its URI.
		network(false);
		TabletizeActivity reader = launch(new JSONArray()
				.put(annotation("VideoAnnotationView", 10, new JSONObject().put("video", "http://127.0.0.1:9/movie.mp4")))
				.put(annotation("VideoAnnotationView", 80, new JSONObject().put("video", "broken.mp4")
						.put("alertMessage", "Not this one"))));
		assertEquals(reader.getString(R.string.error_connection2), message(reader));
		List<VideoAnnotationView> videos = shown(reader, VideoAnnotationView.class);
		assertNull(video(videos.get(0)).getVideoURIString());

		// The error is raised by hand, what 1 and 0 would mean on a device; afterwards the
		// annotation's alertMessage is the dialog message and the file is gone.
		video(videos.get(1)).getOnErrorListener().onError(null, 1, 0);
		Launcher.run(100);
		assertEquals("Not this one", message(reader));
		assertFalse(broken.exists());
	}

	@Test
	public void videoCloudRunsUpToTheSigningWhichHasNoKeyPair() throws Exception {
		// Only "video" is given; the checks show the view sets neither a URI nor a path and
		// enqueues no download.
		TabletizeActivity reader = launch(new JSONArray().put(annotation("VideoCloudAnnotationView", 10,
				new JSONObject().put("video", "lesson.mp4"))));
		ShadowVideoView cloud = video(shown(reader, VideoCloudAnnotationView.class).get(0));
		assertNull(cloud.getVideoURIString());
		assertNull(cloud.getVideoPath());
		assertEquals(0, shadowOf((DownloadManager) reader.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void youTubeResolvesItsStreamThroughTheGetVideoInfoAnswer() throws Exception {
		String stream = "http://127.0.0.1:9/videoplayback";
		// fmt_list is encoded twice and the stream map once, so "/" in fmt_list becomes "%2F" and
		// then "%252F"; the map lists two streams, a "/hd" one signed A1 and a plain one signed
		// B2.
		String info = "status=ok&fmt_list=" + form(form("22/1280x720/9/0/115,18/640x360/9/0/115"))
				+ "&url_encoded_fmt_stream_map=" + form("url=" + stream + "/hd&sig=A1,url=" + stream + "&sig=B2");
		try (YouTubeHost host = new YouTubeHost(info)) {
			TabletizeActivity reader = launch(new JSONArray().put(annotation("YouTubeAnnotationView", 10, new JSONObject()
					.put("youtubeVideo", "http://www.youtube.com/watch?v=abc123").put("autoplay", "1").put("defaultVideoControl", "1"))));
			YouTubeAnnotationView youTube = shown(reader, YouTubeAnnotationView.class).get(0);
			// Waits until the view has set a URI before checking which stream it took.
			until(() -> video(youTube).getVideoURIString() != null);
			// The first line the host recorded is the HTTP request line; its query starts with "&"
			// before video_id.
			assertEquals("GET /get_video_info?&video_id=abc123 HTTP/1.1", host.asked.get(0));
			assertEquals(stream + "&signature=B2", video(youTube).getVideoURIString());
			assertEquals(ShadowVideoView.START, video(youTube).getCurrentVideoState());
			assertTrue(Launcher.find(youTube, ProgressBar.class).isEmpty());
		}
	}

	@Test
	public void youTubeWithoutAConnectionShowsItsPlayButtonAndNoStream() throws Exception {
		try (YouTubeHost host = new YouTubeHost(null)) {
			TabletizeActivity reader = launch(new JSONArray().put(annotation("YouTubeAnnotationView", 10, new JSONObject()
					.put("youtubeVideo", "http://youtu.be/abc123").put("autoplay", "0").put("defaultVideoControl", "0"))));
			YouTubeAnnotationView youTube = shown(reader, YouTubeAnnotationView.class).get(0);
			until(() -> Launcher.find(youTube, ProgressBar.class).isEmpty());
			// With the connection refused, no stream reaches the VideoView, yet the first
			// ImageView still has its play button drawable.
			assertNull(video(youTube).getVideoURIString());
			assertNotNull(Launcher.find(youTube, ImageView.class).get(0).getDrawable());
		}
	}

	/**
	 * Form-encodes in UTF-8, where "," becomes "%2C", "/" becomes "%2F" and "%" itself becomes
	 * "%25".
	 */
	static String form(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * The YouTube host can't be had: this replacement on loopback answers get_video_info with the
	 * given text (or refuses the connection for null). The name www.youtube.com points at this
	 * machine through src/test/resources/hosts (jdk.net.hosts.file in the pom); the code's URL
	 * names no port, so Java's own SOCKS setting hands its connection to port 80 over to this
	 * server, which needs no root.
	 */
	static class YouTubeHost implements AutoCloseable {
		/**
		 * Bound to port 0 on loopback, so the system picks a free port, with a backlog of 50.
		 */
		final ServerSocket server;
		/**
		 * Null makes every connection be refused at the SOCKS step.
		 */
		final String answer;
		/**
		 * Written by the server thread and read by the test thread, hence the copy-on-write list;
		 * holds one request line per answered connection.
		 */
		final List<String> asked = new CopyOnWriteArrayList<String>();

		YouTubeHost(String answer) throws IOException {
			this.answer = answer;
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			// These properties are JVM-wide, so socket connections made while the host is open go
			// through this server until close clears them; they are set after the socket exists
			// because the port comes from it.
			System.setProperty("socksProxyHost", "127.0.0.1");
			System.setProperty("socksProxyPort", String.valueOf(server.getLocalPort()));
			Thread thread = new Thread(this::serve);
			// Daemon, so a blocked accept cannot keep the JVM alive if close is never reached.
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Serves one connection at a time: SOCKS5 greeting, connect request, then, for port 80
		 * with an answer, one HTTP request answered with that text. An IOException ends only that
		 * connection; once close has closed the socket, accept throws and the loop condition ends
		 * the thread.
		 */
		@SuppressWarnings("deprecation")
		private void serve() {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					OutputStream out = socket.getOutputStream();
					// Reads the SOCKS version byte, then skips as many method bytes as the count
					// byte says.
					in.readByte();
					in.skipBytes(in.readUnsignedByte());
					// Replies version 5, method 0: no authentication.
					out.write(new byte[] { 5, 0 });
					byte[] head = new byte[4];
					// Request header: version, command, reserved byte and the address type in
					// head[3].
					in.readFully(head);
					// Skips the target address by its type: 1 is an IPv4 address of 4 bytes, 4 an
					// IPv6 address of 16, anything else a domain name whose length byte comes
					// first.
					in.skipBytes(head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte());
					// Only port 80 with a non-null answer is accepted; anything else gets reply
					// code 5, connection refused, which is how YouTubeHost(null) makes the view
					// see no connection.
					boolean open = in.readUnsignedShort() == 80 && answer != null;
					out.write(new byte[] { 5, (byte) (open ? 0 : 5), 0, 1, 0, 0, 0, 0, 0, 0 });
					if (open) {
						// Records the HTTP request line, then reads header lines up to the blank
						// line that ends them.
						asked.add(in.readLine());
						while (!in.readLine().isEmpty()) {
						}
						byte[] body = answer.getBytes(StandardCharsets.UTF_8);
						// Content-Length and Connection: close let the client read exactly the
						// body; try-with-resources then closes the socket.
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
								.getBytes(StandardCharsets.UTF_8));
						out.write(body);
					}
					out.flush();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void close() throws IOException {
			// Clears the proxy properties first so later connections in the JVM go direct again;
			// closing the socket makes the pending accept throw and the serving thread end.
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
			server.close();
		}
	}
}
