/*
 * Turns each received broadcast's "message" extra into a status-bar notification titled with the
 * app name. The notification plays the default notification sound and clears itself when tapped.
 * Tapping it opens TabletizeSplashActivity with the message as an extra.
 */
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

public class LocalBroadcastReceiver extends BroadcastReceiver {

    public static final String KEY_MESSAGE = "message";
      static final String TAG = "GCMNotification";
	NotificationCompat.Builder builder;
	Context ctx;
	private NotificationManager mNotificationManager;
	private String titleNotification;
	@Override
	public void onReceive(Context context, Intent intent) {
		// ctx and titleNotification must be set first because sendmyNotification reads them; the
		// intent is expected to carry extras.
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
        // The notification id, which comes from DeviceUtils, not from the message, is also the
        // request code, so each notification has its own PendingIntent; FLAG_ONE_SHOT lets it be
        // sent once.
        int notificationId = DeviceUtils.getUUIDInt();
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId,
                myintent, PendingIntent.FLAG_ONE_SHOT);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        		
        // BigTextStyle shows the whole msg when expanded, while setContentText shows it in the
        // collapsed view.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(titleNotification)
        .setAutoCancel(true)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setContentText(msg)
        .setSound(uri);
        mBuilder.setContentIntent(contentIntent);
        // Posts under the same id used as the PendingIntent request code; a repeated id would
        // replace an existing notification.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

}
