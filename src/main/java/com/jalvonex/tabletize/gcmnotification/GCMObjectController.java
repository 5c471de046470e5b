/*
 * Obtains a Google registration id and listens for local message broadcasts. init() checks Google
 * Play Services, then either reuses a stored unexpired id or requests a new one on an AsyncTask.
 * Either way, the IGCMObjectComunication callback gets REGISTRATED with the id or ERROR with null,
 * and the broadcast receiver is registered once an id exists. unregister() sets a stopped flag
 * that the pending task reads and removes the receiver if it was registered.
 */
package com.jalvonex.tabletize.gcmnotification;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvonex.tabletize.utils.DeviceUtils;

public class GCMObjectController {
	private String idGoogle;
	private IGCMObjectComunication gcmReceiver;
	private Activity activity;
	private BroadcastReceiver mHandleMessageReceiver;
	private String projectID;
	private boolean receiverRegistered;
	private boolean stopped;
	
	 public static String KEY_MESSAGE = "message";
	
	 
	public GCMObjectController(IGCMObjectComunication receiver, Activity activity,String projectID){
		this.gcmReceiver =receiver;
		this.activity = activity;
		this.projectID = projectID;
		// Aborting only affects ordered broadcasts such as the one GCMIntentService sends, and the
		// message is still passed on after an abort.
		mHandleMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String newMessage = intent.getExtras().getString(KEY_MESSAGE);
		        if(gcmReceiver.isBroadcastExclusivelyManaged()){
		        	abortBroadcast();
		        }
		        gcmReceiver.broandcastReceived(newMessage);
		    }
		};
	}
	
	
	public enum GooglePlayService{
		REGISTRATED,ERROR
	}
	
	
	
	public void init(){
		stopped = false;
		// Any result other than SUCCESS shows the platform's error dialog, when one exists, with
		// request code 1, and reports ERROR at once.
		int testplayservice = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (testplayservice != ConnectionResult.SUCCESS) {
        	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(testplayservice, activity,1);
        	if(errorDialog!=null){
        		errorDialog.show();
        	}
        	gcmReceiver.notifyGoogleServiceRegistration(GooglePlayService.ERROR,null);
        }else{
        	// A stored id comes back only while the stored expiry time has not passed, so null
        	// also covers an expired id.
        	idGoogle  = SharedGCMPreferenceUtils.getRegistrationGCMId(activity.getApplicationContext());        	
        	if(idGoogle ==null){
        		   registerGCMBackground();
        	}else{
        		registerBroadcast();
        		gcmReceiver.notifyGoogleServiceRegistration(GooglePlayService.REGISTRATED, idGoogle);
        	}
        }	
	}
	
	private void registerBroadcast(){
		 IntentFilter intent = new IntentFilter(GCMIntentService.ACTIONBROADCAST);
		 intent.addCategory(GCMIntentService.CATEGORYBROADCAST);
		 DeviceUtils.registerOwnReceiver(activity, mHandleMessageReceiver, intent);
		 // Tracked so that unregister() calls unregisterReceiver only after a registration, since
		 // the platform throws for a receiver that is not registered.
		 receiverRegistered = true;
	}
	
	private void registerGCMBackground() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
		    @Override
		    protected String doInBackground(Void... params) {
		    	 String IdGoogle = GcmUtils.registerToGoogle(activity.getApplicationContext(),projectID);      
		    	 return IdGoogle;
		    }

		    @Override
		    protected void onPostExecute(String result) {
		    	// Runs on the UI thread. The id is saved even after stop, but the receiver is
		    	// registered only while not stopped and the activity is alive; the callback is
		    	// made in both cases.
		    	if(result!=null && result.length()>0){
	        		idGoogle =result;
		    		SharedGCMPreferenceUtils.setRegistrationGCMId(activity.getApplicationContext(), idGoogle);
		    		if(!stopped && !activity.isFinishing() && !activity.isDestroyed()){
		    			registerBroadcast();
		    		}
		    		gcmReceiver.notifyGoogleServiceRegistration(GooglePlayService.REGISTRATED,idGoogle);
	        	}else{
	        		gcmReceiver.notifyGoogleServiceRegistration(GooglePlayService.ERROR, null);
	        	}
		    }

		};
		task.execute();
    }


	/**
	 * Stops listening; a registration still running in the background will not register the
	 * receiver afterwards.
	 */
	public void unregister() {
		stopped = true;
		if(receiverRegistered){
			activity.unregisterReceiver(mHandleMessageReceiver);
			receiverRegistered = false;
		}
	}
	
	
}
