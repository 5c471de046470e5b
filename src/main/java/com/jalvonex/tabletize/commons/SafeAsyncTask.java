package com.jalvonex.tabletize.commons;

import android.os.AsyncTask;

import com.jalvonex.tabletize.logger.TabletizeLog;

import java.util.concurrent.RejectedExecutionException;

/**
 * AsyncTask whose safeExecute runs it on the shared thread pool, so tasks run side by side
 * instead of one after another, and a task the pool refuses is logged instead of thrown.
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final String TAG = "SafeAsyncTask";

	@SuppressWarnings("unchecked")
	public final AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
		try {
			return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} catch (RejectedExecutionException e) {
			TabletizeLog.LogError(TAG, "Task rejected: " + e.getMessage());
			return this;
		}
	}

}
