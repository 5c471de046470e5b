package com.jalvonex.tabletize.utils;

import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.jalvonex.tabletize.TabletizeDocumentEntry;
import com.jalvonex.tabletize.commons.TabletizeJSONParserThread;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Page;

import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TabletizeUtils {

	/**
	 * Index entry keys read by parseDocumentEntry, besides the ones of TabletizeJSONParserThread.Constants
	 * (appId, version, documentUrl, databases).
	 */
	public static final String KEY_ENTRY_RESOURCEZIP = "resourceZipUrl";
	public static final String KEY_ENTRY_STOREICON = "storeIcon";
	public static final String KEY_ENTRY_NETCONF = "netConf";
	public static final String KEY_ENTRY_PUSH = "pushNotificationParams";
	public static final String KEY_ENTRY_LOADING_BARCOLOR = "loadingBarColor";
	public static final String KEY_ENTRY_LOADING_BGCOLOR = "loadingBgColor";

	/**
	 * Type of a document or page. The string form is the lower-case name, which is also the
	 * extension of the page file ("pdf", "png").
	 */
	public enum TabletizePageType {
		PDF, PNG, NOVALUE;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	/**
	 * How the application background and the pages fill the screen: either crop type crops
	 * (CENTER_CROP), UNDEFINEDCROP fits the whole page.
	 */
	public enum TabletizeCropType {
		TOPBOTTOMCROP, LEFTRIGHTCROP, UNDEFINEDCROP
	}

	/**
	 * Content modes of the images, named as in the content ("contentMode" params).
	 */
	public enum ImageContentMode {
		notDefined, scaleToFill, scaleAspectFit, scaleAspectFill, center
	}

	/**
	 * Parses a colour given as "[r,g,b,a]", r, g and b from 0 to 255 and a from 0 to 1; for
	 * example "[255,0,0,0.5]" gives half transparent red. Null gives 0 (transparent); a malformed
	 * string throws.
	 */
	public static int getColorFromJSON(String jsonColor) {
		if (jsonColor == null) {
			return 0;
		}
		String[] parts = jsonColor.trim().replace("[", "").replace("]", "").split(",");
		int r = (int) Float.parseFloat(parts[0].trim());
		int g = (int) Float.parseFloat(parts[1].trim());
		int b = (int) Float.parseFloat(parts[2].trim());
		float a = parts.length > 3 ? Float.parseFloat(parts[3].trim()) : 1f;
		return Color.argb(Math.round(a * 255), r, g, b);
	}

	/**
	 * Builds the document entry from one object of the index. Relative urls are resolved against
	 * the url the index came from. Returns null when the appId or the documentUrl is missing.
	 */
	public static TabletizeDocumentEntry parseDocumentEntry(JSONObject jo, String originalUrl) throws JSONException {
		String appId = getString(jo, TabletizeJSONParserThread.Constants.KEY_APP_ID);
		String documentUrl = getString(jo, TabletizeJSONParserThread.Constants.KEY_DOC_URL);
		if (appId == null || documentUrl == null) {
			return null;
		}
		TabletizeDocumentEntry entry = new TabletizeDocumentEntry(appId,
				jo.optLong(TabletizeJSONParserThread.Constants.KEY_APP_VERSION, 0),
				resolveUrl(originalUrl, documentUrl));
		entry.setResourceZipUrl(resolveUrl(originalUrl, getString(jo, KEY_ENTRY_RESOURCEZIP)));
		entry.setStoreIcon(resolveUrl(originalUrl, getString(jo, KEY_ENTRY_STOREICON)));
		entry.setDatabasesJSONString(getString(jo, TabletizeJSONParserThread.Constants.KEY_APP_DB));
		entry.setNetConf(getString(jo, KEY_ENTRY_NETCONF));
		entry.setPushNotificationParams(getString(jo, KEY_ENTRY_PUSH));
		String color = getString(jo, KEY_ENTRY_LOADING_BARCOLOR);
		if (color != null) {
			entry.setLoadingBarColor(getColorFromJSON(color));
		}
		color = getString(jo, KEY_ENTRY_LOADING_BGCOLOR);
		if (color != null) {
			entry.setLoadingBgColor(getColorFromJSON(color));
		}
		return entry;
	}

	/**
	 * The value as text (objects and arrays as their JSON), or null when missing or null.
	 */
	private static String getString(JSONObject jo, String key) throws JSONException {
		return jo.isNull(key) ? null : jo.get(key).toString();
	}

	/**
	 * A url without a scheme, e.g. "app.json", is taken relative to a network base url; any other
	 * url is kept as given.
	 */
	private static String resolveUrl(String baseUrl, String url) {
		if (url == null || Uri.parse(url).getScheme() != null || !URLUtil.isNetworkUrl(baseUrl)) {
			return url;
		}
		try {
			return new URL(new URL(baseUrl), url).toString();
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * Scale from page units to view pixels: the page fits the view, or with a crop type fills it
	 * (as CENTER_CROP). For example a 1024x768 page in a 1280x800 view gives min(1.25, 1.04) =
	 * 1.04, or 1.25 when cropped.
	 */
	public static float getPageAnnotationsScale(Page page, int width, int height) {
		int pageWidth = page.getPageWidth();
		int pageHeight = page.getPageHeight();
		if (pageWidth <= 0 || pageHeight <= 0) {
			return 1f;
		}
		float xScale = (float) width / (float) pageWidth;
		float yScale = (float) height / (float) pageHeight;
		return isCropped(page) ? Math.max(xScale, yScale) : Math.min(xScale, yScale);
	}

	/**
	 * Position of the scaled page's top left corner in the view, the page being centred; it is
	 * negative on a cropped side.
	 */
	public static Point getPageAnnotationsOffset(Page page, int width, int height) {
		float scale = getPageAnnotationsScale(page, width, height);
		Point offset = new Point(Math.round((width - page.getPageWidth() * scale) / 2f),
				Math.round((height - page.getPageHeight() * scale) / 2f));
		return offset;
	}

	private static boolean isCropped(Page page) {
		if (page.getColumn() == null || page.getColumn().getDocument() == null) {
			return false;
		}
		Application app = page.getColumn().getDocument().getApplication();
		return app != null && app.getCropType() != TabletizeCropType.UNDEFINEDCROP;
	}

	public static ImageView.ScaleType getScaleTypeFromTabletizeValue(ImageContentMode mode) {
		switch (mode) {
		case scaleToFill:
			return ImageView.ScaleType.FIT_XY;
		case scaleAspectFill:
			return ImageView.ScaleType.CENTER_CROP;
		case center:
			return ImageView.ScaleType.CENTER;
		default:
			return ImageView.ScaleType.FIT_CENTER;
		}
	}

	/**
	 * Type of a page file from its extension, ignoring case; NOVALUE for any other file.
	 */
	public static TabletizePageType getFileType(String filePath) {
		String extension = filePath == null ? null : ResourceUtils.getFileExtension(filePath);
		for (TabletizePageType type : TabletizePageType.values()) {
			if (type.toString().equalsIgnoreCase(extension)) {
				return type;
			}
		}
		return TabletizePageType.NOVALUE;
	}

}
