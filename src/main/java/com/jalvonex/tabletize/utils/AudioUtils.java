package com.jalvonex.tabletize.utils;

import android.webkit.URLUtil;

import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AudioUtils {

	/**
	 * Reads an .m3u playlist, from the resources folder when it is there, else from its url, and
	 * returns its first entry (the stream to play), or null. Relative entries are resolved against
	 * the playlist url.
	 */
	public static String parseM3u(String playlist) {
		List<String> entries = getM3uEntries(playlist);
		return entries.isEmpty() ? null : entries.get(0);
	}

	/**
	 * The playlist's entries in order: the lines that are neither empty nor "#" comments or tags.
	 */
	private static List<String> getM3uEntries(String playlist) {
		List<String> entries = new ArrayList<String>();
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
			if (text == null) {
				return entries;
			}
			for (String line : text.split("\r?\n|\r")) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					entries.add(URLUtil.isNetworkUrl(playlist) ? new URL(new URL(playlist), line).toString() : line);
				}
			}
		} catch (Exception e) {
			TabletizeLog.LogError("AudioUtils", "Can not read playlist " + playlist + ": " + e.toString());
		}
		return entries;
	}

}
