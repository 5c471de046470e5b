/*
 * Single-method callback interface for the end of a replicator run.
 */
package com.jalvonex.tabletize.couchbase;

public interface ICouchBaseCallBack {
	public void onReplicatorFinished();
}
