/*
 * Caches bitmaps in memory and on disk under a key built from the last path segment of the given
 * key, and keeps a reference count per key. The memory cache is an LruCache sized to a quarter of
 * the app's memory class. Each memory insert also writes to the TabletizeDiskCache when that key
 * isn't stored there yet. Counts go up on each insert and down on eviction or in
 * removeBitmapFromCache; getSharedCache creates the single instance on first call and must come
 * before any use.
 */
package com.jalvonex.tabletize.commons;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.util.LruCache;

import java.util.HashMap;

public class TabletizeBitmapCache {
	private static LruCache<String, Bitmap> mCache;
	/**
	 * Number of inserts per normalized key; a key leaves the map when its count reaches 0.
	 */
	private static HashMap<String, Integer> mBitmapReferences;
	
	private static TabletizeBitmapCache mInstance;

	private static TabletizeDiskCache mDiskCache;

	private static final boolean enableMemCache = true;
	
	private static void initCache(Context ctx) {
		mInstance = new TabletizeBitmapCache(ctx);
	}

	private TabletizeBitmapCache(Context ctx) {
		int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		
		// Use 1/4th of the memory class for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 4;
		// Example: a memory class of 64 gives 1024 * 1024 * 64 / 4 = 16,777,216 bytes, and sizeOf
		// measures each bitmap in bytes of pixel rows.
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}

			
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
								
				super.entryRemoved(evicted, key, oldValue, newValue);
				
