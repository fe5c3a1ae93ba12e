/*
 * Runs the host app's calls end to end against the local collector: it creates the tracker, waits
 * for the advertising id, sets a profile, then sends one hit of each kind.
 */
package com.evtelin.analytics;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

import collector.Collector;

/** The host app's part, with Robolectric as the host: run by mvn -B -q test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Collector.start();
        Context app = RuntimeEnvironment.getApplication();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.getTracker(app, "example-app");
        // Polls every 50 ms with no time limit until the fetch reports an id.
        while (!tracker.getHasAdvertisingId()) {
            Thread.sleep(50);
        }
        tracker.setAge(34);
        tracker.setGenderFemale();

        WeakReference<Context> ref = new WeakReference<>(app);
        tracker.trackInstall(app, "example-app", "user-1", "com.example.host", "utm_source=example");
        tracker.track(ref, "example-app", "user-1", "Home");
        tracker.trackEvent(ref, "example-app", "user-1", "share");
        tracker.trackGoal(ref, "example-app", "user-1", "signup", 3);
        tracker.trackPurchaseEvent(ref, "example-app", "user-1", "premium", 4.99, "EUR");
        // Waits at most ten seconds for the five requests so that their lines print before the
        // test ends; nothing is asserted.
        Collector.await(5);
    }
}
