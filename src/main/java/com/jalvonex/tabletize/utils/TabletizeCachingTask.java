/*
 * Runs as a worker loop that takes image paths from a blocking queue and, for graphic resources on
 * disk that the shared bitmap cache's disk cache does not hold yet, decodes the file and adds the
 * bitmap to all cache levels.
 */
package com.jalvonex.tabletize.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.commons.TabletizeBitmapCache;
import com.jalvonex.tabletize.logger.TabletizeLog;

import java.io.File;
import java.util.concurrent.BlockingQueue;

public class TabletizeCachingTask implements Runnable {
	private BlockingQueue<String> mCachingQueue = null;
	
	public TabletizeCachingTask(BlockingQueue<String> queue) {
		mCachingQueue = queue;
	}
	
	@Override
	public void run() {
		
		if (mCachingQueue == null) {
			throw new IllegalStateException("no queue setted!");
		}
		
		// An interrupt while waiting in take() ends the loop; paths that fail a check are skipped
		// without any log.
		while (true) {
			try {
				TabletizeLog.LogDebug("CachingTask","waiting for queue........");
				String imagePath = mCachingQueue.take();
				
				if (imagePath != null && ResourceUtils.isGraphicResource(imagePath)) {
					
					if ((new File(imagePath)).exists() && !TabletizeBitmapCache.getSharedCache(TabletizeApplication.getContext()).diskCacheContainsKey(imagePath)) {
						
						TabletizeLog.LogDebug("CachingTask","caching " + imagePath + " ........");
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						
						Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
						
						// decodeFile returns null for files it cannot decode, and those are left
						// uncached.
						if (bm != null) {
							TabletizeBitmapCache.getSharedCache(TabletizeApplication.getContext()).addBitmapToAllCache(imagePath, bm);
						}
					}
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
