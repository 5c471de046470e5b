package com.jalvonex.tabletize.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DiskLruCache is static, so every instance shares it. Constructing a new instance reopens it
 * in that instance's folder for all of them.
 */
public class TabletizeDiskCache {
	private static DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 70;
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	private static final String TAG = "DiskLruImageCache";

	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	
	/**
	 * Index 0 is the only value slot, since VALUE_COUNT is 1. The stream is closed even when
	 * compress throws.
	 */
	private boolean writeBitmapToFile( Bitmap bitmap,	DiskLruCache.Editor editor ) throws IOException, FileNotFoundException {
	   OutputStream  out = null;
	   try {
	  out = new BufferedOutputStream( editor.newOutputStream( 0 ), IO_BUFFER_SIZE );
	  return bitmap.compress( mCompressFormat, mCompressQuality, out );
	   } finally {
	  if ( out != null )  out.close();
	   }
	}


	private   File getDiskCacheDir(Context context, String uniqueName) { 
		return uniqueName != null ? new File(context.getCacheDir(), uniqueName) : context.getCacheDir();
	}

	/**
	 * Opens the disk cache in the given subfolder of the app cache dir.
	 */
	public TabletizeDiskCache( Context context, String uniqueName, int diskCacheSize,
			Bitmap.CompressFormat compressFormat, int quality ) {

		try {
			final File diskCacheDir = getDiskCacheDir(context, uniqueName);
			// If open fails, mDiskCache stays as before (closed), which is null on first use. Every later
			// method that calls checkDiskCache then depends on it being non-null.
			if ( mDiskCache != null && !mDiskCache.isClosed() ) {
				mDiskCache.close();
			}
			mDiskCache = DiskLruCache.open( diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize );
			mCompressFormat = compressFormat;
			mCompressQuality = quality;
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Adding a new file (image or page) to the cache
	 * @param key the identifier of the image to cache. In the folder structure it will be the file name.
	 * @param data the bitmap to cache
	 */
	public void  put( String key, Bitmap data ) {

		checkDiskCache();
		String diskCacheKey = Uri.parse( key ).getLastPathSegment()
				.replace("_", "")
				.replace(" ", "")
				.replace("~", "")
				.replace("-", "")
				.replace(".", "")
				.replace("@", "")
				.replace("x", "")
				.replace("+", "")
				.toLowerCase();

		DiskLruCache.Editor editor = null;
		try {
			editor = mDiskCache.edit( diskCacheKey );
			// edit returns null while another edit of the same key is open. In that case this put
			// is skipped.
			if ( editor == null ) {
				return;
			}

			if( writeBitmapToFile( data, editor ) ) {
				checkDiskCache();
				mDiskCache.flush();
				// Commit only after a complete write. A failed compress or IO error aborts, so no
				// partial entry stays in the cache.
				editor.commit();
			} else {
				editor.abort();
			}   
		} catch ( IOException e ) {
			try {
				if ( editor != null ) {
					editor.abort();
				}
			} catch ( IOException ignored ) {
			}
		}   
	}

	/**
	 * Get a cached bitmap
	 * @param key the identifier of the file in cache
	 * @param returnThumbnail if true, the bitmap is decoded downsampled to reqSize, if false at full size
	 * @param reqSize requested size of bitmap
	 * @return the bitmap if cached or NULL if not in cache
	 */
	public Bitmap getBitmap( String key, boolean returnThumbnail, Point reqSize ) {

		checkDiskCache();
		
		String lastPath = Uri.parse( key ).getLastPathSegment();
		
		if (lastPath == null) return null;
		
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
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get( diskCacheKey.toLowerCase() );

			if ( snapshot == null ) { 							
				return null;
			}

			final InputStream in = snapshot.getInputStream( 0 );
			if ( in != null ) {				
				final BufferedInputStream buffIn = 
						new BufferedInputStream( in, IO_BUFFER_SIZE );
				if ( returnThumbnail == false) {
					bitmap = BitmapFactory.decodeStream( buffIn );
				} else {
					// A thumbnail request without reqSize returns null.
					if (reqSize != null) {
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						// mark the start so the stream can be read again after decoding the bounds
						buffIn.mark(Integer.MAX_VALUE);
						// This first pass reads only the dimensions, which calculateInSampleSize
						// needs.
						BitmapFactory.decodeStream(buffIn, null, opts);
						// Rewinds to the marked start so the second decode sees the full image
						// data.
						buffIn.reset();
						opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, reqSize.x, reqSize.y);
						opts.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeStream(buffIn, null, opts);
					}
				}
				buffIn.close();
			}   
		}catch ( IOException e ) {
			e.printStackTrace();
		}finally {
			if ( snapshot != null ) { 
				snapshot.close();
			}
		}
		return bitmap;
	}

	/**
	 * Check if a given key is already in cache
	 * @param key the identifier of the file in cache
	 */
	public boolean containsKey( String key ) {

		checkDiskCache();
		String diskCacheKey = Uri.parse( key ).getLastPathSegment()
				.replace("_", "")
				.replace("~", "")
				.replace(" ", "")
				.replace("-", "")
				.replace(".", "")
				.replace("@", "")
				.replace("x", "")
				.replace("+", "")
				.toLowerCase();

		DiskLruCache.Snapshot snapshot = null;
		boolean contained = false;
		try {
			snapshot = mDiskCache.get( diskCacheKey );
			contained = snapshot != null;
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			if ( snapshot != null ) {
				snapshot.close();
			}
		}

		return contained;
	}

	/**
	 * Closes the cache.
	 */
	public void closeCache() {
		checkDiskCache();
		try {
			mDiskCache.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears the entire local disk cache
	 */
	public void clearCache() {
		checkDiskCache();

		try {
			// delete() closes the cache and removes its files. The next call reopens it through
			// checkDiskCache.
			mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	/**
	 * Remove an element from the LRU cache
	 * @param key the identifier of the file in cache
	 */
	public void removeFromCache(String key) {
		try {
			checkDiskCache();
			String diskCacheKey = Uri.parse( key ).getLastPathSegment()
					.replace("_", "")
					.replace("~", "")
					.replace(" ", "")
					.replace("-", "")
					.replace(".", "")
					.replace("@", "")
					.replace("x", "")
					.replace("+", "")
					.toLowerCase();
			mDiskCache.remove( diskCacheKey );
		} catch(Exception e) {
			
		}
	}


	private static class Utils {
		public static boolean isExternalStorageRemovable() {
			// Before Gingerbread, external storage is assumed removable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				return Environment.isExternalStorageRemovable();
			}
			return true;
		}

		public static File getExternalCacheDir(Context context) {
			if (hasExternalCacheDir()) {
				return context.getExternalCacheDir();
			}

			// Before Froyo we need to construct the external cache dir ourselves
			final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
			return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}

		public static boolean hasExternalCacheDir() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		}
	}

	/**
	 * Reopens a closed cache in the same folder and with the same size limit it had before.
	 */
	public void checkDiskCache() {
		if (mDiskCache.isClosed()) {
			File diskCacheDir = mDiskCache.getDirectory();

			try {
				mDiskCache = DiskLruCache.open( diskCacheDir, APP_VERSION, VALUE_COUNT, mDiskCache.getMaxSize() );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}
}
