/*
 * Looks up the Google advertising ID, hands it to the analytics tracker as "<limit flag>_<id>" and
 * saves it to preferences. The constructor checks once whether the Play Services client class
 * exists. handleCommand then either fetches the ID or records an error code, and ends by calling
 * fire().
 */
package com.evtelin.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertisingIdFetcher extends CommandBase {
    public static final int ERR_GAID_EXCEPTION = 2000;
    public static final int ERR_UNAVAILABLE_GOOGLE_PLAY_SERVICE = 2001;
    public static final int ERR_GAID_TIMEOUT = 2002;
    Context appContext;
    boolean googlePlayAvailable;



    public AdvertisingIdFetcher(Context context) {
        appContext = context;
        googlePlayAvailable = checkGooglePlay(context);
    }

    /**
     * Returns true when the advertising-ID client class loads by name and false on
     * ClassNotFoundException. The answer is also stored in googlePlayAvailable.
     */
    public boolean checkGooglePlay(Context context) {
        try {
            Class clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            if (clazz != null) {
                googlePlayAvailable = true;
            } else {
                googlePlayAvailable = false;
            }
        } catch (ClassNotFoundException e) {
            googlePlayAvailable = false;
        }

        return googlePlayAvailable;
    }
    @Override
    public void handleCommand() {
        try {
            if (googlePlayAvailable) {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext.getApplicationContext());
                // The prefix is "1" when the user limits ad tracking and "0" otherwise, so an ID
                // of abc is stored as "0_abc" or "1_abc".
                String gaid = advertisingIdInfo.isLimitAdTrackingEnabled() ? "1" : "0";
                gaid += ("_" + advertisingIdInfo.getId());
                AnalyticsTracker.getInstance().setAdvertisingId(gaid);
                Log.d("NSW", "GAID : " + gaid);
                if(appContext != null)
                    PrefsHelper.writePrefs(appContext, "GLAdvertisingID", gaid);

            } else {
                //Google Play Service not available
                errorCode = ERR_UNAVAILABLE_GOOGLE_PLAY_SERVICE;
                Log.e("NSW", "GooglePlayServices is not available");
            }

        } catch (Throwable e) {
            //Querying the advertising id failed
            errorCode = ERR_GAID_EXCEPTION;
            Log.e("NSW", "Get GAID Fail");
            e.printStackTrace();
        }

        // Runs after success and after both failure paths; errorCode is assigned here only on
        // those failure paths.
        fire();
    }
  

}
