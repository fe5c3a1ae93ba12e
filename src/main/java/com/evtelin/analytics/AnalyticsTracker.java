/*
 * Builds analytics hits as relative query URLs and uploads them in the background through one
 * shared static queue. Each public track method reads shared profile state (gender, age,
 * advertising ID, cached device parameters) and renews the session clock. It then appends a URL to
 * pendingUrls and, if the network is up, asks flushQueue to schedule a QueueDrainer on a
 * single-thread scheduler. The drainer sends queued URLs in order with TrackUploader, which
 * retries each one, then removes each URL whether it succeeded or not. Nearly all state is static
 * and shared; only hasAdvertisingId belongs to an instance.
 */
package com.evtelin.analytics;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AnalyticsTracker {

	private static final ConcurrentLinkedQueue<String> pendingUrls;
	private static final Object queueLock;
	private static AnalyticsTracker instance;
	private static final ScheduledExecutorService scheduler;
	/**
	 * Set while a drainer works through the queue so flushQueue skips scheduling another; volatile
	 * so caller threads see the worker thread's writes.
	 */
	private static volatile boolean draining;
	/**
	 * Epoch seconds of the last tracked call; starting at 0 makes the first call open a new
	 * session under the default expiry.
	 */
	private static long lastEventTime;
	private static boolean loggable;
	private static boolean testMode;
	/**
	 * Idle gap in seconds after which the next call starts a new session.
	 */
	private static long sessionExpirationTime;
	/**
	 * Epoch seconds when the current session began; sent as the sid parameter.
	 */
	private static long sessionStartTime;
	private static int gender;
	private static int age;
	/**
	 * Cached device parameters from DeviceIdHelper, appended to hits unencoded after an ampersand.
	 */
	private static String deviceUri;
	public static String mAdvertisingId;
	
	/**
	 * Per-instance flag, unlike the static ID it describes; set only by setAdvertisingId.
	 */
	private boolean hasAdvertisingId;

	private static class QueueDrainer implements Runnable {
		@Override
		public void run() {
			if (pendingUrls.isEmpty()) {
				return;
			}

			draining = true;

			// write remaining Events on this queue
			String url;
			// Peeks rather than polls so a URL stays queued until its upload returns, then polls
			// it under queueLock even on failure, so a URL that exhausts its retries is dropped.
			while ((url = pendingUrls.peek()) != null) {
				boolean isTracked = new TrackUploader().upload(url);

				if (isTracked)
					Log.v("NSW", String.format("Track complete : %s ", url));
				else
					Log.v("NSW", String.format("Track fail : %s ", url));

				synchronized (queueLock) {
					pendingUrls.poll();
				}

			}
			draining = false;
			// URLs offered after the loop's last peek but before draining was cleared would
			// otherwise wait for the next track call, so this schedules another drain.
			if (!pendingUrls.isEmpty()) {
				getInstance().flushQueue();
			}
		}
	}

	private boolean isTestMode() {
		return testMode;
	}

	private boolean checkAndRenewSession() {
		// Works in whole seconds: if lastEventTime was 1000 and now is 1061, the 61-second gap
		// exceeds the default 60, so sessionStartTime becomes 1061 and true is returned. A
		// negative gap from a clock set backwards also renews, and lastEventTime is updated on
		// every call.
		long currentTime = System.currentTimeMillis() / 1000;
		boolean isNew = false;

		if ((currentTime - lastEventTime > sessionExpirationTime)
				|| (currentTime - lastEventTime < 0)) {
			sessionStartTime = currentTime;
			isNew = true;
		}

		lastEventTime = currentTime;

		return isNew;
	}

	private int getGender() {
		return gender;
	}

	private int getAge() {
		return age;
	}

	private String getAdvertisingId() {
		return mAdvertisingId;
	}
	public AnalyticsTracker() {
	}

	/**
	 * A fresh uploader is made for each URL, so every URL gets its own budget of attempts.
	 */
	private static class TrackUploader {
		private int remainingAttempts;

		public TrackUploader() {
			this(30);
		}

		public TrackUploader(int tries) {
			remainingAttempts = tries;

		}

		public boolean canTryUpload() {
			return remainingAttempts > 0;
		}

		/**
		 * Loops until a 200 response (true), until attempts run out after a non-200 code or an
		 * exception (false), or until the 300 ms pause between attempts is interrupted (false).
		 * With the default 30 tries, one URL can cost 30 requests and 29 pauses.
		 */
		public boolean upload(String url) {
			if (url == null) {
				return false;
			}

			while (true) {
				HttpURLConnection conn = null;
				try {
					remainingAttempts--;

					// The argument is a path with query string, appended to the fixed collector
					// base.
					URL checkedURL = new URL("https://collector.example:8018" + url);
					conn = (HttpURLConnection) checkedURL.openConnection();
					conn.setConnectTimeout(5000);
					conn.setUseCaches(false);
					conn.setRequestMethod("GET");

					int responseCode = conn.getResponseCode();

					if (responseCode == HttpURLConnection.HTTP_OK) {
						return true;
					}

					Log.v("NSW",
							"HttpURLConnection Error Code : " + responseCode);
					if (!canTryUpload()) {
						return false;
					}
				} catch (Exception e) {

					Log.v("NSW", "Upload Error : " + e);

					if (!canTryUpload()) {
						return false;
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
	}

	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}

		return instance;
	}

	public static String getSDKVersion() {
		return "1.1.2";
	}

	/**
	 * Schedules with zero delay on the one-thread scheduler so drains never overlap. While a drain
	 * runs, this returns at once and relies on that drain's loop and final re-check.
	 */
	private void flushQueue() {
		if (AnalyticsTracker.draining) {
			return;
		}

		AnalyticsTracker.scheduler.schedule(new QueueDrainer(), 0,
				TimeUnit.SECONDS);
	}

	public boolean getHasAdvertisingId() {
		return hasAdvertisingId;
	}

	public TrackerSession getTracker(Context context, String id) {
		if (context != null && id != null) {
			return new TrackerSession(context, id);
		}

		return null;
	}

	/**
	 * Resets the session start to now without touching lastEventTime, so the next track call may
	 * still renew it.
	 */
	public void initSession() {
		sessionStartTime = System.currentTimeMillis() / 1000;
	}

	public boolean isLoggable() {
		return AnalyticsTracker.loggable;
	}

	/**
	 * Receives values such as "0_abc" from the advertising ID fetcher; hits send the value encoded
	 * as android_ad_id.
	 */
	public void setAdvertisingId(String advertisingId) {
		mAdvertisingId = advertisingId;
		hasAdvertisingId = true;
	}

	public void setAge(int a) {
		age = a;
	}

	public void setGender(int g) {
		gender = g;
	}

	public void setGenderFemale() {
		// Female is 2 and male is 1; the static default is 0.
		gender = 2;
	}

	public void setGenderMale() {
		gender = 1;
	}

	/**
	 * ttl is in seconds and is compared against the gap that checkAndRenewSession computes.
	 */
	public void setSessionExpirationTime(long ttl) {
		sessionExpirationTime = ttl;
	}

	public void setTestMode(boolean mode) {
		testMode = mode;
	}

	/**
	 * Builds a /track hit. appKey and authData go in unencoded, while the view, package, referrer,
	 * network status and SDK version are URL-encoded. The view is the trimmed screenName, or the
	 * context's class name when screenName is null.
	 */
	public void track(WeakReference<Context> callContext, String appKey,
			String authData, String screenName) {
		if (callContext == null || callContext.get() == null || appKey == null
				|| authData == null) {
			return;
		}

		Context context = callContext.get();

		String className = context.getClass().getName();
		String package_name = context.getApplicationContext().getPackageName();
		String referrer_key = "IR_";
		// Reads back the install referrer that trackInstall stored under this key; null is sent as
		// an empty value.
		String referrer = PrefsHelper.readPrefs(context, referrer_key);

		String advertising_id = getAdvertisingId();

		if (authData == null || authData.length() == 0) {
			// An empty authData is replaced by a device UDID derived with the advertising ID.
			authData = DeviceIdHelper.getDeviceUDID(context, advertising_id);
		}

		// Must run before sid is appended so a renewed session is sent with its new start time,
		// and before the deviceUri check that uses its result.
		boolean isRenew = checkAndRenewSession();

		String strUrl = "/track?";

		strUrl += "tm=" + NetworkUtils.getDateNow("yyyyMMddHHmmss");
		strUrl += "&appid=" + appKey;
		strUrl += "&udid=" + authData;
		strUrl += "&sid=" + sessionStartTime;

		strUrl += "&flag=1";
		String viewName = (screenName != null) ? screenName.trim() : className;
		strUrl += "&view=" + NetworkUtils.encodeUrl(viewName);

		strUrl += "&pkg="
				+ NetworkUtils.encodeUrl(package_name == null ? "" : package_name);
		
		strUrl += "&referrer="
				+ NetworkUtils.encodeUrl(referrer == null ? "" : referrer);

		// Network Status
		strUrl += "&net=" + NetworkUtils.encodeUrl(NetworkUtils.getNetworkStatus(context));

		strUrl += "&gen=" + getGender();
		strUrl += "&age=" + getAge();
		strUrl += "&sdk_version=" + NetworkUtils.encodeUrl(getSDKVersion());
		
		// Device parameters are rebuilt only on a new session or when the cache is empty, so calls
		// within a session reuse them.
		if (isRenew || deviceUri == null || deviceUri.length() <= 0) {
			deviceUri = DeviceIdHelper.getUserDeviceToUri(context);
		}
		strUrl += "&" + deviceUri;

		if (advertising_id != null && advertising_id.length() > 0) {
			strUrl += "&android_ad_id="
					+ NetworkUtils.encodeUrl(advertising_id);
		}

		if (isTestMode()) {
			strUrl += "&tsmd=1";
		}

		synchronized (queueLock) {
			pendingUrls.offer(strUrl);
		}

		// The hit is queued even when offline and waits until a later call finds the network
		// connected and flushes.
		if (NetworkUtils.isNetworkConnected(context)) {
			flushQueue();
		}
		// Logging is on by default, so the full hit, including the device ID, goes to the verbose
		// log.
		if (isLoggable()) {
			Log.v("NSW", "Start View: " + strUrl);
		}
	}
	
	/**
	 * Same shape as track, but sends to /event with the trimmed, encoded action in place of a
	 * view, and also requires a non-null action.
	 */
	public void trackEvent(WeakReference<Context> callContext, String appKey,
			String authData, String action) {
		if (callContext == null || callContext.get() == null || appKey == null
				|| authData == null || action == null) {
			return;
		}

		Context context = callContext.get();

		String package_name = context.getApplicationContext().getPackageName();
		String referrer_key = "IR_";
		String referrer = PrefsHelper.readPrefs(context, referrer_key);

		String advertising_id = getAdvertisingId();

		if (authData == null || authData.length() == 0) {
			authData = DeviceIdHelper.getDeviceUDID(context, advertising_id);
		}

		String encodedAction = NetworkUtils.encodeUrl(action.trim());
		boolean isRenew = checkAndRenewSession();

		String strUrl = "/event?";

		strUrl += "tm=" + NetworkUtils.getDateNow("yyyyMMddHHmmss");
		strUrl += "&appid=" + appKey;
		strUrl += "&udid=" + authData;
		strUrl += "&sid=" + sessionStartTime;

		strUrl += "&action=" + encodedAction;

		strUrl += "&pkg="
				+ NetworkUtils.encodeUrl(package_name == null ? "" : package_name);

		strUrl += "&referrer="
				+ NetworkUtils.encodeUrl(referrer == null ? "" : referrer);
		
		// Network Status
		strUrl += "&net=" + NetworkUtils.encodeUrl(NetworkUtils.getNetworkStatus(context));

		strUrl += "&gen=" + getGender();
		strUrl += "&age=" + getAge();
		strUrl += "&sdk_version=" + NetworkUtils.encodeUrl(getSDKVersion());
		
		if (isRenew || deviceUri == null || deviceUri.length() <= 0) {
			deviceUri = DeviceIdHelper.getUserDeviceToUri(context);
		}
		strUrl += "&" + deviceUri;

		if (advertising_id != null && advertising_id.length() > 0) {
			strUrl += "&android_ad_id="
					+ NetworkUtils.encodeUrl(advertising_id);
		}
		
		if (isTestMode()) {
			strUrl += "&tsmd=1";
		}
		
		synchronized (queueLock) {
			pendingUrls.offer(strUrl);
		}

		if (NetworkUtils.isNetworkConnected(context)) {
			flushQueue();
		}
		
		if (isLoggable()) {
			Log.v("NSW", "Event: " + strUrl);
		}
	}

	/**
	 * Sends to /event like trackEvent and adds the integer goal unencoded.
	 */
	public void trackGoal(WeakReference<Context> callContext, String appKey,
			String authData, String action, int goal) {
		if (callContext == null || callContext.get() == null || appKey == null
				|| authData == null || action == null) {
			return;
		}

		Context context = callContext.get();

		String referrer_key = "IR_";
		String referrer = PrefsHelper.readPrefs(context, referrer_key);

		String package_name = context.getApplicationContext().getPackageName();

		String advertising_id = getAdvertisingId();

		if (authData == null || authData.length() == 0) {
			authData = DeviceIdHelper.getDeviceUDID(context, advertising_id);
		}

		String encodedAction = NetworkUtils.encodeUrl(action.trim());
		boolean isRenew = checkAndRenewSession();

		String strUrl = "/event?";

		strUrl += "tm=" + NetworkUtils.getDateNow("yyyyMMddHHmmss");
		strUrl += "&appid=" + appKey;
		strUrl += "&udid=" + authData;
		strUrl += "&sid=" + sessionStartTime;

		strUrl += "&action=" + encodedAction;
		strUrl += "&goal=" + goal;

		strUrl += "&pkg="
				+ NetworkUtils.encodeUrl(package_name == null ? "" : package_name);

		strUrl += "&referrer="
				+ NetworkUtils.encodeUrl(referrer == null ? "" : referrer);

		// Network Status
		strUrl += "&net=" + NetworkUtils.encodeUrl(NetworkUtils.getNetworkStatus(context));

		strUrl += "&gen=" + getGender();
		strUrl += "&age=" + getAge();
		strUrl += "&sdk_version=" + NetworkUtils.encodeUrl(getSDKVersion());
		
		if (isRenew || deviceUri == null || deviceUri.length() <= 0) {
			deviceUri = DeviceIdHelper.getUserDeviceToUri(context);
		}
		strUrl += "&" + deviceUri;

		if (advertising_id != null && advertising_id.length() > 0) {
			strUrl += "&android_ad_id="
					+ NetworkUtils.encodeUrl(advertising_id);
		}

		if (isTestMode()) {
			strUrl += "&tsmd=1";
		}
		
		synchronized (queueLock) {
			pendingUrls.offer(strUrl);
		}

		if (NetworkUtils.isNetworkConnected(context)) {
			flushQueue();
		}
		
		if (isLoggable()) {
			Log.v("NSW", "Goal Event: " + strUrl);
		}
	}
	
	/**
	 * Stores the raw referrer under IR_ first so later track, event, goal and purchase hits carry
	 * it. Unlike those methods, this one takes the package from packagename (null becomes empty)
	 * rather than from the context.
	 */
	public void trackInstall(Context context, String appKey, String authData,
			String packagename, String installReferrer) {
		if (context == null || appKey == null
				|| authData == null || installReferrer == null) {
			return;
		}

		PrefsHelper.writePrefs(context, "IR_", installReferrer);
		// Encode the referrer for the query string.
		String encodedReferrer = NetworkUtils.encodeUrl(installReferrer);

		String package_name = packagename == null ? "" : packagename;

		String encodedPackageName = NetworkUtils.encodeUrl(package_name);

		String advertising_id = getAdvertisingId();

		if (authData == null || authData.length() == 0) {
			authData = DeviceIdHelper.getDeviceUDID(context, advertising_id);
		}

		boolean isRenew = checkAndRenewSession();

		String strUrl = "/install?";

		strUrl += "tm=" + NetworkUtils.getDateNow("yyyyMMddHHmmss");
		strUrl += "&appid=" + appKey;
		strUrl += "&udid=" + authData;
		strUrl += "&sid=" + sessionStartTime;

		strUrl += "&pkg=" + encodedPackageName;

		strUrl += "&referrer=" + encodedReferrer;
		
		// Network Status
		strUrl += "&net=" + NetworkUtils.encodeUrl(NetworkUtils.getNetworkStatus(context));

		strUrl += "&gen=" + getGender();
		strUrl += "&age=" + getAge();
		strUrl += "&sdk_version=" + NetworkUtils.encodeUrl(getSDKVersion());
		
		if (isRenew || deviceUri == null || deviceUri.length() <= 0) {
			deviceUri = DeviceIdHelper.getUserDeviceToUri(context);
		}
		strUrl += "&" + deviceUri;

		if (advertising_id != null && advertising_id.length() > 0) {
			strUrl += "&android_ad_id="
					+ NetworkUtils.encodeUrl(advertising_id);
		}

		if (isTestMode()) {
			strUrl += "&tsmd=1";
		}
		
		synchronized (queueLock) {
			pendingUrls.offer(strUrl);
		}

		if (NetworkUtils.isNetworkConnected(context)) {
			flushQueue();
		}
		
		if (isLoggable()) {
			Log.v("NSW", "Install: " + strUrl);
		}
	}
	
	/**
	 * Sends to /purchase with action as the product. price goes through Java's double-to-string
	 * conversion: 9.99 gives 9.99, 5 gives 5.0 and 12000000 gives 1.2E7.
	 */
	public void trackPurchaseEvent(WeakReference<Context> callContext, String appKey,
			String authData, String action, double price, String currencyCode) {
		if (callContext == null || callContext.get() == null || appKey == null
				|| authData == null || action == null || currencyCode == null) {
			return;
		}

		Context context = callContext.get();

		String package_name = context.getApplicationContext().getPackageName();
		String referrer_key = "IR_";
		String referrer = PrefsHelper.readPrefs(context, referrer_key);

		String advertising_id = getAdvertisingId();

		if (authData == null || authData.length() == 0) {
			authData = DeviceIdHelper.getDeviceUDID(context, advertising_id);
		}

		String encodedAction = NetworkUtils.encodeUrl(action.trim());
		String encodedCurrencyCode = NetworkUtils.encodeUrl(currencyCode.trim());
		boolean isRenew = checkAndRenewSession();

		String strUrl = "/purchase?";

		strUrl += "tm=" + NetworkUtils.getDateNow("yyyyMMddHHmmss");
		strUrl += "&appid=" + appKey;
		strUrl += "&udid=" + authData;
		strUrl += "&sid=" + sessionStartTime;

		strUrl += "&product=" + encodedAction;
		strUrl += "&price=" + price;
		strUrl += "&currency=" + encodedCurrencyCode;

		strUrl += "&pkg="
				+ NetworkUtils.encodeUrl(package_name == null ? "" : package_name);

		strUrl += "&referrer="
				+ NetworkUtils.encodeUrl(referrer == null ? "" : referrer);
		
		// Network Status
		strUrl += "&net=" + NetworkUtils.encodeUrl(NetworkUtils.getNetworkStatus(context));

		strUrl += "&gen=" + getGender();
		strUrl += "&age=" + getAge();
		strUrl += "&sdk_version=" + NetworkUtils.encodeUrl(getSDKVersion());
		
		if (isRenew || deviceUri == null || deviceUri.length() <= 0) {
			deviceUri = DeviceIdHelper.getUserDeviceToUri(context);
		}
		strUrl += "&" + deviceUri;

		if (advertising_id != null && advertising_id.length() > 0) {
			strUrl += "&android_ad_id="
					+ NetworkUtils.encodeUrl(advertising_id);
		}

		if (isTestMode()) {
			strUrl += "&tsmd=1";
		}
		
		synchronized (queueLock) {
			pendingUrls.offer(strUrl);
		}

		if (NetworkUtils.isNetworkConnected(context)) {
			flushQueue();
		}
		
		if (isLoggable()) {
			Log.v("NSW", "Purchase Event: " + strUrl);
		}
	}

	static {
		pendingUrls = new ConcurrentLinkedQueue<String>();
		queueLock = new Object();
		// One worker thread, so every scheduled drainer runs after the previous one finishes.
		scheduler = Executors.newScheduledThreadPool(1);
		draining = false;
		loggable = true;
		testMode = false;
		sessionExpirationTime = 60;
		sessionStartTime = 0;
		age = 0;
		gender = 0;
		mAdvertisingId = null;
		deviceUri = null;
	}
}
