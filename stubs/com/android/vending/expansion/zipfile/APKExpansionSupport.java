// Stand-in for Google Play's APK expansion zip-file library (APKExpansionSupport): not the real
// library. Opens the app's main and patch expansion files from its obb directory as one
// ZipResourceFile.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/** Null when neither file is there; a version of 0 means no such file. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
			throws IOException {
		ZipResourceFile result = null;
		int[] versions = { mainVersion, patchVersion };
		for (int i = 0; i < versions.length; i++) {
			if (versions[i] <= 0)
				continue;
			String path = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, i == 0, versions[i]));
			if (!new File(path).isFile())
				continue;
			if (result == null)
				result = new ZipResourceFile(path);
			else
				result.addPatchFile(path);
		}
		return result;
	}
}
