/*
 * Callbacks from GCMObjectController for registration results and incoming broadcast messages.
 */
package com.jalvonex.tabletize.gcmnotification;

public interface IGCMObjectComunication{

	boolean isBroadcastExclusivelyManaged();

	void broandcastReceived(String message);
	
	void notifyGoogleServiceRegistration(GCMObjectController.GooglePlayService state,String IdGoogle);
	
	}
