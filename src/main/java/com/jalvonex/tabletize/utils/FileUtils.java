package com.jalvonex.tabletize.utils;

import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(is, out);
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * The file's text, or null when it can't be read.
	 */
	public static String fileToString(File file) {
		try {
			return inputStreamToString(new FileInputStream(file));
		} catch (IOException e) {
			TabletizeLog.LogError(TAG, "Can not read file: " + e.toString());
			return null;
		}
	}

	/**
	 * Text of an asset given as "file:///android_asset/path".
	 */
	public static String assetFileToString(String assetUrl) throws IOException {
		return inputStreamToString(TabletizeApplication.getContext().getAssets().open(getAssetPath(assetUrl)));
	}

	/**
	 * Copies an asset given as "file:///android_asset/path" to filePath and returns that file.
	 */
	public static File assetToFile(String assetUrl, String filePath) throws IOException {
		InputStream is = TabletizeApplication.getContext().getAssets().open(getAssetPath(assetUrl));
		File file = new File(filePath);
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				copy(is, os);
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		return file;
	}

	/**
	 * Overwrites the file with the text; failures are logged, not thrown.
	 */
	public static void saveStringToFile(String text, File file) {
		ResourceUtils.writeToFile(text, file.getPath());
	}

	/**
	 * True when the path is an existing file, or names a resource already in the resources folder.
	 */
	public static boolean fileExist(String path) {
		if (path == null) {
			return false;
		}
		if (new File(path).exists()) {
			return true;
		}
		String resourcePath = ResourceUtils.getResourcePath(path);
		return resourcePath != null && new File(resourcePath).exists();
	}

	/**
	 * Splits on any of the delimiter characters; empty tokens are dropped, so "1\n2\n" gives
	 * {"1", "2"}.
	 */
	public static String[] SplitStringUsingTokenizer(String text, String delimiters) {
		ArrayList<String> result = new ArrayList<String>();
		if (text != null) {
			StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
			while (tokenizer.hasMoreTokens()) {
				result.add(tokenizer.nextToken());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static void saveSerializableToFile(Serializable object, String filePath) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filePath));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	public static Object readSerializableFromFile(String filePath) throws IOException, ClassNotFoundException {
		FileInputStream fis = new FileInputStream(filePath);
		ObjectInputStream in;
		try {
			in = new ObjectInputStream(fis);
		} catch (IOException e) {
			fis.close();
			throw e;
		}
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	private static String getAssetPath(String assetUrl) {
		return assetUrl.startsWith(BaseConstants.ASSET_PREFIX) ? assetUrl.substring(BaseConstants.ASSET_PREFIX.length()) : assetUrl;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[BaseConstants.BUFFER_SIZE];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
	}

}
