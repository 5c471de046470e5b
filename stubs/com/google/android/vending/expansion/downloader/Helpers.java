// Stand-in for Google Play's APK expansion downloader library (Helpers): not the real library.
// Names and finds the expansion files in the app's obb directory (<external storage>/Android/obb/<package>).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

	/** For example main.3.com.example.app.obb. */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
	}

	/** True when the file is there with exactly fileSize bytes (the app never asks to delete a mismatch). */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		return file.exists() && file.length() == fileSize;
	}
}
