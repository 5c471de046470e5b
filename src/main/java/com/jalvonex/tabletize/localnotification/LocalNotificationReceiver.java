/*
 * Handles the alarm broadcast scheduled by LocalNotificationSetter and turns its extras into a
 * visible notification. It reads the message, id, store flag, PNG icon bytes and serialized
 * document entry, and rebuilds the bitmap from the bytes. It then passes everything to
 * LocalNotificationBuilder, whose tap target is the splash activity.
 */
package com.jalvonex.tabletize.localnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.TabletizeSplashActivity;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

	    Bundle extra = intent.getExtras();
		String message = extra.getString(LocalNotificationBuilder.KEY_MESSAGE);
		int messageId = extra
		        .getInt(LocalNotificationBuilder.KEY_MESSAGEID);
		boolean isStore = extra.getBoolean(LocalNotificationBuilder.KEY_APPISSTORE);
		
		// Decodes the full length of the PNG bytes written by setLocal back into a bitmap.
		Bitmap appIcon = BitmapFactory.decodeByteArray(
		        intent.getByteArrayExtra(LocalNotificationBuilder.KEY_APPICON), 0,
		        (intent.getByteArrayExtra(LocalNotificationBuilder.KEY_APPICON)).length);
		
		TabletizeDocumentEntry documentEntry = ((TabletizeDocumentEntry) extra
		        .getSerializable(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY));

		LocalNotificationBuilder notify = null;
		if (isStore) {
			notify = new LocalNotificationBuilder(message, context, TabletizeSplashActivity.class,
			        documentEntry,
			        appIcon,  messageId);
		} else {
			notify = new LocalNotificationBuilder(message, context, TabletizeSplashActivity.class,
			        documentEntry,
			        appIcon,  messageId);
		}
		// Posts the notification under messageId, the same number used as the alarm's request
		// code.
		notify.notifyLocal();

	}
}