				// Only evictions decrement here. An explicit remove reports evicted false, so
				// removeBitmapFromCache, which has already decremented, is not counted twice.
				// evictAll does report evictions, so invalidateCache lowers each count by one.
				if(evicted && mBitmapReferences.containsKey(key)){
					
					int refCount = mBitmapReferences.get(key);
					refCount--;
					
					if(refCount <= 0){
						mBitmapReferences.remove(key);
					}else
						mBitmapReferences.put(key, refCount);						
				}
					
			}
			
		};
		
		mDiskCache = new TabletizeDiskCache(ctx, null, Integer.MAX_VALUE, Bitmap.CompressFormat.PNG, 0);
		
		mBitmapReferences = new HashMap<String, Integer>();
	}

	/**
	 * checkDiskCache runs on every call, not only when the cache is created.
	 */
	public static TabletizeBitmapCache getSharedCache(Context ctx) {
		if (mInstance == null) {
			initCache(ctx);
		}
		
		// let the disk cache check its state
		checkDiskCacheState();
		
		return mInstance;
	}
	
	private Bitmap getBitmapFromDiskCache(String key, boolean samplesize, Point reqSize) {
		Bitmap result = mDiskCache.getBitmap(key, samplesize, reqSize);

		return result;
	}
	
	private void addBitmapToDiskCache(String key, Bitmap bm) {
		mDiskCache.put(key, bm);
	}

	public boolean memCacheContainsKey(String key){
		String diskCacheKey = Uri.parse(key).getLastPathSegment()
				   .replace("_", "")
				   .replace("~", "")
				   .replace(" ", "")
				   .replace("-", "")
				   .replace(".", "")
				   .replace("@", "")
				   .replace("x", "")
				   .replace("+", "")
				   .toLowerCase();
					
		boolean contained = false;
		if(enableMemCache){
			try{
				Bitmap snapshot = mCache.get(diskCacheKey);
				if(snapshot != null)
					contained = true;
				else
					contained = false;
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return contained;	
	}
	
	public boolean diskCacheContainsKey(String key){
		return mDiskCache.containsKey(key);
	}
	
	/**
	 * Memory is tried first, then disk with the key as given; a disk hit is copied into memory,
	 * which also raises its reference count.
	 */
	public Bitmap getBitmapFromAllCache(String key, boolean samplesize, Point reqSize) {
		Bitmap result = getBitmapFromMemCache(key, samplesize, reqSize);
		if (result == null) {
			result = getBitmapFromDiskCache(key, samplesize, reqSize);
			if (result != null) {
				addBitmapToMemoryCache(key, result);
			}
		}
		return result;
	}
	
	private Bitmap getBitmapFromMemCache(String key, boolean samplesize, Point reqSize) {
		if (enableMemCache) {
			String lastPath   = Uri.parse(key).getLastPathSegment();
			// A key without a path segment counts as a miss.
			if(lastPath == null)
				return null;
			String diskCacheKey = lastPath
								   .replace("_", "")
								   .replace("~", "")
								   .replace(" ", "")
								   .replace("-", "")
								   .replace(".", "")
								   .replace("@", "")
								   .replace("x", "")
								   .replace("+", "")
								   .toLowerCase();
			
			Bitmap bitmap = mCache.get(diskCacheKey);
			return bitmap;
		}
		
		return null;
	}
	
	public void addBitmapToAllCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			String diskCacheKey = Uri.parse(key).getLastPathSegment()
									   .replace("_", "")
									   .replace("~", "")
									   .replace(" ", "")
									   .replace("-", "")
									   .replace(".", "")
									   .replace("@", "")
									   .replace("x", "")
									   .replace("+", "")
									   .toLowerCase();
			
			mCache.put(diskCacheKey, bitmap);
			
			int refCount = 0;
			
			// A missing count starts from 0, so the first insert stores 1.
			if(mBitmapReferences.containsKey(diskCacheKey)){
				refCount = mBitmapReferences.get(diskCacheKey);
			}
			
			refCount++;
			
			mBitmapReferences.put(diskCacheKey, refCount);
			
			// The disk is written only when the normalized key is absent, so a new bitmap put
			// under an existing key leaves the older disk copy in place.
			if (!mDiskCache.containsKey(diskCacheKey)) {			
				
				addBitmapToDiskCache(diskCacheKey, bitmap);
			}
		}
	}
	// also writes the bitmap to the disk cache if it isn't there yet
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (enableMemCache) {			
			if (key != null && bitmap != null) {
				String diskCacheKey = Uri.parse(key).getLastPathSegment()
						   .replace("_", "")
						   .replace("~", "")
						   .replace(" ", "")
						   .replace("-", "")
						   .replace(".", "")
						   .replace("@", "")
						   .replace("x", "")
						   .replace("+", "")
						   .toLowerCase();
	
				mCache.put(diskCacheKey, bitmap);
				
				int refCount = 0;
				
				if(mBitmapReferences.containsKey(diskCacheKey)){
					refCount = mBitmapReferences.get(diskCacheKey);
				}
				
				refCount++;
				
				mBitmapReferences.put(diskCacheKey, refCount);
				
				if (!mDiskCache.containsKey(diskCacheKey)) {			
					addBitmapToDiskCache(diskCacheKey, bitmap);
				}
			}
		}
	}
	
	/**
	 * Lowers the count, but removes the entry from both caches whatever count is left; a key that
	 * was never added reaches -1 and is simply dropped from the map.
	 */
	public void removeBitmapFromCache(String key) {
		
		String diskCacheKey = Uri.parse(key).getLastPathSegment()
									   .replace("_", "")
									   .replace("~", "")
									   .replace(" ", "")
									   .replace("-", "")
									   .replace(".", "")
									   .replace("@", "")
									   .replace("x", "")
									   .replace("+", "")
									   .toLowerCase();
		int refCount = 0;
		if(mBitmapReferences.containsKey(diskCacheKey)){
			refCount = mBitmapReferences.get(diskCacheKey);
		}
		
		refCount--;
		if(refCount <= 0){
			mBitmapReferences.remove(diskCacheKey);
		}else
			mBitmapReferences.put(diskCacheKey, refCount);
		
			mCache.remove(diskCacheKey);
			
			mDiskCache.removeFromCache(diskCacheKey);
	}

	/**
	 * Empties only memory; disk contents stay.
	 */
	public void invalidateCache() {
		if (enableMemCache) {
			mCache.evictAll();
		}
	}
	
	public void invalidateDiskCache() {
		mDiskCache.clearCache();
	}

	public int hitCount() {
		return mCache.hitCount();
	}

	
	private static void checkDiskCacheState() {
		mDiskCache.checkDiskCache();
	}
}
