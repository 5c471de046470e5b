// Stand-in for couchbase-lite-android's AndroidContext: not the real library (which is not served).
// It gives couchbase-lite-java-core 1.1.0 the app's files dir, network reachability from Android's
// ConnectivityManager and SQLite storage through android.database.sqlite (AndroidSQLiteStorageEngine).
package com.couchbase.lite.android;

import android.net.ConnectivityManager;
import android.net.Network;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {

	private final android.content.Context wrappedContext;
	private NetworkReachabilityManager networkReachabilityManager;

	public AndroidContext(android.content.Context wrappedContext) {
		this.wrappedContext = wrappedContext;
	}

	@Override
	public File getFilesDir() {
		return wrappedContext.getFilesDir();
	}

	@Override
	public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
		this.networkReachabilityManager = networkReachabilityManager;
	}

	@Override
	public synchronized NetworkReachabilityManager getNetworkReachabilityManager() {
		if (networkReachabilityManager == null)
			networkReachabilityManager = new AndroidNetworkReachabilityManager();
		return networkReachabilityManager;
	}

	@Override
	public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
		return new SQLiteStorageEngineFactory() {
			@Override
			public SQLiteStorageEngine createStorageEngine() {
				return new AndroidSQLiteStorageEngine();
			}
		};
	}

	/**
	 * Tells the replications when the default network comes and goes. It listens from the first
	 * listener added until stopListening (called when the Manager closes).
	 */
	private class AndroidNetworkReachabilityManager extends NetworkReachabilityManager {
		private ConnectivityManager.NetworkCallback callback;

		@Override
		public synchronized void startListening() {
			if (callback != null)
				return;
			callback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					notifyListenersNetworkReachable();
				}

				@Override
				public void onLost(Network network) {
					notifyListenersNetworkUneachable();
				}
			};
			connectivity().registerDefaultNetworkCallback(callback);
		}

		@Override
		public synchronized void stopListening() {
			if (callback == null)
				return;
			connectivity().unregisterNetworkCallback(callback);
			callback = null;
		}

		private ConnectivityManager connectivity() {
			return (ConnectivityManager) wrappedContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		}
	}
}
