/*
 * Registers for push notifications in two steps. The constructor reads a JSON config. init() then
 * obtains a Google registration id through GCMObjectController, and
 * notifyGoogleServiceRegistration passes that id to a ServerObjectController, which registers with
 * the push server and subscribes to a category. Results reach the IGCMComunication receiver as
 * RegistrationState values: ERROR_JSON and DISABLED during construction, the others after init().
 * When push is disabled, no GCMObjectController exists and init() and stop() do nothing.
 */
package com.jalvonex.tabletize.gcmnotification;

import android.app.Activity;

import com.jalvonex.tabletize.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMController implements IGCMObjectComunication,IServerObjectComunication{
	
	
	private static final String KEY_GCM = "gcm";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_APNS ="apns";
	private static final String KEY_SUBSCRIPTION ="subscription";
	private static final String KEY_URL ="push-server";
	private static final String KEY_STORE ="store";
	private static final String KEY_ADHOC ="adhoc";
	
	
	private String serverUrl,apns ,appId;
	private ServerObjectController server;
	private GCMObjectController gcm;
	private Activity activity;
	boolean enabled;
	private IGCMComunication receiver; 
	
	
	
	
	public enum RegistrationState{
		ERROR_GCM,ERROR_SERVER,REGISTERED,ERROR_JSON,DISABLED
	}
	
		
	
	
	/**
	 * receiver must be assigned before parseString runs, because parseString may already call
	 * gcmInitCompleted from inside this constructor.
	 */
	public GCMController(Activity activity,IGCMComunication receiver, String paramsJson, boolean isStore){
		this.receiver = receiver;
		this.activity = activity;
		enabled = parseString(paramsJson,isStore);
		if(enabled){
			String idProject = activity.getString(R.string.GoogleGCMProjectId);
			gcm = new GCMObjectController(this,activity,idProject);
		}
	}
	
	/**
	 * Reads the "store" section when isStore is true and "adhoc" otherwise. For example
	 * {"store":{"push-server":U,"gcm":{"enabled":1,"apns":P,"subscription":C}}} yields serverUrl
	 * U, apns P, appId C and true. An enabled of 0 reports DISABLED, and a missing key or
	 * malformed JSON reports ERROR_JSON; both return false.
	 */
	private boolean parseString(String params,boolean isStore) {
		boolean valid=true;
		try {
			JSONObject jo = new JSONObject(params);
			String firstkey = KEY_STORE;
			if(!isStore){
				firstkey = KEY_ADHOC;
			}
			JSONObject part =jo.getJSONObject(firstkey);
			this.serverUrl = part.getString(KEY_URL);
			if(serverUrl==null){
				valid=false;
				receiver.gcmInitCompleted(RegistrationState.ERROR_JSON);
			}else{
				JSONObject part2 =part.getJSONObject(KEY_GCM);
				valid = 0!= part2.getInt(KEY_ENABLED);
				if(valid==false){
					valid=false;
					receiver.gcmInitCompleted(RegistrationState.DISABLED);
				}else{
					apns =	part2.getString(KEY_APNS);
					appId =	part2.getString(KEY_SUBSCRIPTION);
				}
			}
		} catch (JSONException e) {
			valid=false;
			receiver.gcmInitCompleted(RegistrationState.ERROR_JSON);
		}
		return valid;
	}

	public void init(){
		if(enabled){
			gcm.init();
		}
	}
	
	public void stop(){
		if(enabled){
			gcm.unregister();
		}
	}

	
	//NOTIFICATION FROM GCM
	@Override
	public boolean isBroadcastExclusivelyManaged() {
		return false;
	}

	
	
	@Override
	public void broandcastReceived(String message) {		
		// Nothing more to do here: the broadcast is not exclusively managed, so it goes on to
		// LocalBroadcastReceiver, which posts the message as a notification.
	}

	
	
	@Override
	public void notifyGoogleServiceRegistration(GCMObjectController.GooglePlayService state,String IdGoogle) {
		// On success, apns is sent to the push server as the protocol and the Google id as the
		// token, and appId is the category to subscribe to.
		if(state==GCMObjectController.GooglePlayService.ERROR){
			receiver.gcmInitCompleted(RegistrationState.ERROR_GCM);
		}else{
			server = new ServerObjectController(activity,this,serverUrl,apns,IdGoogle);
			server.registerToCategory(appId);
		}
		
	}

	
	//NOTIFICATION FROM SERVER
	@Override
	public void notifyServerRegistration(ServerObjectController.ServerRegistrationState state) {
		if(state==ServerObjectController.ServerRegistrationState.ERROR){
			receiver.gcmInitCompleted(RegistrationState.ERROR_SERVER);
		}else{
			receiver.gcmInitCompleted(RegistrationState.REGISTERED);
		}
		
	}
}
