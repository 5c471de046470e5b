package com.jalvonex.tabletize.musicservicebackgroud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.jalvonex.tabletize.AppState;
import com.jalvonex.tabletize.Launcher;
import com.jalvonex.tabletize.TabletizeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Background music: the reader binds MusicService, which plays, pauses, switches and stops songs. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	private static final String SONG_A = "http://127.0.0.1/audio/a.mp3";
	private static final String SONG_B = "http://127.0.0.1/audio/b.mp3";

	private TabletizeActivity reader;
	private MusicService music;

	@Before
	public void freshApp() throws Exception {
		AppState.reset();
		// The media the host serves: ten-second songs that carry their titles.
		for (String song : new String[] { SONG_A, SONG_B }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(10000, 0));
			ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE,
					song.equals(SONG_A) ? "Song A" : "Song B");
		}
		reader = Launcher.launch();
		music = reader.getMusicService();
		// A call the player's state does not allow, which a device answers with an exception,
		// fails the test.
		shadowOf(music.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
	}

	private String notification() {
		NotificationManager nm = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(music.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void untilPlaying(boolean playing) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (music.getMediaPlayer().isPlaying() != playing && System.currentTimeMillis() < end) {
			Launcher.run(20);
		}
		assertEquals(playing, music.getMediaPlayer().isPlaying());
	}

	@Test
	public void theBoundServicePlaysPausesResumesAndStopsASongWithItsNotification() throws Exception {
		assertEquals("Playing audio...", shadowOf(music).getLastForegroundNotification().extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
		music.setSong(SONG_A, "a.mp3", null);
		untilPlaying(true);
		assertEquals(MusicService.State.Playing, music.getState());
		assertEquals("Song A (playing)", notification());

		music.pauseMusic();
		untilPlaying(false);
		assertEquals(MusicService.State.Paused, music.getState());
		assertEquals("Song A (paused)", notification());

		music.setSong(SONG_A, "a.mp3", null);
		untilPlaying(true);
		assertEquals("Song A (playing)", notification());

		reader.stopServiceAudio();
		assertEquals(MusicService.class.getName(), shadowOf(reader).getNextStoppedService().getComponent().getClassName());
		music.onDestroy();
		assertNull(music.getMediaPlayer());
		assertFalse(music.isAccessible());
	}

	@Test
	public void aNewSongReplacesTheOneStillPreparingOrPlaying() throws Exception {
		music.setSong(SONG_A, "a.mp3", null);
		music.setSong(SONG_B, "b.mp3", null);
		untilPlaying(true);
		assertTrue(music.isPlayingDataSource(SONG_B));
		assertEquals("Song B (playing)", notification());

		music.setSong(SONG_A, "a.mp3", null);
		Launcher.run(50);
		untilPlaying(true);
		assertEquals("Song A (playing)", notification());
	}

	@Test
	public void aSongWhosePreparationFailedPlaysWhenSetAgain() throws Exception {
		// The host stalls while preparing the song, then reports a network error. A device moves
		// the player to its error state and calls the error listener (Robolectric's own
		// invokeErrorListener would put the player back into error after an unhandled error).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG_A), new ShadowMediaPlayer.MediaInfo(10000, -1));
		music.setSong(SONG_A, "a.mp3", null);
		shadowOf(music.getMediaPlayer()).setState(ShadowMediaPlayer.State.ERROR);
		music.onError(music.getMediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

		// The network is back: the same song, set again, plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG_A), new ShadowMediaPlayer.MediaInfo(10000, 0));
		music.setSong(SONG_A, "a.mp3", null);
		untilPlaying(true);
		assertEquals("Song A (playing)", notification());
	}
}
