// Stand-in for Google Cloud Messaging: not the real library; no Google server is reached.
// register hands out a new random registration id; messages reach the app only as a
// com.google.android.c2dm.intent.RECEIVE broadcast that someone else sends.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging sInstance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
