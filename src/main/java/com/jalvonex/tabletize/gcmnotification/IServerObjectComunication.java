/*
 * Receives the push-server registration outcome from ServerObjectController.
 */
package com.jalvonex.tabletize.gcmnotification;

public interface IServerObjectComunication {
	void notifyServerRegistration(ServerObjectController.ServerRegistrationState state);

}
