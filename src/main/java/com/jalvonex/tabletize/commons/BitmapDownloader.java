/*
 * Puts bitmaps into ImageViews, using the shared TabletizeBitmapCache first, then a file at the
 * resource path, and otherwise an AsyncTask download. Each pending load sets a transparent
 * DownloadedBitmap placeholder in the view, and the placeholder holds a weak reference to its
 * task. cancelPotentialDownload reads the placeholder to cancel a task for another URL or to skip
 * a repeat request. onPostExecute reads it to apply a result only while the view still points at
 * the same task. Downloads are sampled to the view's size, saved to the resource path, optionally
 * rounded or bordered, and cached under the path plus the annotation id.
 */
package com.jalvonex.tabletize.commons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class BitmapDownloader {

	/**
	 * Buffer size used by both the network input stream and the in-memory output stream in
	 * downloadBitmap.
	 */
	private static int IO_BUFFER_SIZE = 4 * 1024;

	// Constants

	private static final int HARD_CACHE_CAPACITY = 100;

	public BitmapDownloader() {

	}

	/**
	 * 
	 * @param url
	 *            - url where to download the resource.
	 * @param fillImageView
	 */
	public void download(String url, long annotationId, ImageView fillImageView) {
        // The cache key is the URL with the annotation id appended as decimal text, for example
        // "a.png" with id 12 gives "a.png12", and -1 means no id. Tasks build the same key in
        // onPostExecute, so lookups and stores match.
        String urlKey = url;
        if (annotationId != -1)
            urlKey += annotationId;
		// Downloads the image in the background only if not already downloading
		if (cancelPotentialDownload(url, fillImageView)) {

			// Passing the view lets the cache lookup receive the view's current width and height.
			Bitmap bitmap = getBitmapFromCache(urlKey,
					fillImageView);

			if (null != bitmap && null != fillImageView) {
				fillImageView.setImageBitmap(bitmap);
			} else {
				/* Download only if is not in SD */
				String filename = ResourceUtils.getResourcePath(url);
				// downloadBitmap saves each downloaded image to this same resource path, so a
				// second request for a URL is served from disk through load.
				File file = new File(filename);

				if (file.exists()) {
					load(filename, annotationId, fillImageView);
				} else {
					// Plain request, so the task caches its result and skips every rounding and
					// border step.
					final BitmapDownloaderTask task = new BitmapDownloaderTask(
							url, annotationId, fillImageView, BitmapDownloaderTask.CACHE_YES,
							BitmapDownloaderTask.RATIUS_NOROUND,
							BitmapDownloaderTask.RATIUS_NOCOLOR,
							BitmapDownloaderTask.RATIUS_NOBORDER, false);
					// The placeholder is what links the view to the task for later cancellation
					// and for the result check in onPostExecute.
					DownloadedBitmap downloadedDrawable = new DownloadedBitmap(
							task);

					if (null != fillImageView) {
						fillImageView.setImageDrawable(downloadedDrawable);
					}
					// Parameters are the URL, then width and height as decimal strings, in the
					// order doInBackground passes them to downloadBitmap.
					task.execute(new String[] { url,
							"" + fillImageView.getWidth(),
							"" + fillImageView.getHeight() });
				}

			}
		}
	}

	/**
	 * 
	 * @param url
	 *            - url where to download the resource.
	 * @param fillImageView
	 * @param radius
	 *            if > 0 then apply the radius
	 * @param colorBoder
	 *            color of border to apply if widthBoder>0
	 * @param widthBorder
	 *            if >0 then apply border of width = widthBorder
	 * @param backComposite
	 *            if true then the image is also passed through the rounding step
	 */
	public void download(String url, long annotationId, ImageView fillImageView,
			float radius, int colorBoder, int widthBorder, boolean backComposite) {
        String urlKey = url;
        if (annotationId != -1)
            urlKey += annotationId;
		// Downloads the image in the background only if not already downloading
		if (cancelPotentialDownload(url, fillImageView)) {

			Bitmap bitmap = getBitmapFromCache(urlKey,
					fillImageView);
			if (null != bitmap && null != fillImageView) {
 
				// Same condition as in onPostExecute: rounding runs when there is a positive
				// radius or border width, or when backComposite is set.
				if ((radius > 0) || widthBorder > 0 || backComposite) {
					Bitmap bm = BitmapUtils.getRoundedCornerBitmap(bitmap,
							radius, colorBoder, widthBorder, backComposite);

					fillImageView.setImageBitmap(bm);
				} else
					fillImageView.setImageBitmap(bitmap);

			} else {
				/* Download only if is not in SD */
				String filename = ResourceUtils.getResourcePath(url);
				File file = new File(filename);

				if (file.exists()) {
					load(filename, annotationId, fillImageView, radius, colorBoder,
							widthBorder, backComposite);
				} else {

					// The fourth argument is true, so the task caches its result after applying
					// the rounding and border settings.
					final BitmapDownloaderTask task = new BitmapDownloaderTask(
							url, annotationId, fillImageView, true, radius, colorBoder,
							widthBorder, backComposite);
					DownloadedBitmap downloadedDrawable = new DownloadedBitmap(
							task);

					if (null != fillImageView) {
						fillImageView.setImageDrawable(downloadedDrawable);
					}
					task.execute(new String[] { url,
							"" + fillImageView.getWidth(),
							"" + fillImageView.getHeight() });
				}
			}
		}
	}
	
	/**
	 * Decodes the whole file at full resolution in ARGB_8888, with no sampling and no cache.
	 * BitmapFactory returns null when the file is missing or can't be decoded.
	 */
	public Bitmap getBitmapFromSD(String resPath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(resPath, options);

		return bitmap;
	}
	

    /**
     * Works like the plain load, but the task decodes at full resolution because sampling is
     * turned off.
     */
    public void loadNoSampling(String filename, long annotationId, ImageView fillImageView) {
        String urlKey = filename;
        if (annotationId != -1)
            urlKey += annotationId;
        if (cancelPotentialDownload(filename, fillImageView)) {

            // No view is passed, so the cache receives a size of (0,0).
            Bitmap bitmap = getBitmapFromCache(urlKey, null);

            if (null != bitmap && null != fillImageView) {
                fillImageView.setImageBitmap(bitmap);
            } else {
                final BitmapDownloaderTask task = new BitmapDownloaderTask(filename, annotationId,
                    fillImageView, BitmapDownloaderTask.CACHE_YES, BitmapDownloaderTask.RATIUS_NOROUND,
                    BitmapDownloaderTask.RATIUS_NOCOLOR, BitmapDownloaderTask.RATIUS_NOBORDER, false);

                DownloadedBitmap downloadedDrawable = new DownloadedBitmap(task);

                if (null != fillImageView) {
                    if (fillImageView.getDrawable() != null && fillImageView.getDrawable() instanceof BitmapDrawable) {
                        fillImageView.setImageBitmap(null);
                    }
                    fillImageView.setImageDrawable(downloadedDrawable);
                }
                // This must be set before execute, because doInBackground reads the flag on the
                // worker thread.
                task.setIsSamplingEnabled(false);
                task.execute(new String[] { filename, "" + fillImageView.getWidth(),
                    "" + fillImageView.getHeight() });
            }
        }
    }
    
	/**
	 * 
	 * @param filename - path of the resource.
	 * @param fillImageView
	 */
	public void load(String filename, long annotationId, ImageView fillImageView) {
        // There is no disk check here, because downloadBitmap itself decodes paths that
        // ResourceUtils.isLocalPath accepts.
        String urlKey = filename;
        if (annotationId != -1)
            urlKey += annotationId;
		// Downloads the image in the background only if not already downloading
		if (cancelPotentialDownload(filename, fillImageView)) {

			Bitmap bitmap = getBitmapFromCache(urlKey,
					fillImageView);

			if (null != bitmap && null != fillImageView) {
				fillImageView.setImageBitmap(bitmap);
			} else {
				final BitmapDownloaderTask task = new BitmapDownloaderTask(
						filename, annotationId, fillImageView, BitmapDownloaderTask.CACHE_YES,
						BitmapDownloaderTask.RATIUS_NOROUND,
						BitmapDownloaderTask.RATIUS_NOCOLOR,
						BitmapDownloaderTask.RATIUS_NOBORDER, false);

				DownloadedBitmap downloadedDrawable = new DownloadedBitmap(task);

				if (null != fillImageView) {
					if(fillImageView.getDrawable()!=null && fillImageView.getDrawable() instanceof BitmapDrawable){
						 fillImageView.setImageBitmap(null); // clearing when recycled
					}
					fillImageView.setImageDrawable(downloadedDrawable);
				}
				task.execute(new String[] { filename,
						"" + fillImageView.getWidth(),
						"" + fillImageView.getHeight() });
			}
		}
	}

	/**
	 * 
	 * @param filename
	 *            - path of the resource.
	 * @param fillImageView
	 * @param radius
	 *            if > 0 then apply the radius
	 * @param colorBoder
	 *            color of border to apply if widthBoder>0
	 * @param widthBorder
	 *            if >0 then apply border of width = widthBorder
	 * @param backComposite
	 *            if true then the image is also passed through the rounding step
	 */
	public void load(String filename, long annotationId, ImageView fillImageView,
			float radius, int colorBoder, int widthBorder, boolean backComposite) {
        String urlKey = filename;
        if (annotationId != -1)
            urlKey += annotationId;
		// Downloads the image in the background only if not already downloading
		if (cancelPotentialDownload(filename, fillImageView)) {

			Bitmap bitmap = getBitmapFromCache(urlKey,
					fillImageView);
			if (null != bitmap && null != fillImageView) {
				if ((radius > 0) || widthBorder > 0 || backComposite) {
					Bitmap bm = BitmapUtils.getRoundedCornerBitmap(bitmap,
							radius, colorBoder, widthBorder, backComposite);
					fillImageView.setImageBitmap(bm);
				} else
					fillImageView.setImageBitmap(bitmap);
					

			} else {
				final BitmapDownloaderTask task = new BitmapDownloaderTask(
						filename, annotationId, fillImageView, true, radius, colorBoder,
						widthBorder, backComposite);

				DownloadedBitmap downloadedDrawable = new DownloadedBitmap(task);

				if (null != fillImageView) {
					if(fillImageView.getDrawable()!=null && fillImageView.getDrawable() instanceof BitmapDrawable){
                        fillImageView.setImageBitmap(null); // clear when recycled
                    }
					fillImageView.setImageDrawable(downloadedDrawable);
				}
				// The view size is read once, after the placeholder is set, and passed to the task
				// as the target size for sampling.
				final int sWidth = fillImageView.getWidth();
				final int sHeight = fillImageView.getHeight();
				task.execute(new String[] { filename, "" + sWidth, "" + sHeight });
			}
		}
	}

	/** Image asyncTask LOADING */
	class BitmapDownloaderTask extends AsyncTask<String, Integer, Bitmap> {
        /**
         * The -1 sentinels switch features off, because every check is "> 0". Any non-positive
         * radius or width has the same effect.
         */
        public static final float RATIUS_NOROUND = -1;
        public static final int RATIUS_NOCOLOR = -1;
        public static final int RATIUS_NOBORDER = -1;
        public static final boolean CACHE_NO = false;
        public static final boolean CACHE_YES = true;

        /**
         * When true, decoding uses BitmapUtils.calculateInSampleSize against the requested width
         * and height. When false, inSampleSize stays 1.
         */
        private boolean mIsSamplingEnabled = true;

        private float roundRatius;
        private int colorBorder;
        private int widthBorder;
        /**
         * Receives the backComposite argument and forces the rounding pass even with no radius and
         * no border.
         */
        private boolean isTableView;
        private String murl;
        private long mAnnotationId;

        /**
         * Held weakly so a pending task doesn't keep the view alive. It may be cleared before
         * onPostExecute, which then does nothing.
         */
        private final WeakReference<ImageView> imageViewReference;
		private boolean cacheImage;

        public BitmapDownloaderTask(String url, long annotationId, ImageView mfillImageView,
                boolean cache, float roundRatius, int colorBorder, int width, boolean isTableView) {

            imageViewReference = new WeakReference<ImageView>(mfillImageView);
            murl = url;
            cacheImage = cache;
            mAnnotationId = annotationId;
            this.roundRatius = roundRatius;
            this.colorBorder = colorBorder;
            widthBorder = width;
            this.isTableView = isTableView;
        }

        public String getUrl() {
            return murl;
        }

		/**
		 * Decodes the image from a local path or downloads it, sampled to the
		 * given size. Downloaded images are saved for later use.
		 * @param url The path or URL of the image.
		 * @param swidth The target width.
		 * @param sheight The target height.
		 */
		private Bitmap downloadBitmap(String url, String swidth, String sheight) {
			// Uses a two-pass decode: the first pass reads only the bounds to choose inSampleSize,
			// and the second decodes pixels. An existing local file is returned directly without
			// being saved. Anything else is read fully into memory, decoded twice from the byte
			// array, and written to the resource path. An IOException is logged and the method
			// returns null.
			InputStream in = null;
			BufferedOutputStream out = null;
			// The strings come from View.getWidth and getHeight, so they are always integers. A
			// view that isn't laid out yet gives 0.
			int width = Integer.parseInt(swidth);
			int height = Integer.parseInt(sheight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // Only getting the dimensions
			// A local path whose file does not exist falls through to the network branch below.
			if (ResourceUtils.isLocalPath(url)) {
				File f = new File(url);
				if (f.exists()) {
					options.inJustDecodeBounds = true; // only getting the
														// dimensions

					BitmapFactory.decodeFile(url, options);

					int scale = 1;

					if (mIsSamplingEnabled) {
						scale = BitmapUtils.calculateInSampleSize(options,
								width, height);
					}
					// With a scale of 4, for example, the decode yields a quarter of the width and
					// height, which is one sixteenth of the pixels.
					options.inSampleSize = scale;
					// Must be reset, or the second decode would again return only bounds and no
					// bitmap.
					options.inJustDecodeBounds = false;

					Bitmap bitmap = BitmapFactory.decodeFile(url, options);
					return bitmap;
				}
			}
			try {
				in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
                int b;
                // Reads byte by byte, while BufferedInputStream groups the actual network reads
                // into 4 KB chunks.
                while((b = in.read()) != -1) {
                    out.write(b);
                }
				// Flushing pushes the last buffered bytes into dataStream before toByteArray
				// copies it.
				out.flush();

				final byte[] dataAsBytes = dataStream.toByteArray();
				options.inJustDecodeBounds = true; // only getting the
													// dimensions
				BitmapFactory.decodeByteArray(dataAsBytes, 0,
                    dataAsBytes.length, options);

				int scale = 1;

				if (mIsSamplingEnabled) {
					scale = BitmapUtils.calculateInSampleSize(options, width,
							height);
				}
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				Bitmap output = BitmapFactory.decodeByteArray(dataAsBytes, 0, dataAsBytes.length,
					options);

				/** save it for later use */
				BitmapUtils.saveBitmap(ResourceUtils.getResourcePath(url), output);

				return output;

			} catch (IOException e) {
				TabletizeLog.LogError("DownloadImage", "Could not load Bitmap from: " + url);
			} finally {
				// Closes both streams on success and on failure. Close errors are printed and do
				// not change the return value.
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * Loads the image in the background.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// params holds the URL or path, width and height, as built by the execute calls above.
			return downloadBitmap(params[0], params[1], params[2]);
		}

		/** Invoked after "doInBackground" to set image on the ImageView. */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A cancelled task discards its result.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				// If the view was reused for another request, its placeholder points at a
				// different task, so this result is dropped.
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Change bitmap only if this process is still associated with
				// it
				if (this == bitmapDownloaderTask && imageView != null) {

					if ((roundRatius > 0) || widthBorder > 0 || isTableView) {
						Bitmap roundedBitmap = BitmapUtils
								.getRoundedCornerBitmap(bitmap, roundRatius,
										colorBorder, widthBorder, isTableView);
						imageView.setImageBitmap(roundedBitmap);

						// The cached value for this branch is the rounded bitmap, under the same
						// key format the lookups use.
						if (cacheImage) {
                            String urlKey = murl;
                            if (mAnnotationId != -1)
                                urlKey += mAnnotationId;
							addBitmapToCache(urlKey, roundedBitmap);
						}

					} else {
						imageView.setImageBitmap(bitmap);
					}

					if (cacheImage) {
                        String urlKey = murl;
                        if (mAnnotationId != -1)
                            urlKey += mAnnotationId;
						// addBitmapToCache ignores a null bitmap, so a failed download stores
						// nothing.
						addBitmapToCache(urlKey, bitmap);
					}

				}
			}
		}

		/**
		 * Whether to sample the image down to the requested size.
		 * Defaults to true.
		 * 
		 * @param enable
		 */
		public void setIsSamplingEnabled(boolean enable) {
			mIsSamplingEnabled = enable;
		}

	}

	/**
	 * Transparent placeholder drawable that stays in the view during loading and weakly references
	 * its task.
	 */
	class DownloadedBitmap extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedBitmap(BitmapDownloaderTask bitmapDownloaderTask) {

			super(Color.TRANSPARENT);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * Returns null for a null view, for a drawable that is not a placeholder, or when the task has
	 * been collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView img) {
		if (img != null) {
			Drawable drawable = img.getDrawable();
			if (drawable instanceof DownloadedBitmap) {
				DownloadedBitmap downloadedDrawable = (DownloadedBitmap) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Returns true when the caller should start loading. If the view is pending "a.png" and
	 * "b.png" is requested, the old task is cancelled with interruption and the result is true. A
	 * repeat "a.png" returns false. The check compares only URLs, not annotation ids.
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.getUrl();
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * On OutOfMemoryError the whole shared cache is invalidated, and this bitmap is not stored.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		try {
			if (bitmap == null)
				return;
			TabletizeBitmapCache.getSharedCache(TabletizeApplication.getContext()).addBitmapToAllCache(
					key, bitmap);
		} catch (java.lang.OutOfMemoryError e) {
			clearCache();
		}
	}

	/**
	 * A null key returns null. Without a view the size passed is (0,0).
	 */
	public Bitmap getBitmapFromCache(String key, View view) {
		if (key == null)
			return null;
		Point size = new Point(0,0);
		if(view!=null){
			size = new Point(view.getWidth(),view.getHeight());
		}
		return TabletizeBitmapCache.getSharedCache(TabletizeApplication.getContext())
				.getBitmapFromAllCache(key, true, size);
	}
	
	public void clearCache() {
		TabletizeBitmapCache.getSharedCache(TabletizeApplication.getContext()).invalidateCache();
	}

}
