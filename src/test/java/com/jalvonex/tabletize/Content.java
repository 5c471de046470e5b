package com.jalvonex.tabletize;

import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Content given to the app for a test: the parser reads a cached copy of a JSON file before the
 * bundled one, so a test writes its own copy into the cache before the start.
 */
public final class Content {

	private Content() {
	}

	public static void cache(String name, String text) {
		File file = new File(ResourceUtils.getCachePath(name));
		file.getParentFile().mkdirs();
		ResourceUtils.writeToFile(text, file.getPath());
	}

	/** The bundled document, read as the app reads it. */
	public static JSONObject document() throws Exception {
		return new JSONObject(FileUtils.inputStreamToString(
				RuntimeEnvironment.getApplication().getAssets().open("json/doc1.json")));
	}

	/** The bundled document with the given annotations on its start page (column 0, page 0). */
	public static void startPageAnnotations(JSONArray annotations) throws Exception {
		JSONObject doc = document();
		doc.getJSONArray("columns").getJSONObject(0).getJSONArray("pages").getJSONObject(0)
				.put("annotations", annotations);
		cache("doc1.json", doc.toString());
	}
}
