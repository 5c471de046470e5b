/*
 * Plays one audio URL at a time through a single MediaPlayer as a bound, started service, and
 * keeps an ongoing foreground notification in step with playback. A client binds, takes the
 * instance from ServiceBinder and calls setSong, which stores the source and starts asynchronous
 * preparation. onPrepared then calls startMusic, so a song plays as soon as it is ready. mState
 * mirrors the player: Retrieving with no usable source, Preparing during prepareAsync, then
 * Prepared, Playing, Paused or Stopped.
 */
package com.jalvonex.tabletize.musicservicebackgroud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.TabletizeSplashActivity;
import com.jalvonex.tabletize.localnotification.LocalNotificationBuilder;
import com.jalvonex.tabletize.utils.DeviceUtils;

import java.io.IOException;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
	
	private MediaPlayer mMediaPlayer = null ;
	private String mUrl;
	private String mSongTitle;
	private String mSongPicUrl;
	
	/**
	 * Buffered length in milliseconds, not a percent; it is computed in onBufferingUpdate and
	 * returned by getBufferPercentage.
	 */
	private int mBufferPosition;
	Notification mNotification = null;
	NotificationManager mNotificationManager;
	/**
	 * setUpAsForeground and updateNotification both use this id, so each update replaces the
	 * foreground notification instead of adding another one.
	 */
	final int NOTIFICATION_ID = 1234;
	
	public static final String PAYLOAD_TITLE = "audio_title";
	public static final String PAYLOAD_DATASOURCE = "audio_source";

	public static enum State {
	    /**
	     * The initial state, and also the state after an error, a failed prepare or onDestroy: no
	     * source is ready.
	     */
	    Retrieving,
	    Stopped,    // media player is stopped and not prepared to play
	    Preparing,  // media player is preparing...
	    Prepared,   // media player is prepared
	    Playing,    // playback active
	    Paused      // playback paused
	};

	public State getState() {
	    return mState;
	}

	private State mState;
	
	private final IBinder mBinder = new ServiceBinder();
	
	private TabletizeDocumentEntry entry;
	
	public class ServiceBinder extends Binder {
        public MusicService getService() 
        {
            return MusicService.this;
        }
    }

	public MusicService() {
		super();
		mState = State.Retrieving;
	}

	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// entry is still null at this point because onStartCommand runs after onCreate, so this
		// first notification's tap intent carries no document entry.
		setUpAsForeground("Playing audio...");
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder ;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent.getExtras();
		if(extras != null && extras.containsKey(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY)) {
			try {
				// A failed read is ignored and leaves entry as it was; playback is not started
				// here.
				entry = (TabletizeDocumentEntry) extras.getSerializable(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY);
			} catch (Exception e) {}
		}
		// If the process is killed, the system restarts the service and redelivers this intent, so
		// entry is read again.
		return START_REDELIVER_INTENT;
	}
	
	public void initMediaPlayer() {
		try {
			// setDataSource needs an idle player, either fresh or reset. If it throws, the
			// exception is swallowed and prepareAsync below fails with IllegalStateException,
			// which resets the player and returns to Retrieving.
			mMediaPlayer.setDataSource(mUrl);
			
			// When DeviceUtils.isGinger() is true, the title passed to setSong is replaced by the
			// title stored in the stream's metadata, which can be null; the retriever is released
			// either way.
			if(DeviceUtils.isGinger()) {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				try {
					mmr.setDataSource(mUrl);
					mSongTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				} finally {
					mmr.release();
				}
			}
		}catch(IllegalArgumentException e){
		}catch (IllegalStateException e) {
		}catch (IOException e) {}
		
		try {
			mMediaPlayer.prepareAsync();
		} catch(IllegalStateException e) {
			mMediaPlayer.reset();
			mState = State.Retrieving;
			return;
		}
		
		// The state becomes Preparing once prepareAsync has been accepted. It then leaves
		// Preparing through onPrepared or onError.
		mState = State.Preparing;
	}
	
	public void restartMusic() {}
	
	protected void setBufferPosition(int bufferPosition) {
		mBufferPosition = bufferPosition;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		mState = State.Prepared;
		startMusic();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// reset returns the player to idle so a later setSong can load a source again. Returning
		// false reports the error as unhandled.
		mp.reset();
		mState = State.Retrieving;
		return false;
	}

	@Override
	public void onDestroy() {
		
		if(mMediaPlayer != null) 
			mMediaPlayer.release();
		
		mMediaPlayer = null;
		mState = State.Retrieving;
	}
	
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}
	
	public void pauseMusic() {		
		// Only a playing player is paused; in every other state nothing happens and the
		// notification is left as it is.
		if(!mState.equals(State.Playing)) return;
		
		mMediaPlayer.pause();
		mState = State.Paused;
		
		// If the player still reports playing after pause, it is stopped and reset to idle and the
		// state becomes Stopped; a later setSong with the same URL then prepares it again.
		if(mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mState = State.Stopped;
		}
		
		updateNotification(mState);
	}
	
	public boolean isAccessible() {
		// Callers can use this to guard getDuration, getCurrentPosition and seekMusicTo, which
		// forward straight to the player.
		return (!mState.equals(State.Preparing) &&
				!mState.equals(State.Retrieving));
	}
	
	public void startMusic() {
		
		if(mState.equals(State.Preparing) ||
			mState.equals(State.Retrieving)) return;
		
		mMediaPlayer.start();
		// The state becomes Playing once start() has been called.
		mState = State.Playing;
		updateNotification(mState);
	}
	
	public boolean isPlaying() {
		return (mState.equals(State.Playing));
	}
	public boolean isPlayingDataSource(String datasource) {
		return mUrl.toString().equals(datasource);
	}
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}
	public int getBufferPercentage() {
		return mBufferPosition;
	}
	public void seekMusicTo(int position) {
		mMediaPlayer.seekTo(position);
	}
	
	public String getSongTitle() {
		return mSongTitle;
	}
	public String getSongPicUrl() {
		return mSongPicUrl;
	}
	
	public void setSong(String url, String songTitle, String songPicUrl) {
		// A different URL pauses the player, stops it when it is Prepared, Playing or Paused,
		// resets it, then stores and prepares the new song. With no URL yet, the song is just
		// stored and prepared. With the same URL: nothing happens if it is playing, Prepared or
		// Paused resumes, and any other state prepares again. Example: setSong(A) plays A;
		// pauseMusic; setSong(A) resumes; setSong(B) stops A and prepares B.
		if(mUrl != null && !mUrl.toString().equals(url)) {
			mUrl = url;
			mSongTitle = songTitle;
			mSongPicUrl = songPicUrl;
			if(mMediaPlayer.isPlaying()) mMediaPlayer.pause();
			if(mState == State.Prepared || mState == State.Playing || mState == State.Paused) mMediaPlayer.stop();
			mMediaPlayer.reset();
			initMediaPlayer();
		} else if (mUrl == null) {
			mUrl = url;
			mSongTitle = songTitle;
			mSongPicUrl = songPicUrl;
			initMediaPlayer();
		} else if (!mMediaPlayer.isPlaying()) {
			if(mState == State.Prepared || mState == State.Paused) 
				startMusic();
			else 
				initMediaPlayer();
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Example: a duration of 200000 ms and percent 40 give 80000 ms buffered.
		setBufferPosition((getDuration() * percent / 100));
	}
	
	// Associated Notifications methods
	
	@SuppressWarnings("deprecation")
	void updateNotification(MusicService.State state) {
		int resIndicator;
        String text;
		
		// The PendingIntent to launch our activity if the user selects this notification
	    Intent intent = new Intent(getApplicationContext(), TabletizeSplashActivity.class);
		if(entry != null) intent.putExtra(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY, entry);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the latest entry.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    switch(state) {
	    	case Playing:
	    		resIndicator = R.drawable.play;
	    		text = mSongTitle + " (playing)";
	    		break;
	    	
	    	case Paused:
	    		resIndicator = R.drawable.pause;
	    		text = mSongTitle + " (paused)";
	    		break;
	    	// Prepared, Stopped, Retrieving and Preparing all show the launcher icon and the wait
	    	// text.
	    	default:
	    		resIndicator = R.drawable.ic_launcher;
	    		text = mSongTitle + " (wait..)";
	    		break;
	    }
	    
		mNotification = new Notification.Builder(getApplicationContext()).setSmallIcon(resIndicator)
				.setTicker(text).setOngoing(true).setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(text).setContentIntent(contentIntent).build();
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	@SuppressWarnings("deprecation")
	void setUpAsForeground(String text) {
		String title = "Tabletize player (wait..)";
		int resIndicator = R.drawable.ic_launcher;
    
	    // The PendingIntent to launch our activity if the user selects this notification
	    Intent intent = new Intent(getApplicationContext(), TabletizeSplashActivity.class);
		if(entry != null) intent.putExtra(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY, entry);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification = new Notification.Builder(getApplicationContext()).setSmallIcon(resIndicator)
				.setTicker(title).setOngoing(true).setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(text).setContentIntent(contentIntent).build();
		startForeground(NOTIFICATION_ID, mNotification);
	}
}
