/*
 * Holds the outcome of a query: a State, ok unless set otherwise, and the returned rows, each
 * wrapped as a CouchBaseServerData so its meta object is flattened.
 */
package com.jalvonex.tabletize.couchbase;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultQueryCouchBase {

	/**
	 * Field initializers run before this body, so queryData already exists here; data must not be
	 * null.
	 */
	public ResultQueryCouchBase(ArrayList<HashMap<String, Object>> data) {
		super();
		
		for (HashMap<String, Object> hashMap : data) {
			CouchBaseServerData item = new CouchBaseServerData(hashMap);
			queryData.add(item);
		}

	}

	public ResultQueryCouchBase() {
		super();

	}

	private State state = State.ok;
	private ArrayList<CouchBaseServerData> queryData = new ArrayList<CouchBaseServerData>();

	public static enum State {
		error,
		replication,
		ok,
		noDb,
		badName,
		undefined};

		public ArrayList<CouchBaseServerData> getQueryData() {
			return queryData;
		}

		/**
		 * Appends to the current rows instead of replacing them.
		 */
		public void setQueryData(ArrayList<HashMap<String, Object>> data) {
			for (HashMap<String, Object> hashMap : data) {
				CouchBaseServerData item = new CouchBaseServerData(hashMap);
				queryData.add(item);
			}
		}

		public State getState() {
			return state;
		}

		public void setState(State state) {
			this.state = state;
		}

}
