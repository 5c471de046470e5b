/*
 * Keeps one shared set of numbered sound-effect players and one looping background player, all
 * built on TabletizeAudioPlayer, which remembers its data source. Effects started through
 * playAudio or playFileAudio are stored under an increasing integer key. Callers pass that key
 * back to stop, isPlaying or getPlayerByKey, and each player removes itself from the set when it
 * completes. Background audio changes only when both the page id and the source differ: the old
 * player is faded out and released by a FadeVolumeTask while the new one starts and fades in.
 * getInstance must run before any other call, since it creates the shared lock and the player set.
 */
package com.jalvonex.tabletize.commons;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.SparseArray;
import android.webkit.URLUtil;

import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class TabletizeAudioManager
{
	/**
	 * Next key to hand out; each stored player takes the current value and the counter then grows
	 * by one, so keys run 0, 1, 2 and are not handed out twice.
	 */
	private int                       msetKey = 0;
	private static TabletizeAudioManager         mInstance;
	/**
	 * Effect players by key; an entry leaves on completion, in stopPlay or in destroy.
	 */
	private static SparseArray<TabletizeAudioPlayer> mPlayerSet;
	private TabletizeAudioPlayer                 mBackgroundPlayer;
	/**
	 * Page id whose background audio is current; compared ignoring case in playBackgroundAudio and
	 * cleared by stopBackgroundAudio.
	 */
	private String                  mPageId;
	/**
	 * Shared by every fade-out task, and each task holds it from its first step to its last, so
	 * overlapping fade-outs run one after another.
	 */
	private static ReentrantLock    mLock;
	
	private TabletizeAudioManager() {
		
	}

	/**
	 * Creates the singleton together with the fade lock on first use; the player set is checked
	 * separately because it is static.
	 */
	public static TabletizeAudioManager getInstance() {
		if (mInstance == null) {
			mInstance = new TabletizeAudioManager();
			
			mLock = new ReentrantLock();
		}

		if (mPlayerSet == null) {
			mPlayerSet = new SparseArray<TabletizeAudioPlayer>();
		}

		return mInstance;
	}
	
	public int playAudio(TAndroidResourceWrapper resource, boolean loop, Context ctx) {
		return startPlay(resource, loop, ctx);
	}
	
	public int playAudio(String resource, boolean loop, Context ctx) {
		return startPlay(resource, loop, ctx);
	}
	
	public int playFileAudio(String resource, boolean loop, Context ctx) {
		return startPlayFile(resource, loop, ctx);
	}
		
	/**
	 * With no background player the resource starts at once. Otherwise the audio changes only
	 * while the current player is playing, the page id differs ignoring case, and the resource
	 * path differs from getDataSource. A paused or stopped player, the same page or the same file
	 * leaves the current audio untouched.
	 */
	public void playBackgroundAudio(Context ctx, TAndroidResourceWrapper resource, String pageId) {
		if (mBackgroundPlayer == null) {
			mPageId = pageId;
			startBackgroundAudio(resource, ctx);
		} else {
			if (mBackgroundPlayer.isPlaying()) {
				if (mPageId == null || !pageId.equalsIgnoreCase(mPageId)) {
					if (resource.getResourcePath() == null ||
						mBackgroundPlayer.getDataSource() == null ||
						!resource.getResourcePath().equals(mBackgroundPlayer.getDataSource())) {

						mPageId = pageId;
						
						// The old player is handed to a fade-out task that releases it after about
						// one second (50 steps of 20 ms), so it must not be released here.
						FadeVolumeTask backOut = new FadeVolumeTask(mBackgroundPlayer, FadeVolumeTask.FADE_OUT, 1000, mLock);						
						backOut.start(1000);			
						
						// Cleared before the new source starts: on failure startBackgroundAudio
						// releases whatever mBackgroundPlayer holds, and this keeps it from
						// releasing the player that is still fading out.
						mBackgroundPlayer = null;
						startBackgroundAudio(resource, ctx);
						
						// No lock is passed, so the fade-in runs alongside the fade-out; if the
						// start failed the task gets null and only counts steps.
						FadeVolumeTask backIn = new FadeVolumeTask(mBackgroundPlayer, FadeVolumeTask.FADE_IN, 1000, null);
						backIn.start(1000);
					}
				}
			}
		}
	}
	
	/**
	 * Same rules as the wrapper overload, but the resource string is compared directly with
	 * getDataSource. For a local file this matches because the player stores file URIs by their
	 * path.
	 */
	public void playBackgroundAudio(Context ctx, String resource, String pageId){
		if (mBackgroundPlayer == null) {
			mPageId = pageId;
			startBackgroundAudio(resource, ctx);
		} else {
			if (mBackgroundPlayer.isPlaying()) {
				if (mPageId == null || !pageId.equalsIgnoreCase(mPageId)) {
					if (resource == null ||
					    mBackgroundPlayer.getDataSource() == null || 
							!resource.equals(mBackgroundPlayer.getDataSource())) {
							
							mPageId = pageId;
						FadeVolumeTask backOut = new FadeVolumeTask(mBackgroundPlayer, FadeVolumeTask.FADE_OUT, 1000, mLock);						
						backOut.start(1000);			

						
						mBackgroundPlayer = null;
						
						startBackgroundAudio(resource, ctx);
						FadeVolumeTask backIn = new FadeVolumeTask(mBackgroundPlayer, FadeVolumeTask.FADE_IN, 1000 , null);
						backIn.start(1000);
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing without a background player. The fade-out task owns the player from here and
	 * releases it, and the next playBackgroundAudio starts fresh.
	 */
	public void stopBackgroundAudio() {
	
        if(mBackgroundPlayer != null) {
        	mPageId = null;
	      
			FadeVolumeTask backOut = new FadeVolumeTask(mBackgroundPlayer, FadeVolumeTask.FADE_OUT, 1000, mLock);						
			backOut.start(1000);			
			
			mBackgroundPlayer = null;
        }
	}
	
   public TabletizeAudioPlayer getBackgroundAudioAudioPlayer(){
   	
   	return mBackgroundPlayer;
   }
	  
	
	/**
	 * An existing local file is prepared synchronously and started here. Anything else is parsed
	 * as a URI, prepared asynchronously and started in onPrepared. On an exception the new player
	 * is released and the field cleared.
	 */
	private void startBackgroundAudio(String resource, Context ctx) {
		try {
			boolean online = false;
			File f = new File(resource);
			     if (f.exists()) {
				mBackgroundPlayer = new TabletizeAudioPlayer();
				mBackgroundPlayer.setDataSource(TabletizeApplication.getContext(), Uri.fromFile(f));
			}else{
				online = true;
				mBackgroundPlayer = new TabletizeAudioPlayer();
				mBackgroundPlayer.setDataSource(TabletizeApplication.getContext(), Uri.parse(resource));
			}
			
			mBackgroundPlayer.setLooping(true);
			mBackgroundPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Only the current background player clears the field, so the completion of a
					// player that has already been replaced does not drop its successor.
					if(mp == mBackgroundPlayer){
					
						try {
							mBackgroundPlayer.stop();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						mBackgroundPlayer.release();
						mBackgroundPlayer = null;
					}
				}
			});
			
			if(online){
				mBackgroundPlayer.setOnPreparedListener(new OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mBackgroundPlayer.start();
					}
				});
				mBackgroundPlayer.setOnErrorListener(new OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false makes MediaPlayer call the completion listener, which
						// releases this player.
						return false;
					}
				});
				// Playback waits for onPrepared, so this method returns before any sound plays.
				mBackgroundPlayer.prepareAsync();
			}else{
				mBackgroundPlayer.prepare();
				
				mBackgroundPlayer.start();
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			if (mBackgroundPlayer != null) {
				mBackgroundPlayer.release();
				mBackgroundPlayer = null;
			}
		}
	}
	
	private void startBackgroundAudio(TAndroidResourceWrapper resource, Context ctx) {
		try {
			if (resource.isPackageResource()) {
				Resources resources = TabletizeApplication.getContext().getResources();
				Uri uri = Uri.parse("android.resource://" + resources.getResourcePackageName(resource.getResourceId()) + "/" + resources.getResourceTypeName(resource.getResourceId()) + "/" + resources.getResourceEntryName(resource.getResourceId()) );
				
				mBackgroundPlayer = new TabletizeAudioPlayer();				
				mBackgroundPlayer.setDataSource(TabletizeApplication.getContext(), uri);
			} else {
				File f = new File(resource.getResourcePath());
				
			     if (f.exists()) {
			    	mBackgroundPlayer = new TabletizeAudioPlayer();
 					mBackgroundPlayer.setDataSource(TabletizeApplication.getContext(), Uri.fromFile(f));
		
				}else{
					mBackgroundPlayer = new TabletizeAudioPlayer();
					mBackgroundPlayer.setDataSource(TabletizeApplication.getContext(), Uri.parse(resource.getResourcePath()));
				}
			}
			
			mBackgroundPlayer.prepare();
			mBackgroundPlayer.start();
			// Looping is set after start; the completion listener below then clears the field only
			// for the current player.
			mBackgroundPlayer.setLooping(true);
			mBackgroundPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(mp == mBackgroundPlayer){
					
						mBackgroundPlayer.stop();
						mBackgroundPlayer.release();
						mBackgroundPlayer = null;
					}
				}
			});
		
		} catch (Exception e) {
			e.printStackTrace();
			if (mBackgroundPlayer != null) {
				mBackgroundPlayer.release();
				mBackgroundPlayer = null;
			}
		}
	}
	
	public void muteBackgroundAudio() {
		
	}
	  
	public void stop(int playerKey) {
		stopPlay(playerKey);
	}
	
	/**
	 * Unknown or removed keys, including the -1 returned on failure, give false.
	 */
	public boolean isPlaying(int key) {
		TabletizeAudioPlayer p = mPlayerSet.get(key);
	
		if(p != null)
			return p.isPlaying();
		return false;
	}
	
	/**
	 * First checks the path that ResourceUtils maps the resource to as a local file, and otherwise
	 * uses the resource itself when it is a valid URL. Preparation is asynchronous and onPrepared
	 * starts playback, so the returned key exists before any sound begins.
	 */
	private int startPlay(final String resource, boolean loop, Context ctx) {
		int rv = -1;
		if (resource != null) {
			TabletizeAudioPlayer player = null;
			try {
				String resourcePath = ResourceUtils.getResourcePath(resource);
				
					File f = new File(resourcePath);
				     if (f.exists())  {
				    	player = new TabletizeAudioPlayer();
								player.setDataSource(TabletizeApplication.getContext(), Uri.fromFile(f));
				    	player.setLooping(loop);
				    }else if(URLUtil.isValidUrl(resource)){
						Uri uri = Uri.parse(resource);
						player = new TabletizeAudioPlayer();
						player.setDataSource(TabletizeApplication.getContext(), uri);
						player.setLooping(loop);
					}
				// If neither branch made a player, this call throws, and the empty catch leaves rv
				// at -1.
				player.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							mp.stop();
						} catch (IllegalStateException e) {
						}
						mp.release();
						// The key isn't known inside the callback, so the finished player is found
						// by value; SparseArray.indexOfValue compares by identity.
						int index = mPlayerSet.indexOfValue((TabletizeAudioPlayer)mp);
						if (index >= 0) {
							mPlayerSet.removeAt(index);
						}
					}
				});		
				player.setOnPreparedListener(new OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				
				player.setOnErrorListener((new OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// drop the local copy so it isn't played again
						String resourcePath = ResourceUtils.getResourcePath(resource);
						
						File f = new File(resourcePath);
						     if (f.exists())  {
						    	 f.delete();
						     }
						// Returning false makes MediaPlayer call the completion listener, which
						// releases the player and drops its key.
						return false;
					}
				}));
				
				// Example: with msetKey at 3, the player is stored under 3, msetKey becomes 4, and
				// rv is 4 - 1 = 3.
				mPlayerSet.append(msetKey++, player);
				player.prepareAsync();
				
				rv = msetKey - 1;
			
			} catch (Exception e) {
				}
		}
		return rv;
	}
	
	/**
	 * Uses the same sources as the background wrapper overload, but prepares and starts
	 * synchronously. A key is assigned only after start succeeds; on any exception the player is
	 * released and -1 is returned.
	 */
	private int startPlay(final TAndroidResourceWrapper resource, boolean loop, Context ctx) {
		int rv = -1;
		if (resource != null) {
			TabletizeAudioPlayer player = null;
			try {
				if (resource.isPackageResource()) {
					Resources resources = TabletizeApplication.getContext().getResources();
					Uri uri = Uri.parse("android.resource://" + resources.getResourcePackageName(resource.getResourceId()) + "/" + resources.getResourceTypeName(resource.getResourceId()) + "/" + resources.getResourceEntryName(resource.getResourceId()) );
					player = new TabletizeAudioPlayer();
					player.setDataSource(TabletizeApplication.getContext(), uri);
					player.setLooping(loop);
				} else {
					File f = new File(resource.getResourcePath());
				     if (f.exists())  {
				    	player = new TabletizeAudioPlayer();
						player.setDataSource(TabletizeApplication.getContext(), Uri.fromFile(f));
				    	player.setLooping(loop);
				    }else{
				    	player = new TabletizeAudioPlayer();
				    	player.setDataSource(TabletizeApplication.getContext(), Uri.parse(resource.getResourcePath()));
				    	player.setLooping(loop);
				    }
				}
				
				player.prepare();

				player.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							mp.stop();
						} catch (IllegalStateException e) {
						}
						mp.release();
						int index = mPlayerSet.indexOfValue((TabletizeAudioPlayer)mp);
						if (index >= 0) {
							mPlayerSet.removeAt(index);
						}
					}
					
				});

				player.start();

				mPlayerSet.append(msetKey++, player);
				rv = msetKey - 1;				
			} catch (Exception e) {
				e.printStackTrace();
				if (player != null) {
					player.release();
				}
			}
		}
		
		return rv;
	}
		/**
		 * Plays only an existing local file, using the path as given with no ResourceUtils lookup;
		 * a missing file returns -1 before any player is created.
		 */
		private int startPlayFile(String resource, boolean loop, Context ctx) {
			int rv = -1;
			if (resource != null) {
				TabletizeAudioPlayer player = null;
				try {
					File f = new File(resource);
					     if (f.exists())  {
						player = new TabletizeAudioPlayer();
						player.setDataSource(TabletizeApplication.getContext(), Uri.fromFile(f));
						}else {
						
						return rv;
						
						}
					
					player.setLooping(loop);
					player.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								mp.stop();
							} catch (IllegalStateException e) {
							}
							mp.release();
							int index = mPlayerSet.indexOfValue((TabletizeAudioPlayer)mp);
							if (index >= 0) {
								mPlayerSet.removeAt(index);
							}
						}
					});		

					player.prepare();
					player.start();

					mPlayerSet.append(msetKey++, player);
					rv = msetKey - 1;
					
				} catch (Exception e) {
					e.printStackTrace();
					if (player != null) {
						player.release();
					}
				}
			}
			return rv;
	}
	
	/**
	 * stop can throw IllegalStateException depending on the player's state; ignoring it still lets
	 * the player be released and its key removed.
	 */
	private void stopPlay(int playerKey) {
		try {
			TabletizeAudioPlayer player = mPlayerSet.get(playerKey);
			if (player != null) {
				try {
					player.stop();
				} catch (IllegalStateException e) {
				}
				player.release();
				mPlayerSet.remove(playerKey);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * SparseArray.get gives null for a key that isn't stored.
	 */
	public TabletizeAudioPlayer getPlayerByKey(int playerKey) {
		TabletizeAudioPlayer player = null;
		try {
			player = mPlayerSet.get(playerKey);
		} catch (Exception e) {
		}
		
		return player;
	}
	
	/**
	 * Releases every effect player and empties the set, then stops and releases the background
	 * player; msetKey isn't reset, so later keys keep counting up.
	 */
	public void destroy() {
		for (int i = 0;i < mPlayerSet.size(); i++) {
			int key = mPlayerSet.keyAt(i);
			TabletizeAudioPlayer player = mPlayerSet.get(key);
			if (player != null) {
				try {
					player.stop();
					player.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		mPlayerSet.clear();
		if (mBackgroundPlayer != null) {
			mBackgroundPlayer.stop();
			mBackgroundPlayer.release();
			mBackgroundPlayer = null;
		}
		
	}

	
	
	/**
	 * MediaPlayer that records its data source: getDataSource gives the path, or the uri of a
	 * source that is not a file. isPlayingDataSource needs the Uri overload to have run first.
	 */
	public class TabletizeAudioPlayer extends MediaPlayer {
		
		
		/**
		 * Holds the path for file URIs and for the String overload, and the full URI text
		 * otherwise; playBackgroundAudio compares it with resource paths.
		 */
		private String mDataSource;
		private Uri    mDataSourceUri;
		
		@Override
		public void setDataSource(String path) throws IOException,
				IllegalArgumentException, SecurityException,
				IllegalStateException {
			// save the path/uri so we can check later
			mDataSource = path;
			
			super.setDataSource(path);
		}

		@Override
		public void setDataSource(Context context, Uri uri)
				throws IOException, IllegalArgumentException, SecurityException,
				IllegalStateException {
			// save the path/uri so we can check later
			mDataSourceUri = uri;
			// Example: Uri.fromFile of /music/a.mp3 has scheme file and is stored as /music/a.mp3,
			// while an android.resource URI is stored whole.
			mDataSource = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();

			super.setDataSource(context, uri);
		}

		public boolean isPlayingDataSource(Uri dataSource) {
			return dataSource.toString().equals(mDataSourceUri.toString());
		}
		
		public String getDataSource() {
			return mDataSource;
		}
	}
	
	/**
	 * Owns its own Timer; an instance can be started only once, since a TimerTask cannot be
	 * scheduled twice.
	 */
	static class FadeVolumeTask extends TimerTask 
	{
		public final static int FADE_IN  = 0;
		public final static int FADE_OUT = 1;

		/**
		 * Turns on the debug log lines around each lock and unlock.
		 */
		static boolean sDebugLocking = true;
		
		private int mMode;
		private TabletizeAudioManager.TabletizeAudioPlayer mPlayer;
		private int mSteps = 0;
		private int mCurrentStep = 0;
		private ReentrantLock mLock;
		private Timer mTimer;

		/**
		 * Fades the volume of a player in or out in steps of 20 ms over the given time.
		 * A player that has been faded out is released at the end.
		 */
		public FadeVolumeTask(TabletizeAudioManager.TabletizeAudioPlayer player, int mode, int millis, ReentrantLock lock) {
			mPlayer = player;
			mMode   = mode;
			mLock   = lock;
			// Steps of 20 ms: 1000 ms gives 50 steps. millis must be at least 20, since start
			// divides by mSteps.
			mSteps  = millis / 20;
			onPreExecute();
		}		
		
		public void start(int millis) {
			// Delay per step: start(1000) with 50 steps gives 20 ms, which matches the step size
			// when both calls get the same millis.
			int mDelay = millis / mSteps;
			Timer t = new Timer();
			mTimer = t;
			// Runs first at once, then at a fixed rate on the Timer's single thread.
			t.scheduleAtFixedRate(this, 0, mDelay);			
		}
		
		@Override
		public void run() {
			// Locking and unlocking both happen on that one Timer thread, which ReentrantLock
			// needs, since only the owning thread may unlock.
			if (mCurrentStep == 0) {
				// we're on the first step so let's lock the mutex
				lock("run");
			}
			
			float volumeValue = 1.0f;
			// Example with 50 steps: a fade-out sets 1.0 at step 0, 0.5 at step 25 and 0.0 at step
			// 50; a fade-in runs the same values upward.
			if (mMode == FADE_OUT) {
				volumeValue *= (((float)(mSteps - mCurrentStep)) / (float)mSteps);
			} else {
				volumeValue *= (((float)(mCurrentStep)) / (float)mSteps);
			}
			
			if (mPlayer != null) {
				mPlayer.setVolume(volumeValue, volumeValue);
			}
			
			// The last run is step mSteps, so a fade makes mSteps + 1 volume changes before it
			// releases the lock, releases a faded-out player and cancels both the task and its
			// timer.
			if (mCurrentStep >= mSteps) {
				// we've reached at the end of the timer so let's release the
				// player
				
				unlock("run");
				onPostExecute();
				cancel();
				mTimer.cancel();
			}
			
			mCurrentStep++;

		}
		
		public void onPreExecute() {
			// nothing to do before fading
		}
		
		public void onPostExecute() {
			if (mMode == FADE_OUT) {
				// a faded-out player is no longer needed
				mPlayer.release();
				mPlayer = null;
			}
		}
		
		/**
		 * A null lock, as fade-ins get, skips locking; otherwise this blocks the timer thread
		 * until an earlier fade-out unlocks.
		 */
		private void lock(String caller) {
			if (mLock != null) {
				if (sDebugLocking) {
					TabletizeLog.LogDebug("FADE", caller + ": trying to lock");
				}
				
				mLock.lock();
				
				if (sDebugLocking) {
					TabletizeLog.LogDebug("FADE", caller + ": locked");
				}
			}
		}
		
		private void unlock(String caller) {
			if (mLock != null) {
				if (sDebugLocking) {
					TabletizeLog.LogDebug("FADE", caller + ": trying to unlock");
				}
				
				mLock.unlock();
				
				if (sDebugLocking) {
					TabletizeLog.LogDebug("FADE", caller + ": unlocked");
				}
			}
		}
	}
}
