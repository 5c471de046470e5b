package com.jalvonex.tabletize.expansiondownload;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file downloader service. No licence key is made for this build: the key and
 * salt below are empty, so no licence can be validated with them.
 */
public class SampleDownloaderService extends DownloaderService {

	/** The app's base64 public licence key from the store console; none here. */
	public static final String BASE64_PUBLIC_KEY = "";

	/** Salt for the licence cache; none here. */
	public static final byte[] SALT = new byte[0];

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}
}
