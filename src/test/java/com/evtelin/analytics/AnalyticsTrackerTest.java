/*
 * Robolectric tests for the tracker singleton that send real hits to the local HTTPS collector and
 * check the recorded path and query. setUp starts the collector once and clears its log, then each
 * test calls track methods and waits for an exact number of hits through hits(count). Because the
 * tracker is one shared instance, tests that change age, gender, test mode, session expiry, locale
 * or the advertising id restore them in finally blocks. This keeps later tests seeing default
 * values.
 */
package com.evtelin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import collector.Collector;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    /**
     * The same instance serves every test method, so state set here carries into the next test.
     */
    private final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
    private Context app;
    /**
     * The track methods take a WeakReference; the strong field app keeps the context reachable.
     */
    private WeakReference<Context> ref;

    @Before
    public void setUp() throws Exception {
        // start does nothing after its first call, while clear drops hits left over from earlier
        // tests.
        Collector.start();
        Collector.clear();
        app = RuntimeEnvironment.getApplication();
        ref = new WeakReference<>(app);
    }

    /** Waits for count hits and returns them, failing on any more. */
    private static List<String> hits(int count) throws InterruptedException {
        // await returns once count hits arrive, or after ten seconds, with all hits so far; the
        // size check then fails on too few or too many, so hits(0) after a pause shows nothing was
        // sent.
        List<String> hits = Collector.await(count);
        assertEquals(hits.toString(), count, hits.size());
        return hits;
    }

    private static String param(String hit, String name) {
        // Requiring ? or & before the name stops it matching inside a longer name; the group is
        // the raw, still-encoded value, e.g. name b in /x?a=1&b=c+d gives c+d.
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(hit);
        assertTrue(hit, m.find());
        return m.group(1);
    }

    @Test
    public void viewSendsTheWholeHit() throws Exception {
        // The padding around Home is expected to be trimmed, and a null view falls back to the
        // application's class name.
        tracker.track(ref, "key", "user", " Home ");
        tracker.track(ref, "key", "user", null);
        List<String> hits = hits(2);
        // This fixes the full parameter order; android_ad_id is optional because whether an id is
        // already known depends on earlier tests in the same process.
        assertTrue(hits.get(0), hits.get(0).matches("/track\\?tm=\\d{14}&appid=key&udid=user&sid=\\d+&flag=1"
                + "&view=Home&pkg=org\\.robolectric\\.default&referrer=&net=mobile&gen=0&age=0&sdk_version=1\\.1\\.2"
                + "&model=[^&]+&osv=[^&]+&lang=[^&]+&country=[^&]*(&android_ad_id=[^&]+)?"));
        assertEquals(app.getClass().getName(), param(hits.get(1), "view"));
    }

    @Test
    public void eventSendsItsAction() throws Exception {
        tracker.trackEvent(ref, "key", "user", "share it");
        // The space in the action is form-encoded as +.
        assertTrue(hits(1).get(0).matches("/event\\?tm=\\d{14}&appid=key&udid=user&sid=\\d+&action=share\\+it&pkg=.*"));
    }

    @Test
    public void goalSendsActionAndGoal() throws Exception {
        tracker.trackGoal(ref, "key", "user", "signup", 3);
        assertTrue(hits(1).get(0).matches("/event\\?.*&action=signup&goal=3&pkg=.*"));
    }

    @Test
    public void purchaseSendsProductPriceAndCurrency() throws Exception {
        // The currency is expected trimmed to EUR, and 4.99 sent as written.
        tracker.trackPurchaseEvent(ref, "key", "user", "premium", 4.99, " EUR ");
        assertTrue(hits(1).get(0).matches("/purchase\\?.*&product=premium&price=4\\.99&currency=EUR&pkg=.*"));
    }

    @Test
    public void installSendsAndKeepsTheReferrer() throws Exception {
        // The referrer is encoded once (= as %3D, space as +), and that encoded value is repeated
        // on later view hits.
        tracker.trackInstall(app, "key", "user", "com.host.app", "utm_source=a b");
        tracker.track(ref, "key", "user", "Home");
        List<String> hits = hits(2);
        assertTrue(hits.get(0), hits.get(0).matches("/install\\?.*&pkg=com\\.host\\.app&referrer=utm_source%3Da\\+b&.*"));
        assertEquals("utm_source%3Da+b", param(hits.get(1), "referrer"));
    }

    @Test
    public void trackerSessionFetchesTheAdvertisingId() throws Exception {
        // getTracker creates the session that starts the fetch; the loop polls the stored id for
        // at most 200 × 50 ms = 10 s.
        assertNotNull(tracker.getTracker(app, "key"));
        String id;
        for (int i = 0; (id = PrefsHelper.readPrefs(app, "GLAdvertisingID")) == null && i < 200; i++) {
            Thread.sleep(50);
        }
        // A stored id is 0_ followed by a 36-character UUID in lowercase hex with dashes.
        assertTrue(String.valueOf(id), id != null && id.matches("0_[0-9a-f-]{36}"));
        tracker.track(ref, "key", "user", "Home");
        assertEquals(id, param(hits(1).get(0), "android_ad_id"));
    }

    @Test
    public void failedFetchesGiveTheirErrorCodeAndNoId() {
        AdvertisingIdFetcher noPlay = new AdvertisingIdFetcher(app);
        // Clearing this package-visible field before handleCommand forces the no-Play-services
        // path.
        noPlay.googlePlayAvailable = false;
        noPlay.handleCommand();
        assertEquals(AdvertisingIdFetcher.ERR_UNAVAILABLE_GOOGLE_PLAY_SERVICE, noPlay.errorCode);
        assertNull(PrefsHelper.readPrefs(app, "GLAdvertisingID"));

        // A null context makes the fetch end with ERR_GAID_EXCEPTION instead of throwing out of
        // handleCommand.
        AdvertisingIdFetcher noContext = new AdvertisingIdFetcher(null);
        noContext.handleCommand();
        assertEquals(AdvertisingIdFetcher.ERR_GAID_EXCEPTION, noContext.errorCode);
    }

    @Test
    public void userProfileGoesOnEveryHit() throws Exception {
        try {
            // Age and gender stay on the singleton and go on every later hit: male gives gen=1 and
            // female gen=2, and both are reset to 0 afterwards.
            tracker.setAge(30);
            tracker.setGenderMale();
            tracker.trackEvent(ref, "key", "user", "a");
            tracker.setGenderFemale();
            tracker.trackEvent(ref, "key", "user", "b");
            List<String> hits = hits(2);
            assertTrue(hits.get(0).contains("&gen=1&age=30&"));
            assertTrue(hits.get(1).contains("&gen=2&age=30&"));
        } finally {
            tracker.setGender(0);
            tracker.setAge(0);
        }
    }

    @Test
    public void sessionExpiresAfterAPauseAndRereadsDeviceParams() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // With a 1 s expiry, a comes after a 2.1 s pause and reads fr; b shares its sid and
            // still carries fr although the locale was restored; c, after another pause, gets a
            // new sid and rereads lang.
            tracker.initSession();
            tracker.setSessionExpirationTime(1);
            Locale.setDefault(Locale.FRANCE);
            Thread.sleep(2100);
            tracker.trackEvent(ref, "key", "user", "a");
            Locale.setDefault(locale);
            tracker.trackEvent(ref, "key", "user", "b");
            Thread.sleep(2100);
            tracker.trackEvent(ref, "key", "user", "c");
            List<String> hits = hits(3);
            assertEquals(param(hits.get(0), "sid"), param(hits.get(1), "sid"));
            assertEquals("fr", param(hits.get(1), "lang"));
            assertNotEquals(param(hits.get(1), "sid"), param(hits.get(2), "sid"));
            assertEquals(locale.getLanguage(), param(hits.get(2), "lang"));
        } finally {
            Locale.setDefault(locale);
            // Resets the expiry to 60 so later tests do not see sessions expire between their
            // hits.
            tracker.setSessionExpirationTime(60);
        }
    }

    @Test
    public void testModeAddsTsmd() throws Exception {
        try {
            // tsmd=1 is expected as the last parameter, and only while test mode is on.
            tracker.setTestMode(true);
            tracker.trackEvent(ref, "key", "user", "a");
            tracker.setTestMode(false);
            tracker.trackEvent(ref, "key", "user", "b");
            List<String> hits = hits(2);
            assertTrue(hits.get(0).endsWith("&tsmd=1"));
            assertFalse(hits.get(1).contains("tsmd"));
        } finally {
            tracker.setTestMode(false);
        }
    }

    @Test
    public void emptyAuthDataSendsTheDeviceUdid() throws Exception {
        String advertisingId = AnalyticsTracker.mAdvertisingId;
        try {
            AnalyticsTracker.mAdvertisingId = "0_ad";
            // An empty auth string makes udid fall back to the device UDID: first the advertising
            // id 0_ad, then, with it null, the ANDROID_ID set here.
            tracker.trackEvent(ref, "key", "", "a");
            AnalyticsTracker.mAdvertisingId = null;
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
            tracker.trackEvent(ref, "key", "", "b");
            List<String> hits = hits(2);
            assertEquals("0_ad", param(hits.get(0), "udid"));
            assertEquals("a1b2c3", param(hits.get(1), "udid"));
            Locale locale = Locale.getDefault();
            // The raw values are compared, which holds only while they need no URL encoding.
            assertTrue(hits.get(1).contains("&model=" + Build.MODEL + "&osv=" + Build.VERSION.RELEASE
                    + "&lang=" + locale.getLanguage() + "&country=" + locale.getCountry()));
        } finally {
            AnalyticsTracker.mAdvertisingId = advertisingId;
        }
    }

    @Test
    public void offlineHitWaitsForTheNextOnlineHit() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the hit is held; the 500 ms pause and hits(0) confirm that
        // nothing arrived.
        shadowOf(cm).setActiveNetworkInfo(null);
        tracker.trackEvent(ref, "key", "user", "offline");
        Thread.sleep(500);
        hits(0);
        shadowOf(cm).setActiveNetworkInfo(online);
        // Once online, the held hit is expected first, still showing net=none from when it was
        // made.
        tracker.trackEvent(ref, "key", "user", "online");
        List<String> hits = hits(2);
        assertTrue(hits.get(0).contains("&action=offline&") && hits.get(0).contains("&net=none&"));
        assertTrue(hits.get(1).contains("&action=online&") && hits.get(1).contains("&net=mobile&"));
    }

    @Test
    public void harmlessMistakesQueueNothing() throws Exception {
        // Each call lacks a required piece and is expected to be dropped without throwing; the
        // pause lets any stray hit arrive, so only the good event counts.
        tracker.track(null, "key", "user", "v");
        tracker.track(new WeakReference<Context>(null), "key", "user", "v");
        tracker.track(ref, null, "user", "v");
        tracker.trackEvent(ref, "key", null, "a");
        tracker.trackGoal(ref, "key", "user", null, 1);
        tracker.trackPurchaseEvent(ref, "key", "user", "p", 1.0, null);
        tracker.trackInstall(null, "key", "user", "pkg", "ref");
        tracker.trackEvent(ref, "key", "user", "good");
        Thread.sleep(300);
        assertTrue(hits(1).get(0).contains("&action=good&"));
    }
}
