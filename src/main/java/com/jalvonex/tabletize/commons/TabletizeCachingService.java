/*
 * Renders PDF pages to PNG files in the background before they are shown. onStartCommand creates
 * one executor on first use and reuses it. If the intent carries a PDF path, it queues a render of
 * that PDF's first page. With no path, a helper thread walks the current application's pages and
 * queues one render per PDF page. The application and its page list sit in static fields guarded
 * by the class lock, and terminated() releases them once shutdownNow from onDestroy or stopService
 * has stopped the pool.
 */
package com.jalvonex.tabletize.commons;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This service is to cache content, i.e. render pdf pages before they are loaded
 *
 */
public class TabletizeCachingService extends Service {

	private static final String TAG = "TabletizeCachingService";

	/**
	 * Core and maximum pool size are both 1, so renders run one at a time, and the keep-alive time
	 * has no effect because no thread ever exceeds the core size.
	 */
	public static class Constants {
		public static final String KEY_EXTRA_PDFTOCACHE = "pdfPath";

		public static final int CORE_POOL_SIZE = 1;
		public static final int MAX_POOL_SIZE = 1;
		public static final int KEEP_ALIVE_TIME_MILLIS = 100;

		public static final String KEY_EXTRA_CACHEPATH = "cachePath";
	}


	public static class CachingThreadPoolExecutor extends ThreadPoolExecutor {

		public CachingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		/**
		 * Runs after shutdown once no task remains. It takes the same class lock as the
		 * page-walking thread, so the shared application and page list are not freed while that
		 * thread is still iterating them.
		 */
		protected void terminated() {
			super.terminated();
			synchronized (TabletizeCachingService.class) {
			if (mApp != null) {
				mApp.free();
			}
			mApp = null;
			if (mPages != null) {
				mPages.clear();
			}
			mPages = null;
			}
		}

	}

	private CachingThreadPoolExecutor mCacheExecutor;

	private static ArrayList<Page> mPages;

	private static Application mApp;

	public CachingThreadPoolExecutor getExecutor() {
		return mCacheExecutor;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mCacheExecutor == null) {
			// Every later start command feeds this same single-worker executor.
			mCacheExecutor = new CachingThreadPoolExecutor(Constants.CORE_POOL_SIZE, Constants.MAX_POOL_SIZE, Constants.KEEP_ALIVE_TIME_MILLIS, TimeUnit.MILLISECONDS, new LifoBlockingDeque<Runnable>());
		}

		/**
		 * If a pdf file is passed, its first page is rendered to the page cache;
		 * otherwise all pdf pages of the current application are rendered
		 */
		String pdfFilePath = intent.getStringExtra(Constants.KEY_EXTRA_PDFTOCACHE);
		if (pdfFilePath != null) {
			File pdfFile = new File(pdfFilePath);
			if (pdfFile.exists()) {
				// Example: "/sdcard/docs/report.pdf" gives filename "report.pdf", dot 6, extension
				// "pdf" and cache name "report.png", rendered from page index 0.
				Uri fileUri = Uri.parse(pdfFilePath);
				String filename = fileUri.getLastPathSegment();
				int dot = filename.lastIndexOf(".");
				String extension = filename.substring(dot + 1);

				if (extension.trim().equalsIgnoreCase("pdf")) {
					final String pagePath = ResourceUtils.getPageCachePath(filename.substring(0, dot) + ".png");
					final File file = new File(pagePath);
					Thread r = new Thread() {

						@Override
						public void run() {
							// The existence check runs when the task executes, not when it is
							// queued, so a repeated request for an already finished page renders
							// nothing.
							if (!file.exists()) {
								try {
									File pdfFile = new File(pdfFilePath);
									if (pdfFile.exists()) {
										TabletizeActivity.renderPage(pdfFilePath, pagePath, 0);
										TabletizeApplication.enqueuePageFileCache(pagePath);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					};
					r.setPriority(Thread.MIN_PRIORITY);
					mCacheExecutor.execute(r);
				}
			}
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Only the queuing happens inside the lock; the renders themselves run later
					// on the executor thread.
					synchronized (TabletizeCachingService.class) {
					TabletizeApplication app = (TabletizeApplication) getApplication();
					mApp = app.getCurrentApplication();
					if (mApp == null) return;
					mPages = (ArrayList<Page>) mApp.getPages();
					if (mPages == null) return;
					for (Page page : mPages) {
						Uri fileUri;
						try {
							fileUri = Uri.parse(page.getLocalPath());
						} catch (Exception e) {
							e.printStackTrace();
							// One unparseable local path ends the whole walk, so pages after it
							// are never queued.
							return;
						}
						File f = new File(fileUri.getPath());
						if (f.exists()) {
							String filename = fileUri.getLastPathSegment();

							int dot = filename.lastIndexOf(".");

							String extension = filename.substring(dot + 1);

							if (extension.trim().equalsIgnoreCase("pdf")) {
								final String s = filename.substring(0, dot) + ".png";
								final String pagePath = page.getCachePath();
								final File file = new File(pagePath);
								final Runnable r = new Runnable() {

									@Override
									public void run() {
										if (!file.exists()) {
											try {
												TabletizeActivity.renderPage(page.getLocalPath(), pagePath, 0);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								};
								try {
									// Once the executor is shut down, execute throws
									// RejectedExecutionException; it is swallowed here and the
									// loop moves on.
									mCacheExecutor.execute(r);
								} catch (Exception e) {
								}
							}
						}
					}
					}
				}
			}).start();
		}
		// After the system kills the service, it is not recreated unless new start intents are
		// pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCacheExecutor.shutdownNow();
	}

	@Override
	public boolean stopService(Intent name) {
		mCacheExecutor.shutdownNow();
		return super.stopService(name);
	}

}
