/*
 * Blocking HTTP calls to the push server, run by ServerObjectController on worker threads. One
 * call creates a subscriber and returns its id; the other subscribes that id to a category.
 */
package com.jalvonex.tabletize.gcmnotification;

import com.jalvonex.tabletize.utils.RemoteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUtils {
	private static final String SUBSCRIBERS = "/subscribers";
	private static final String SUBSCRIBER = "/subscriber/";
	private static final String MESSAGE = "/subscriptions/";
	private static final String ID = "id";
	private final static int STATUS_CREATED201=201;
	private final static int STATUS_NOCONTENT204=204;
	
	/**
	 * Posts proto, token, badge 0 and lang it as a form to serverUrl + "/subscribers", then
	 * returns the "id" of the JSON reply; for example {"id":"42"} gives "42". The status code is
	 * not checked, and a network error, a non-JSON body or a missing id all give null.
	 */
	public static String registerToServer(String serverUrl,String proto, String token) {
		HttpClient httpClient = RemoteUtils.getHttpClient();		
		HttpPost post = new HttpPost(serverUrl+ SUBSCRIBERS);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("proto", proto));
		nameValuePairs.add(new BasicNameValuePair("token", token));
		nameValuePairs.add(new BasicNameValuePair("badge", "0"));
		nameValuePairs.add(new BasicNameValuePair("lang", "it"));
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpEntity entity;
		String result=null;
		try {entity = httpClient.execute(post).getEntity();
		result = EntityUtils.toString(entity);
	} catch (Exception e) {
		e.printStackTrace();
	}
		JSONObject jo = null;
		if(result!=null){
			try {
				jo = new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String serverId =null;
		if(jo!=null && jo.has(ID)){
			try {
				serverId = jo.getString(ID);				
			} catch (JSONException e) {
				
			}
		}
		
		return serverId;
	}
	
	
	 /**
	  * Posts with no body to serverUrl + "/subscriber/" + id + "/subscriptions/" + category; for
	  * example S, 7 and news give S/subscriber/7/subscriptions/news. Only status 201 or 204 counts
	  * as registered; any other code or an exception returns false.
	  */
	 public static boolean registerCategory(String serverUrl,String id,String categrory)
	  {
	    boolean registered=false;
	    HttpClient httpClient = RemoteUtils.getHttpClient();
	    HttpPost post = new HttpPost(serverUrl + SUBSCRIBER + id + MESSAGE + categrory);
	    post.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    try {
	        HttpResponse lResp = httpClient.execute(post);
	        if((lResp.getStatusLine().getStatusCode() == STATUS_CREATED201) || (lResp.getStatusLine().getStatusCode() == STATUS_NOCONTENT204)){
	        		registered=true;
	       }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return registered;
	  }
	
}
