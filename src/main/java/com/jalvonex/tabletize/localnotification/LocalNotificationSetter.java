/*
 * Schedules future notifications with AlarmManager and records their ids per app in an internal
 * file named after the app id plus ".not". Both list methods first cancel every alarm listed in
 * that file. They then schedule one alarm for each entry whose time, given in seconds, is later
 * than now, with ids counting up from DeviceUtils.getUUIDInt(). Last, they rewrite the file with
 * those ids, one per line. setLocal packs the message, id, PNG icon, document entry and store flag
 * into a broadcast for LocalNotificationReceiver, and cleanAll rebuilds matching PendingIntents to
 * cancel them.
 */
package com.jalvonex.tabletize.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.jalvonex.tabletize.ATabletizeAppConfig;
import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class LocalNotificationSetter {

	public static void setListOfLocal(Context context, String appId,
	        Bitmap appIcon, List<HashMap<String, Object>> list) {
		// Cancels the alarms recorded by the previous call before scheduling, so entries dropped
		// from the new list do not fire.
		cleanAll(TabletizeApplication.getContext(), appId);
		Calendar calendar = Calendar.getInstance();
		Long sysTimeStamp = calendar.getTimeInMillis();

		int localId = DeviceUtils.getUUIDInt();

		StringBuilder total = new StringBuilder();
		boolean found = false;
		for (int i = 0; i < list.size(); i++) {
			// The "time" value must be a Long in seconds; multiplying by 1000 gives the
			// milliseconds AlarmManager expects, e.g. 90 becomes 90000.
			long timeStamp = ((Long) list.get(i).get("time")) * 1000;

			// Times at or before now are skipped and use up no id.
			if (sysTimeStamp < timeStamp) {
				String title = (String) list.get(i).get("title");
				setLocal(context, timeStamp, title, appIcon, localId);
				total.append(Integer.toString(localId));
				total.append("\n");
				// Each scheduled alarm takes the next id: with a base of 500 and three future
				// entries the ids are 500, 501 and 502, saved as "500\n501\n502\n".
				localId++;
				found = true;
			}

		}

		// The file is only written when at least one alarm was scheduled; otherwise the old file
		// stays and its ids are cancelled again next time.
		if (found) {
			String localsPath = ResourceUtils.getInternalFileDir(appId + ".not");
			File localsFile = new File(localsPath);
			FileUtils.saveStringToFile(total.toString(), localsFile);
		}

	}

	public static void setLocalforFavorites(Context context, String appId,
	        Bitmap appIcon, List<CompleteObject> list) {
		cleanAll(TabletizeApplication.getContext(), appId);
		Calendar calendar = Calendar.getInstance();
		Long sysTimeStamp = calendar.getTimeInMillis();

		int localId = DeviceUtils.getUUIDInt();

		StringBuilder total = new StringBuilder();
		boolean found = false;
		// only items flagged as favorite ("1") are scheduled
		for (int i = 0; i < list.size(); i++) {
			String favorite = (String) list.get(i)
			        .getValueForKey("favorite");
			if (favorite == null || !favorite.equals("1")) {
				continue;
			}
			// A missing dateTime becomes the text "null", which parseLong rejects; the catch below
			// logs it and skips that entry.
			String time = String.valueOf(list.get(i).getValueForKey(
			        "dateTime"));
			if (time != null) {
				try {
					long timeStamp = (Long.parseLong(time)) * 1000;

					if (sysTimeStamp < timeStamp) {
						String title = (String) list.get(i)
						        .getValueForKey("title");
						setLocal(context, timeStamp, title, appIcon, localId);
						total.append(Integer.toString(localId));
						total.append("\n");
						localId++;
						found = true;
					}
				} catch (Exception ex) {

					Log.d("TBLZ",
					        "Cannot create notification time..");
				}
			}

		}

		if (found) {
			String localsPath = ResourceUtils.getInternalFileDir(appId + ".not");
			File localsFile = new File(localsPath);
			FileUtils.saveStringToFile(total.toString(), localsFile);
		}

	}

	// set single.
	public static void setLocal(Context context, long timeStamp, String title,
	        Bitmap appIcon, int localId) {

		Intent intent = new Intent(context, LocalNotificationReceiver.class);

		intent.putExtra(LocalNotificationBuilder.KEY_MESSAGE, title);
		intent.putExtra(LocalNotificationBuilder.KEY_MESSAGEID, localId);
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// appIcon must not be null. PNG is lossless, so the quality value of 50 has no effect.
		appIcon.compress(Bitmap.CompressFormat.PNG, 50, bs);
		intent.putExtra(LocalNotificationBuilder.KEY_APPICON, bs.toByteArray());

		// The document entry and store flag come from the global app config as it stands when the
		// alarm is scheduled, not when it fires.
		TabletizeDocumentEntry documentEntry = ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry();
		intent.putExtra(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY, documentEntry);
		boolean isStore = ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().isStore();
		intent.putExtra(LocalNotificationBuilder.KEY_APPISSTORE, isStore);

		// With localId as the request code and FLAG_UPDATE_CURRENT, scheduling an id that already
		// exists replaces that intent's extras instead of adding a second one.
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, localId,
		        intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Schedule the alarm!
		AlarmManager am = (AlarmManager) context
		        .getSystemService(Context.ALARM_SERVICE);

		// RTC_WAKEUP fires at the wall-clock time in milliseconds, waking the device if it sleeps.
		// Setting it again for the same PendingIntent replaces the earlier alarm.
		am.set(AlarmManager.RTC_WAKEUP, timeStamp, mAlarmSender);

	}
	
	public static void cleanAll(Context context, String appId) {
		String localsPath = ResourceUtils.getInternalFileDir(appId + ".not");
		File localsFile = new File(localsPath);

		if (localsFile.exists()) {
			String fileString = FileUtils.fileToString(localsFile);
			String[] arrayString = FileUtils.SplitStringUsingTokenizer(fileString, "\n");

			for (int i = 0; i < arrayString.length; i++) {

				Intent intent = new Intent(context, LocalNotificationReceiver.class);

				// A line that is not a plain integer makes parseInt throw NumberFormatException,
				// which is not caught here.
				int localId = Integer.parseInt(arrayString[i]);
				// Intent matching ignores extras, so the same receiver class and request code
				// match the PendingIntent that setLocal scheduled, and cancelling it removes that
				// alarm.
				PendingIntent mAlarmSender = PendingIntent.getBroadcast(context,

				localId, intent, 0);
				try {
					AlarmManager am = (AlarmManager) context
					        .getSystemService(Context.ALARM_SERVICE);

					am.cancel(mAlarmSender);
				} catch (Exception ex) {
					TabletizeLog.LogError("Alarm",
					        "AlarmManager update was not canceled. "
					                + ex.toString());
				}

			}

		}

	}

}
