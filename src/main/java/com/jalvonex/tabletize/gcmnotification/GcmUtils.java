/*
 * Registers with Google Cloud Messaging on the calling thread, blocking it, with up to five
 * attempts.
 */
package com.jalvonex.tabletize.gcmnotification;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmUtils {
	
	private static int MAXNUMB =5;
	private static int PAUSETIME =500;
		
	public static String registerToGoogle(Context ctx,String projectID){		
		String idGoogle = null; 
		// A non-empty id ends the loop. A null or empty id waits 500 ms before the next try, and
		// an interruption stops early. An IOException retries at once, so the result may be null.
		for(int i= 0;i<MAXNUMB;i++){
			try {
				 GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx.getApplicationContext());
				 idGoogle = gcm.register(projectID);
				if(idGoogle!=null && idGoogle.length()>0){
					i=MAXNUMB;
				}else{
					try {
						Thread.sleep(PAUSETIME);
					} catch (InterruptedException e) {
						i=MAXNUMB;
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return idGoogle;
	}
}
