/*
 * Stores strings in the app's private preferences file named by PREFS_NAME; apply updates the
 * in-memory copy at once, and reads give null for absent keys.
 */
package com.evtelin.analytics;

import android.content.Context;
import android.content.SharedPreferences;

class PrefsHelper {
    private static final String PREFS_NAME = "com.evtelin.analytics";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void writePrefs(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    static String readPrefs(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }
}
