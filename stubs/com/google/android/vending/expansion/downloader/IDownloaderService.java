// Stand-in for Google Play's APK expansion downloader library (IDownloaderService): not the real
// library. What a client asks of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	/** Hands the service the client's Messenger; the service answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);
}
