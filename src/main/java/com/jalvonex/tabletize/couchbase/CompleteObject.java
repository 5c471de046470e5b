package com.jalvonex.tabletize.couchbase;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Contains both the couchbase userdata (mUserData) and the  rest (mServerData)
 */
public class CompleteObject implements Serializable{
	private static final long serialVersionUID = -7823315819787141134L;
	private HashMap<String, CouchBaseUserData> mUserData;
	private CouchBaseServerData mServerData;

	public HashMap<String, CouchBaseUserData> getUserData() {
		return mUserData;
	}
	public void setUserData(HashMap<String, CouchBaseUserData> userData) {
		mUserData = userData;
	}
	public CouchBaseServerData getServerData() {
		return mServerData;
	}
	public void setServerData(CouchBaseServerData serverData) {
		mServerData = serverData;
	}

	public HashMap<String, Object> getAllData() {
		HashMap<String, Object> result = new HashMap<String, Object>();

		// User entries are added second, as their stored strings, so for a key held by both maps
		// the user's value is kept, as in getValueForKey.
		result.putAll(mServerData.getDataMap());
		if (mUserData != null) {
			for (String key : mUserData.keySet()) {
				result.put(key, mUserData.get(key).getValue());
			}
		}

		return result;
	}

	public String toString() {
		return mServerData.toString();
	}

	/**
	 * Returns the userdata value if key exists, otherwise returns server side string value or null if key doesnt exist at all.
	 */
	public Object getValueForKey(String key) {
		Object result = null;

		// User data comes first, and its stored string is returned, not the CouchBaseUserData
		// wrapper.
		if(mUserData != null && mUserData.containsKey(key)) {
			result = mUserData.get(key).getValue();
		} else if (mServerData != null && mServerData.getDataMap().containsKey(key)) {
			result = mServerData.getDataMap().get(key);
		}

		return result;
	}

	/**
	 * A server key mapped to null still counts as present.
	 */
	public boolean containsKey(String key) {
		boolean result = false;

		if(mUserData != null && mUserData.containsKey(key)) {
			result = true;
		} else if (mServerData != null && mServerData.getDataMap().containsKey(key)) {
			result = true;
		}

		return result;
	}

	/**
	 * Sets the value for key in the userdata object. If the userdata object corresponding to key 
	 * doesnt exist, it creates one
	 */
	public void setValueForKey(String key, String value) {
		if(mUserData == null) {
			mUserData = new HashMap<String, CouchBaseUserData>();
		}

		CouchBaseUserData userData;

		if(mUserData.containsKey(key)) {
			userData = mUserData.get(key);				
			userData.setValue(value);
		} else {
			userData = new CouchBaseUserData();

			userData.setId(-1);
			userData.setKey(key);
			userData.setValue(value);
			// A new entry copies dbName, dbType and _id from the server data, so mServerData must
			// be set before a new key is written.
			userData.setDbname(mServerData.getDbName());
			userData.setDbtype(mServerData.getDbType());
			userData.setObjectId(mServerData.getIdCouch());

			mUserData.put(key, userData);
		}

		// Both branches reach this save, so an existing entry also goes through insertDbObject on
		// every change.
		userData.save();			
	}

}
