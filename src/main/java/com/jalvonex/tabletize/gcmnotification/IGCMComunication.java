/*
 * Receives the final RegistrationState from GCMController.
 */
package com.jalvonex.tabletize.gcmnotification;

public interface IGCMComunication{

	void gcmInitCompleted(GCMController.RegistrationState state);
	
}
