package com.jalvonex.tabletize.utils;

import android.net.Uri;

public class WyscoutUtils {

	/**
	 * The request uri for a Wyscout data url ("isWisecoutURL" content): the url parsed as given,
	 * with its query kept; no credentials are added.
	 */
	public static Uri getWyscoutUri(String url) {
		return Uri.parse(url.trim());
	}

}
