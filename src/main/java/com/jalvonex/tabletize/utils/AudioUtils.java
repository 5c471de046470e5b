package com.jalvonex.tabletize.utils;

import android.webkit.URLUtil;

import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.File;
import java.net.URL;

public class AudioUtils {

	/**
	 * Reads an .m3u playlist, from the resources folder when it is there, else from its url, and
	 * returns its first entry (the stream to play), or null. Relative entries are resolved against
	 * the playlist url.
	 */
	public static String parseM3u(String playlist) {
		try {
			String text;
			String localPath = ResourceUtils.getResourcePath(playlist);
			if (localPath != null && new File(localPath).exists()) {
				text = FileUtils.fileToString(new File(localPath));
			} else if (URLUtil.isNetworkUrl(playlist)) {
				text = FileUtils.inputStreamToString(new URL(playlist).openStream());
			} else {
				text = FileUtils.fileToString(new File(playlist));
			}
			// the first line that is neither empty nor a "#" comment or tag
			for (String line : text == null ? new String[0] : text.split("\r?\n|\r")) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					return URLUtil.isNetworkUrl(playlist) ? new URL(new URL(playlist), line).toString() : line;
				}
			}
		} catch (Exception e) {
			TabletizeLog.LogError("AudioUtils", "Can not read playlist " + playlist + ": " + e.toString());
		}
		return null;
	}

}
