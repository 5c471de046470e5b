package com.jalvonex.tabletize;

/**
 * Description of one APK expansion file the app expects: main or patch, its version and its size
 * in bytes, as checked against the file delivered on the storage.
 */
public class TabletizeXAPKFile {

	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;

	public TabletizeXAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}

}
