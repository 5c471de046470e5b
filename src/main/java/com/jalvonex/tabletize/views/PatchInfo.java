package com.jalvonex.tabletize.views;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * One high quality patch render: the buffer, the zoomed page size it is drawn for and the part
 * of that zoomed page it covers.
 */
public class PatchInfo {
	public final Bitmap bm;
	public final Point patchViewSize;
	public final Rect patchArea;

	public PatchInfo(Bitmap bm, Point patchViewSize, Rect patchArea) {
		this.bm = bm;
		this.patchViewSize = patchViewSize;
		this.patchArea = patchArea;
	}
}
