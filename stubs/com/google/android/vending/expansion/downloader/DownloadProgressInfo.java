// Stand-in for Google Play's APK expansion downloader library (DownloadProgressInfo): not the real
// library. Progress of a download or of a check of the expansion files.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
