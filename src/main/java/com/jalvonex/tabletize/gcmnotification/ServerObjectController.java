/*
 * Registers a device with the push server and then subscribes it to a category, as a small state
 * machine. NOT_REGISTERED leads to registerServer and REGISTERED_ONLYSERVER to registerCategory;
 * each step runs on a new thread and calls updateState again to retry or advance. Progress is
 * stored through SharedGCMPreferenceUtils, so a later run skips finished steps. The receiver gets
 * REGISTERED_CATEGORY or ERROR, from a worker thread or, when the category is already stored,
 * synchronously from registerToCategory.
 */
package com.jalvonex.tabletize.gcmnotification;

import android.content.Context;

public class ServerObjectController{	
	private Context ctx;
	private IServerObjectComunication serverReceiver;
	private String category,proto,token;
	private String serverUrl;
	private String serverRegistrationId;
	private static int MAXTRY = 3;
	/**
	 * Failed attempts in the current step; reset on success and on giving up.
	 */
	private int counterTry;
	
	
	public enum ServerRegistrationState{
		ERROR, NOT_REGISTERED, REGISTERED_ONLYSERVER, REGISTERED_CATEGORY
	}
	
	 private ServerRegistrationState state;
		
	 public ServerRegistrationState getState() {
		 return state;
	 }
	 
	 public void setState(ServerRegistrationState state) {
		 this.state = state;
	 }
	 
	 public ServerObjectController(Context ctx,IServerObjectComunication receiver  ,String serverUrl, String proto, String token){
		 this.serverReceiver = receiver;
		 this.serverUrl = serverUrl;
		 this.ctx = ctx;
		 this.proto = proto;
		 this.token = token;
		 counterTry =0;
		 state =ServerRegistrationState.NOT_REGISTERED;
	 }
	 
	 
	 public void registerToCategory(String category){
		 this.category = category;	
		 boolean registered = SharedGCMPreferenceUtils.isCategoryRegistered(ctx, this.category);
		 if(registered){
			 state = ServerRegistrationState.REGISTERED_CATEGORY;
			 serverReceiver.notifyServerRegistration(state);
		 }else{
			 serverRegistrationId = SharedGCMPreferenceUtils.getRegistrationServerId(ctx);
			 if(serverRegistrationId!=null){
				 state = ServerRegistrationState.REGISTERED_ONLYSERVER;
			 }
			 updateState();
		 }
		 
	 }
	 
	 
	 private void updateState() {
		 switch(state){
		 	case NOT_REGISTERED:
		 		 registerServer();
		 		 break;
		 	case REGISTERED_ONLYSERVER:
		 		 registerCategory();
		 		 break;		 
		 }		
	}

	private void registerCategory() {
		Thread t = new Thread(new Runnable() { 
		
			@Override
			public void run() {
				 boolean registered = ServerUtils.registerCategory(serverUrl, serverRegistrationId,category);
				 if(registered){
				 	SharedGCMPreferenceUtils.setCategoryRegistered(ctx, category);
				 	state=ServerRegistrationState.REGISTERED_CATEGORY;
				 	serverReceiver.notifyServerRegistration(state);
					counterTry =0;
				 }else{
					 // With MAXTRY 3, counts 1 to 3 retry and the fourth failure gives up, so each
					 // step makes four attempts. Storing an empty server id makes the next run
					 // register with the server again.
					 counterTry++;
					 if(counterTry<=MAXTRY){
						 updateState();
					 }else{						
						counterTry =0;						
						state = ServerRegistrationState.ERROR;
						SharedGCMPreferenceUtils.setRegistrationServerId(ctx,"");
				  		serverReceiver.notifyServerRegistration(state);						
					 }
				 }	
			}		
		});
		t.start();
	}

	private void registerServer() {
		Thread t = new Thread(new Runnable() { 
			
			@Override
			public void run() {
				serverRegistrationId = ServerUtils.registerToServer(serverUrl,proto,token);
				if(serverRegistrationId!=null){
					SharedGCMPreferenceUtils.setRegistrationServerId(ctx,serverRegistrationId);
					 state=ServerRegistrationState.REGISTERED_ONLYSERVER;
					 counterTry =0;
				}else{
					counterTry++;
				}
				// After a success counterTry is 0, so updateState moves on to registerCategory on
				// another thread.
				if(counterTry<=MAXTRY){
					updateState();
				}else{
					counterTry =0;							 
					state = ServerRegistrationState.ERROR;
					serverReceiver.notifyServerRegistration(state);
				}		
			}		
		});
		t.start();
	}
	
}
