package com.jalvonex.tabletize.gcmnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeSplashActivity;
import com.jalvonex.tabletize.utils.DeviceUtils;

/**
 * Shows a system notification for each relayed message; tapping it opens TabletizeSplashActivity
 * with the text under "message".
 */
public class LocalBroadcastReceiver extends BroadcastReceiver {

    public static final String KEY_MESSAGE = "message";
      static final String TAG = "GCMNotification";
	private static int INTENTID =134;
	NotificationCompat.Builder builder;
	Context ctx;
	private NotificationManager mNotificationManager;
	private String titleNotification;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Set here because sendmyNotification reads these fields.
		ctx = context;
		titleNotification = ctx.getString(R.string.app_name);
		String message = intent.getExtras().getString(KEY_MESSAGE);		
		sendmyNotification(message);
	}
		
	private void sendmyNotification(String msg) {
        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent myintent = new Intent(ctx,TabletizeSplashActivity.class);
        myintent.putExtra(KEY_MESSAGE, msg);        
        // The request code differs per notification; FLAG_ONE_SHOT lets this PendingIntent be sent once.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, INTENTID + (int) System.currentTimeMillis(),
                myintent, PendingIntent.FLAG_ONE_SHOT);
        // Uses the default notification sound; auto-cancel removes the notification when tapped.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        		
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(titleNotification)
        .setAutoCancel(true)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setContentText(msg)
        .setSound(uri);
        mBuilder.setContentIntent(contentIntent);
        // The notification id comes from DeviceUtils, not from the message.
        mNotificationManager.notify(DeviceUtils.getUUIDInt(), mBuilder.build());
    }

}
