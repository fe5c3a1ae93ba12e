/*
 * Creating a session starts a background thread to fetch the advertising id, unless the tracker
 * already reports one.
 */
package com.evtelin.analytics;

import android.content.Context;

public class TrackerSession {
    public TrackerSession(Context context, String appKey) {
        if (!AnalyticsTracker.getInstance().getHasAdvertisingId()) {
            final AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher(context.getApplicationContext());
            new Thread(fetcher::handleCommand, "AdvertisingIdFetcher").start();
        }
    }
}
