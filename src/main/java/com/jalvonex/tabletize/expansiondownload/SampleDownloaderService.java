package com.jalvonex.tabletize.expansiondownload;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file downloader service. No licence key is made for this build, so no licence
 * can be validated.
 */
public class SampleDownloaderService extends DownloaderService {
}
