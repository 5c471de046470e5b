/*
 * Builds a notification with a title and a body that reopens an activity at a given column, page
 * and page id. The constructor uses the NotificationManager passed in and puts pairCoord.first as
 * actualColumn, pairCoord.second as actualPage and goToPageId into the intent. It marks the intent
 * single-top, so an instance already at the top of the task gets it instead of a new one being
 * made. The intent is wrapped in a one-shot PendingIntent keyed by the message id, and notifyLocal
 * posts under that id.
 */
package com.jalvonex.tabletize.localnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.jalvonex.tabletize.R;

public class LocalNotificationUpdatingBuilder {

	public static String KEY_MESSAGE = "messageLocal";
	public static String KEY_APPID = "appId";
	public static String KEY_APPDOCUMENTENTRY = "documentEntry";
	public static String KEY_APPICON = "appIcon";
	public static String KEY_APPISSTORE = "isStore";
	public static String KEY_MESSAGEID = "messageId";

	private int notificationId;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mnr;

	public LocalNotificationUpdatingBuilder(NotificationManager mn,
	        String[] messageLocal, Context context, Class<?> classIntent, Pair<Integer, Integer> pairCoord,
	        Bitmap appIcon, int messageId, String goToPageId) {

		notificationId = messageId;
		mnr = mn;
		Intent myintent = new Intent(context, classIntent);
		myintent.putExtra("actualColumn", pairCoord.first);
		myintent.putExtra("actualPage", pairCoord.second);
        myintent.putExtra("goToPageId", goToPageId);
        myintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context,
		        notificationId, myintent, PendingIntent.FLAG_ONE_SHOT);
		Uri soundUri = RingtoneManager
		        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		if (appIcon != null) {
			try {
				mBuilder.setLargeIcon(appIcon);
			} catch (Exception ex) {
			}

		}
		// messageLocal needs at least two entries, [0] as the title and [1] as the body; a shorter
		// array throws ArrayIndexOutOfBoundsException.
		mBuilder.setStyle(
		        new NotificationCompat.BigTextStyle().bigText(messageLocal[1]).setBigContentTitle(messageLocal[0]))
		        .setContentText(messageLocal[1]).setContentTitle(messageLocal[0]).setAutoCancel(true).setSound(soundUri);

		mBuilder.setContentIntent(contentIntent);


	}

    public void notifyLocal() {
        mnr.notify(notificationId, mBuilder.build());

    }
}
