/*
 * Helpers for building hits: a US-locale timestamp of the current time, UTF-8 URL encoding, and
 * checks of the active network's connection state and type.
 */
package com.evtelin.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class NetworkUtils {
    static String getDateNow(String pattern) {
        // Locale.US keeps the formatted digits ASCII whatever the device's default locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static String getNetworkStatus(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An absent or disconnected network reports "none"; any connected type other than Wi-Fi
        // reports "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }
}
