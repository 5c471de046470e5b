/*
 * Wraps one query row as a map of field names to values, and flattens the nested meta object into
 * the top level so the database name, type and id can be read directly. The constructor copies the
 * incoming map and then merges meta's entries over it. The getters only cast map lookups.
 */
package com.jalvonex.tabletize.couchbase;

import android.util.Log;

import com.jalvonex.tabletize.utils.JSONUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CouchBaseServerData implements Serializable{
	private static final long serialVersionUID = 3554901481415812655L;
	private HashMap<String, Object> dataMap;
	public static final String PAYLOAD = "payload";
	public static final String META = "meta";
	public static final String DBTYPE = "dbType";
	public static final String DBID = "_id";
	public static final String DBNAME = "dbName";



	public CouchBaseServerData(HashMap<String, Object> data) {
		super();
		// HashMap.clone is shallow: the map is new, so later puts here (such as the meta merge)
		// don't reach the caller's map, but nested values like the payload map are shared.
		dataMap = (HashMap<String,Object>) data.clone();
		checkMetaField();
	}

	private void checkMetaField() {
		if (dataMap.containsKey(META)) {

			try {
				JSONObject metaObj = new JSONObject(
						(HashMap<String, Object>) dataMap.get(META));

				HashMap<String, String> metaHashObj = JSONUtils.jsonObjectStringToMap(metaObj.toString());
				// Meta entries overwrite top-level keys of the same name, so a dbName in both
				// places ends up with meta's value; the meta key itself stays in the map.
				dataMap.putAll(metaHashObj);


			} catch (JSONException e1) {
				// On any failure, including a meta value that isn't a HashMap, the map keeps only
				// the copied top-level fields and the getters see just those.
				Log.d("TBLZ", "Unable to unnest -" + META + "- key from couchdb");
				e1.printStackTrace();
			} catch (Exception e) {
				Log.d("TBLZ", "Unable to unnest -" + META + "- key from couchdb");
				e.printStackTrace();
			}
		}
	}

	public HashMap<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(HashMap<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	public String getDbType() {
		// Returns null when the key is absent; throws ClassCastException if the stored value isn't
		// a String.
		String result = (String)dataMap.get(DBTYPE);
		return result;
	}

	public String getIdCouch() {
		String result = (String)dataMap.get(DBID);
		return result;
	}

	public String getDbName() {
		String result = (String)dataMap.get(DBNAME);		
		return result;
	}

	public HashMap<String, Object> getPayload() {
		HashMap<String, Object> result = (HashMap<String, Object>)dataMap.get(PAYLOAD);
		return result;
	}
}
