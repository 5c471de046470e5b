package com.jalvonex.tabletize.gcmnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.sql.Timestamp;

/**
 * Helper class used to save and retrieve shared preferences related to GCM
 * registration.
 */
public class SharedGCMPreferenceUtils {

    /**
     * Property used to save the registration data on the application's {@link SharedPreferences}.
     */
    private static final String PROPERTY_REG_GCMID = "registration_GCMid";
    /**
     * Key for the push-server id, kept in the same file as the GCM id.
     */
    private static final String PROPERTY_REG_SERVERID = "registration_SERVERid";

    /**
     * Property used to save the app version on the application's {@link SharedPreferences}.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Property used to save the registration expiry time on the application's
     * {@link SharedPreferences}.
     */
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";

    /**
     * Default lifespan (in milliseconds) of the registration.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 days

    /**
     * Tag used with the log for debugging.
     */
    private static final String TAG = "GCMDemoSharedPref";

    /**
     * Preference file shared by the GCM id, the server id, the category flags and the single
     * expiry time.
     */
    private static final String PROJECTFOLDER = "GCMDEMO";

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p>
     * If result is null, there is no valid registration.
     *
     * @return registration id, or null if the registration is missing or
     * expired.
     */
    public static String getRegistrationGCMId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // An empty stored value counts as absent, so storing "" clears the id.
        String registrationId = prefs.getString(PROPERTY_REG_GCMID, "");
        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return null;
        }

        // The expiry time is shared. Any setter below renews it, so an old GCM id stays valid
        // while the server id or a category keeps being written.
        if (isRegistrationExpired(context)) {
            Log.v(TAG, "App version changed or registration expired.");
            return null;
        }
        return registrationId;
    }
    

    /**
     * Stores the registration id and expiration time in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration id
     */
    public static void setRegistrationGCMId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_GCMID, regId);
        // E.g. a write at time T expires at T + 604,800,000 ms, which is 7 days.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(TAG, "Setting registration expiry time to " +
                new Timestamp(expirationTime));
        // Overwrites the one expiry time that every getter in this class checks.
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously; callers run both on the main thread and on worker threads.
        editor.commit();
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // Registration data is kept in the application's private shared preferences.
                return context.getSharedPreferences(PROJECTFOLDER,
                Context.MODE_PRIVATE);
    }

    
  //////////////////////////////////
    // REGISTRATION SERVER METHODS //
    //////////////////////////////////
		
    /**
     * Gets the current registration id for application on Server, if there is one.
     * <p>
     * If result is null, there is no valid registration.
     *
     * @return registration id, or null if the registration is missing or
     * expired.
     */
    public static String getRegistrationServerId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_SERVERID, "");
        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return null;
        }
        
        if (isRegistrationExpired(context)) {
            Log.v(TAG, "App version changed or registration expired.");
            return null;
        }
        return registrationId;
    }
    
    
    /**
     * Category flags are keyed by the category name itself, so a name equal to another key here
     * would collide. Any non-empty value counts, and setCategoryRegistered stores "true".
     */
    public static boolean isCategoryRegistered(Context context,String category){
    	   final SharedPreferences prefs = getGCMPreferences(context);
    	   boolean result = true;
           String registrationId = prefs.getString(category, "");
           if (registrationId.length() == 0) {
               Log.v(TAG, "Registration not found.");
               result=false;
           } else if (isRegistrationExpired(context)) {
               Log.v(TAG, "App version changed or registration expired.");
               result=false;
           }
           return result;
    }
    
    public static void setCategoryRegistered(Context context,String category){
    	final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(category,"true");
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        Log.v(TAG, "Setting registration expiry time to " +
                new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();      
    }
    
    /**
     * Stores the registration id and expiration time in the
     * application's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration id
     */
    public static void setRegistrationServerId(Context context, String regId) {
        // Called with "" when category registration gives up; getRegistrationServerId then reads
        // the id as missing.
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_SERVERID, regId);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        Log.v(TAG, "Setting registration expiry time to "
                + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    /**
     * Checks if the stored registration has expired.
     *
     * @return {@code true} if the stored expiration time has passed or is missing.
     */
    private static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // checks if the information is not stale
        long expirationTime =prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }
}
