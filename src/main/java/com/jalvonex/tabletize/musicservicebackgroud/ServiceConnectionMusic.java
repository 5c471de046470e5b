/*
 * Holds the MusicService bound through this connection and announces each change. On connect it
 * takes the instance from the in-process MusicService.ServiceBinder and broadcasts
 * "broadcastAudioService" with CONNECTED set to "true"; on disconnect it clears the reference and
 * sends "false".
 */
package com.jalvonex.tabletize.musicservicebackgroud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalvonex.tabletize.TabletizeActivity;

import java.util.HashMap;

public class ServiceConnectionMusic implements ServiceConnection {
	
	private MusicService mServ;
	
	public static String CONNECTED = "connected";

	@Override
	public void onServiceConnected(ComponentName cn, IBinder binder) {
		setServiceMusic(((MusicService.ServiceBinder) binder).getService());
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put(CONNECTED, "true");
		
		TabletizeActivity.sendAnnotationBroadcast("broadcastAudioService", hashmap);
	}

	@Override
	public void onServiceDisconnected(ComponentName cn) {
		// getServiceMusic returns null from here until the next connection.
		setServiceMusic(null);
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put(CONNECTED, "false");
		
		TabletizeActivity.sendAnnotationBroadcast("broadcastAudioService", hashmap);
	}

	public MusicService getServiceMusic() {
		return mServ;
	}

	public void setServiceMusic(MusicService mServ) {
		this.mServ = mServ;
	}

}
