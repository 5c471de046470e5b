/*
 * Acts as a submit button that gathers the replies of the form inputs on the page and sends them
 * in a single GET or POST. After layout it reads the groupUid, url and method parameters. It then
 * counts the page annotations whose notificationType is requestFormData, limited to the same group
 * when one is set. A click sends a local requestFormData broadcast carrying the group. Replies
 * arrive as sendFormData notifications and are collected under a lock. When the count is reached
 * they are sorted by formOrder, checked for empty values, and sent on a background thread, with
 * failures reported by a toast on the main thread.
 */
package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 1) contare quanti forminputview sono presenti nella pagina con maxcount
 * 2) contare i forminputview mano mano che rispondono e inviare il get o post quando arrivo a maxcount 
 * action: sendFormData 
 */


public class SubmitAnnotationView extends ButtonControllerAnnotationView{

	/**
	 * Null until onAnnotationLayoutComplete runs, then the groupUid parameter or "" when absent.
	 */
	private String mGroup;
	private String urlRequest;	
	private String methodHttp;
	/**
	 * Counts the replies of the current round and is reset to 0 when the round completes.
	 */
	private int formCounter=0;
	/**
	 * Holds the replies of the current round; it is only changed inside the synchronized method or
	 * in sendGetOrPostForm, which is called from it.
	 */
	private ArrayList<HashMap<String,String>> hashMapArrayList = new ArrayList<HashMap<String,String>>();
	private int maxCount=0;
	
	public SubmitAnnotationView(Context c, AttributeSet attrs, Annotation al, TabletizePageView _mainview) {
		super(c,attrs,al, _mainview);
		formCounter=0;
	}

	
	
	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();
		if(getParams().containsKey("groupUid")) 
			this.mGroup=getParams().get("groupUid");
		else mGroup="";
		
		if(getParams().containsKey("url")) 
			this.urlRequest = getParams().get("url");
		else urlRequest="";

		if(getParams().containsKey("method"))
			this.methodHttp = getParams().get("method");
		else methodHttp="";
		
