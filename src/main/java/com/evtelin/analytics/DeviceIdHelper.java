/*
 * Builds the device identity sent with hits: a UDID that prefers the advertising id, and a query
 * fragment carrying model, OS release, language and country.
 */
package com.evtelin.analytics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

class DeviceIdHelper {
    static String getDeviceUDID(Context context, String advertisingId) {
        // A null or empty advertising id falls back to ANDROID_ID from secure settings.
        if (advertisingId != null && advertisingId.length() > 0) {
            return advertisingId;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getUserDeviceToUri(Context context) {
        Locale locale = Locale.getDefault();
        // Each value is URL-encoded; a language-only locale yields an empty country, giving
        // "country=".
        return "model=" + NetworkUtils.encodeUrl(Build.MODEL)
                + "&osv=" + NetworkUtils.encodeUrl(Build.VERSION.RELEASE)
                + "&lang=" + NetworkUtils.encodeUrl(locale.getLanguage())
                + "&country=" + NetworkUtils.encodeUrl(locale.getCountry());
    }
}
