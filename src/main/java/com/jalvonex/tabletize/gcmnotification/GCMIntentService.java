/*
 * Runs on the IntentService worker thread and re-sends the incoming "message" extra as an ordered
 * broadcast, limited to this app's package. Because it is ordered, GCMObjectController's receiver
 * can abort it.
 */
package com.jalvonex.tabletize.gcmnotification;

import android.app.IntentService;
import android.content.Intent;

public class GCMIntentService extends IntentService {
	public static final String ACTIONBROADCAST = "com.tabletize.action.localGCMBroadCast";
	public static final String CATEGORYBROADCAST = "com.tabletize.gcmNotification";
	
	public GCMIntentService() {
		super("GCMIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String message = intent.getExtras().getString(LocalBroadcastReceiver.KEY_MESSAGE);
		Intent localintent = new Intent();
		localintent.setAction(ACTIONBROADCAST);
		localintent.addCategory(CATEGORYBROADCAST);		
		localintent.putExtra(LocalBroadcastReceiver.KEY_MESSAGE, message);	
		localintent.setPackage(getPackageName());
		sendOrderedBroadcast(localintent, null);
	}
}
