/*
 * Builds a system notification from a message, an optional large icon and an optional document
 * entry, then posts it when asked. The constructor does all the setup: it makes an Intent for the
 * given activity class, wraps it in a one-shot PendingIntent keyed by the message id, and sets up
 * a NotificationCompat builder with big-text style, the default notification sound and
 * auto-cancel. notifyLocal must be called afterwards to post it. A later notification with the
 * same id replaces the shown one.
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

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeDocumentEntry;

public class LocalNotificationBuilder {

	/**
	 * Extra keys shared with LocalNotificationSetter and LocalNotificationReceiver, so the values
	 * written into the broadcast are read back under the same names.
	 */
	public static String KEY_MESSAGE = "messageLocal";
	public static String KEY_APPID = "appId";
	public static String KEY_APPDOCUMENTENTRY = "documentEntry";
	public static String KEY_APPICON = "appIcon";
	public static String KEY_APPISSTORE = "isStore";
	public static String KEY_MESSAGEID = "messageId";

	/**
	 * Serves both as the PendingIntent request code and as the id passed to notify.
	 */
	private int notificationId;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	public LocalNotificationBuilder(String messageLocal, Context context,
	        Class<?> classIntent, TabletizeDocumentEntry documentEntry,
	        Bitmap appIcon, int messageId) {

		notificationId = messageId;
		mNotificationManager = (NotificationManager) context
		        .getSystemService(Context.NOTIFICATION_SERVICE);
		Intent myintent = new Intent(context, classIntent);
		if (documentEntry != null) {
			myintent.putExtra(KEY_APPDOCUMENTENTRY, documentEntry);
		}

		// Using the message id as request code keeps the pending intents of different messages
		// apart. FLAG_ONE_SHOT lets the intent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
		        notificationId, myintent, PendingIntent.FLAG_ONE_SHOT);
		Uri soundUri = RingtoneManager
		        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		if (appIcon != null) {
			// Any failure while setting the large icon is swallowed, so the notification is still
			// built with only the small icon.
			try {
				mBuilder.setLargeIcon(appIcon);
			} catch (Exception ex) {
			}

		}
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageLocal))
		
		        .setContentText(messageLocal).setAutoCancel(true)
		        .setSound(soundUri);

		mBuilder.setContentIntent(contentIntent);

	}

	public void notifyLocal() {

		mNotificationManager.notify(notificationId, mBuilder.build());

	}
}