		maxCount=0;
		// With no group, every requestFormData annotation on the page counts. With group "g1",
		// only those whose groupUid is "g1" count.
		for(Annotation mAnn : getModelOriginal().getPage().getAnnotationObjects()) {
			if(mAnn.getParams().containsKey("notificationType")) {
				if (mGroup.equals("")) {
					if(mAnn.getParams().get("notificationType").equals("requestFormData"))
						maxCount+=1;
				} else{
					if(mAnn.getParams().get("notificationType").equals("requestFormData") && mAnn.getGroupUid().equals(mGroup))
						maxCount+=1;
				}
				
				
			}
			
		}
		Log.d("TABLETIZE maxcount", String.valueOf(maxCount));
		
	}
	
	@Override
	protected void processNotificationObject(String action,
			Serializable object) {
		super.processNotificationObject(action, object);
		
		if(action.equals("sendFormData")) {
			processNotificationSynchronizedObject(object);
		}
	}

	private synchronized void processNotificationSynchronizedObject(Serializable object) {
		HashMap<String,String> hashMapObject = (HashMap<String,String>) object;
		if(mGroup!=null && hashMapObject.get("groupUid").equals(mGroup)) {
			// With maxCount 3, the first two replies are stored and the method returns. The third
			// reply resets the counter and triggers the send. With maxCount 0 or 1, every reply
			// triggers a send.
			formCounter+=1;
			if(formCounter >= maxCount) formCounter=0;
			else {
				hashMapArrayList.add(hashMapObject);
				return;
			}
		
			//inviare il get o il post con i dati raccolti
			
			hashMapArrayList.add(hashMapObject);
		
		// formOrder is compared as a number, so "2" sorts before "10".
		Collections.sort(hashMapArrayList, new Comparator<HashMap<String,String>>() {
			@Override
			public int compare(HashMap<String, String> mapping1,
					HashMap<String, String> mapping2) {
			
				// A missing or non-numeric formOrder throws here, and nothing in this method
				// catches it.
				return Integer.valueOf(mapping1.get("formOrder").trim()).compareTo(Integer.valueOf(mapping2.get("formOrder").trim()));
				
			}
		});
		
		for(HashMap<String, String> h : hashMapArrayList) {
			// One empty reply discards the whole round. The counter was already reset, so the next
			// click starts a fresh round.
			if(h.get("params")==null || h.get("params").equals("")) {
					Toast.makeText(getContext(), R.string.fill_up_fields, Toast.LENGTH_LONG).show();
					hashMapArrayList.clear();
					return;
				}
			}
			
			sendGetOrPostForm();
			
			
		}
	}

	private void sendGetOrPostForm() {
		
		// The collected replies are copied here, under the caller's lock, so new replies can be
		// collected while the request is sent.
		final ArrayList<HashMap<String,String>> formData = new ArrayList<HashMap<String,String>>(hashMapArrayList);
		hashMapArrayList.clear();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				
				HttpClient client = null;
				// The method name is matched exactly; any value other than "GET" or "POST",
				// including the default "", sends nothing.
				if(methodHttp.equals("GET")) {
					try { 
	       			 
						client = new DefaultHttpClient();
		        		
						String identity, value, identityLast, valueLast;
						String currentUrlRequest = urlRequest+"?";
						
						// All pairs but the last get a trailing "&". Newlines are removed and each
						// name and value is URL-encoded: identity "first name" with params "Ann"
						// gives "first+name=Ann&".
						for (int i=0; i<formData.size()-1; i++) {
							identity = formData.get(i).get("identity").toString();
							identity = URLEncoder.encode(identity.replace("\n", ""), HTTP.UTF_8);
							value = formData.get(i).get("params").toString();
							value = URLEncoder.encode(value.replace("\n", ""), HTTP.UTF_8);
							currentUrlRequest += identity+"="+value+"&";
								
						}
						// The last pair is read at index maxCount-1, which is the final entry when
						// the list holds exactly maxCount replies. It is encoded but keeps its
						// newlines.
						identityLast=URLEncoder.encode(formData.get(maxCount-1).get("identity"), HTTP.UTF_8);
						valueLast=URLEncoder.encode(formData.get(maxCount-1).get("params"), HTTP.UTF_8);
						currentUrlRequest += identityLast+"="+valueLast;
						formData.clear();
						Log.d("TABLETIZE URL",currentUrlRequest);
					        		
						HttpGet get = new HttpGet(currentUrlRequest.toString());
					        		
					    HttpResponse responseGet = client.execute(get);  
					    // An error status shows the toast, but the response body is still read and
					    // logged.
					    if (responseGet.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) showSendError();
					        	   
					    HttpEntity resEntityGet = responseGet.getEntity();  
					       
					        	   if (resEntityGet != null) {  
					        		   Log.i("GET RESPONSE",EntityUtils.toString(resEntityGet));
					        	   } 
								
							} catch (Exception e) {
								e.printStackTrace();
								showSendError();
							} finally {
								// The connection manager is shut down on success, on an error
								// status and on an exception.
								if (client != null) client.getConnectionManager().shutdown();
							}	
							
							
					} else if (methodHttp.equals("POST")) {
						
						try { 
	       			 
				        	client = new DefaultHttpClient();
							HttpPost post = new HttpPost(urlRequest);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							String identity, value;
							// Unlike the GET branch, every collected entry is iterated directly,
							// so no index depends on maxCount.
							for(int i=0; i<formData.size();i++) {
								identity = formData.get(i).get("identity").toString();
								identity = identity.replace("\n", "");
								value = formData.get(i).get("params").toString();
								// UrlEncodedFormEntity encodes each name and value.
								value = value.replace("\n", "");
								params.add(new BasicNameValuePair(identity, value));
							}
							formData.clear();
				        	UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,HTTP.UTF_8);
				        	post.setEntity(ent);
				        	HttpResponse responsePOST = client.execute(post);  
				        	if (responsePOST.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) showSendError();
				        	HttpEntity resEntity = responsePOST.getEntity();  
				        	if (resEntity != null) {    
				                    Log.i("RESPONSE",EntityUtils.toString(resEntity));
				            } 
						} catch (Exception e) {
							e.printStackTrace();
							showSendError();
						} finally {
							if (client != null) client.getConnectionManager().shutdown();
						}
					}
			}
		});
		// The request thread runs at minimum priority and is not kept or joined; only its toast
		// reaches the UI.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();		
		
	}

	/** Tells the user, on the main thread, that the collected data did not reach the server. */
	private void showSendError() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), R.string.error_send, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	

	@Override
	public void onClick(View v) {
		Log.d("TABLETIZE", " click on submit annotation view");
		super.onClick(v);
		// Only an explicit FALSE stops the click; a null Enabled lets it through.
		if (Boolean.FALSE.equals(Enabled)) {
			return;
		}
		
		//broadcast=requestFormData
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("requestFormData");
		HashMap<String,String> payload = new HashMap<String, String>();
		// If layout has not completed yet, mGroup is null and an empty group is sent instead.
		if(mGroup!=null) {
			payload.put("groupUid", mGroup);
			broadcastIntent.putExtra("payload", payload);
		} else {
			payload.put("groupUid", "");
			broadcastIntent.putExtra("payload", payload);
		}
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
		
	}
}
