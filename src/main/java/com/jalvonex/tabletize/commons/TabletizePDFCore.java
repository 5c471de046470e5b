/*
 * Lazily created singleton whose public wrappers check that a path names an existing, readable
 * file before calling native PDF routines. getPageSize falls back to an empty PointF, and
 * drawPdfPage does nothing, when a check fails.
 */
package com.jalvonex.tabletize.commons;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.File;

public class TabletizePDFCore {
	
	//Singleton instance
	private static TabletizePDFCore mInstance;
	
	//Current pdf data
	private int pageNum = -1;
	private int numPages = -1;
	private String mCurrentFile;

	public float pageWidth;
    public float pageHeight;
 
	private TabletizePDFCore(){
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterward.
	 */
	public static TabletizePDFCore getInstance(){
		if(mInstance == null){
			mInstance = new TabletizePDFCore();
		}
		return mInstance;
	}
	
	//Call to native methods
	
	public PointF getPageSize(int page, String path){
		PointF	retVal;
		
		if(path == null){
			retVal = new PointF();
		} else {
			File f = new File(path);
			if(!f.exists()){
				retVal = new PointF();
			} else if(!f.canRead()){
				retVal = new PointF();
			} else {
				// sizeA[0] becomes the PointF's x and sizeA[1] its y.
				int[] sizeA = getPageSize(path, page);
				retVal = new PointF(sizeA[0], sizeA[1]);
			}
		}
		
		return retVal;
	}
	
	private static native int[] getPageSize(String path, int page);

	/**
	 * A null path or bitmap, or a missing or unreadable file, returns without drawing; otherwise
	 * every size and patch argument goes to drawPage unchanged.
	 */
	public void drawPdfPage(String path, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH){
		if(path == null){
		} else if(bitmap == null){
		} else {
			File f = new File(path);
			if(!f.exists()){
			} else if(!f.canRead()){
			} else {
				drawPage(path, bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
			}
		}
	}
	
	public static native void destroying();
	
	protected static native int openFile(String path);

	protected static native int countPagesInternal();

	protected static native void gotoPageInternal(int localActionPageNum);

	protected static native float getPageWidth();

	protected static native float getPageHeight();

	public static native void drawPage(String path, Bitmap bitmap,
									   int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);


}
