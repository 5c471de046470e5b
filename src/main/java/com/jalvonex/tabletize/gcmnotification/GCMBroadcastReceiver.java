package com.jalvonex.tabletize.gcmnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push message (com.google.android.c2dm.intent.RECEIVE) and hands it, extras and
 * all, to GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(intent.setClass(context, GCMIntentService.class));
	}
}
