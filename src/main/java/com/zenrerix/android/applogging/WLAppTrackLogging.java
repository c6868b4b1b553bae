/*
 * Collects app tracking events and sends each one as an HTTP GET to a configured base URI on a
 * background daemon thread. A startLogging call checks the INTERNET permission, stores the
 * context, key and URI, builds the shared device data and starts the worker; logging calls made
 * before then return without queuing. Each logging call wraps its arguments in a WLAppTrackData
 * and adds it to a bounded static queue. run() waits on that queue, takes one entry at a time,
 * builds and escapes its query, and sends it, logging and skipping network errors. Custom cookies
 * must be appended before logging starts.
 */
package com.zenrerix.android.applogging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WLAppTrackLogging implements Runnable {

	/**
	 * Replaced each time startLogging runs its setup; the worker thread runs whichever instance
	 * was current when that thread started.
	 */
	private static WLAppTrackLogging instance = null;
	/**
	 * Shared by callers and the worker; its own monitor guards the size check and the wait/notify
	 * hand-off.
	 */
	private static Queue<WLAppTrackData> queue = new LinkedBlockingQueue<WLAppTrackData>();

	// for HTTP CONNECTION
	private static String baseURI = null;
	private static String appKey = null;
	private static String domain = null;

	// for Thread END with process End
	private static Context context = null;
	/**
	 * Volatile so the worker sees setIsRunningFalse without locking; it is read at the top of each
	 * loop pass and after a wake-up with nothing queued.
	 */
	private static volatile boolean isRunning = true;

	// BASIC TIMEOUT CONNECTION
	private static final int TIMEOUT = 3000;
	/**
	 * Once this many entries are pending, sendLog drops new events without notice.
	 */
	private static final int MAX_QUEUE_SIZE = 1000;

	/**
	 * Limits used by appendCookie: at most 8 cookies, keys at most 32 bytes and values at most 128
	 * bytes in the platform's default charset.
	 */
	private static final int MAX_CUSTOM_COOKIE_COUNT = 8;
	private static final int MAX_CUSTOM_COOKIE_KEY_LENGTH = 32;
	private static final int MAX_CUSTOM_COOKIE_VALUE_LENGTH = 128;

	private static ArrayList<WLAppCustomCookieKeyValue> customCookies = null;
	/**
	 * Non-null means logging has started; it gates logging, appendCookie, the getters and repeat
	 * calls to startLogging.
	 */
	private static WLAppTrackBaseData defaultData = null;

	/**
	 * get Instance of this Singleton Class
	 */
	public static synchronized WLAppTrackLogging getInstance() {
		if (instance == null) {
			instance = new WLAppTrackLogging();
		}
		return instance;
	}

	/**
	 * logging method without Custom Cookie
	 * 
	 * @param context
	 *            executing Activity
	 * @param logCode
	 *            code for logging
	 * @throws ZenrerixAppLoggingException
	 * @throws UnsupportedEncodingException
	 */
	public static void logging(Context context, String logCode) throws UnsupportedEncodingException, ZenrerixAppLoggingException {
		logging(context, logCode, null, null);
	}

	/**
	 * logging method without Custom Cookie(with setting the User Id)
	 * 
	 * @param context
	 *            executing Activity
	 * @param logCode
	 *            code for logging
	 * @param uid
	 *            UID
	 * @throws ZenrerixAppLoggingException
	 * @throws UnsupportedEncodingException
	 */
	public static void logging(Context context, String logCode, String uid) throws UnsupportedEncodingException, ZenrerixAppLoggingException {
		// Passes a null app key through to WLAppTrackData.
		logging(context, logCode, uid, null);
	}

	/**
	 * logging method with AppKey but not use Custom Cookie(passing UID)
	 * 
	 * @param context
	 *            executing Activity
	 * @param logCode
	 *            code for logging
	 * @param uid
	 *            UID
	 * @param appKey
	 *            AppKey to be Logging
	 * @throws UnsupportedEncodingException
	 * @throws ZenrerixAppLoggingException
	 */
	public static void logging(Context context, String logCode, String uid, String appKey) throws UnsupportedEncodingException, ZenrerixAppLoggingException {
		// Events logged before startLogging has finished are dropped, not queued.
		if (defaultData == null) {
			return;
		}

		WLAppTrackData req = new WLAppTrackData(context, logCode, uid, appKey);
		sendLog(req);
	}

	/**
	 * Only the first call that passes the permission check takes effect; later calls keep the first
	 * context, key and URI, and start no second thread. The thread is a daemon, so it does not keep
	 * the process alive.
	 */
	public static synchronized void startLogging(Context context, String appKey, String baseURI) throws Exception {
		if (defaultData == null) {
			instance = new WLAppTrackLogging();
			WLAppTrackLogging.context = context;
			WLAppTrackLogging.baseURI = baseURI;
			domain = getDomain(WLAppTrackLogging.baseURI);
			WLAppTrackLogging.appKey = appKey;

			PackageManager pm = WLAppTrackLogging.context.getPackageManager();
			ApplicationInfo ai = WLAppTrackLogging.context.getApplicationInfo();
			// Context, URI and key are already stored when this runs; if it throws, defaultData
			// stays null, so a later startLogging call repeats the whole setup.
			checkPermissions(pm, ai.packageName);

			if (defaultData == null) {
				defaultData = new WLAppTrackBaseData(context, appKey);
			}
			isRunning = true;

			// Starts the worker that drains the queue; setup runs only while defaultData is null,
			// so each successful setup starts one thread.
			Thread t = new Thread(instance);
			t.setDaemon(true);
			t.start();

		}
	}

	public static synchronized void startLogging(Context context, String appKey, String baseURI, String pcidName, String uidName) throws Exception {
		if (defaultData == null) {
			instance = new WLAppTrackLogging();
			WLAppTrackLogging.context = context;

			if (baseURI.endsWith("/"))
				WLAppTrackLogging.baseURI = baseURI.substring(0, baseURI.length() - 1);
			else
				WLAppTrackLogging.baseURI = baseURI;

			WLAppTrackLogging.appKey = appKey;

			PackageManager pm = WLAppTrackLogging.context.getPackageManager();
			ApplicationInfo ai = WLAppTrackLogging.context.getApplicationInfo();
			checkPermissions(pm, ai.packageName);

			if (defaultData == null) {
				defaultData = new WLAppTrackBaseData(context, appKey, pcidName, uidName);
			}

			isRunning = true;
			Thread t = new Thread(instance);
			t.setDaemon(true);

			t.start();
		}
	}

	public static void sendLog(WLAppTrackData obj) {

		synchronized (queue) {
			// With 1000 entries pending, the event is discarded and no thread is woken.
			if (queue.size() < MAX_QUEUE_SIZE) {
				Log.i("Track", "ADD LOG QUEUE");
				queue.add(obj);
				// Wakes the worker waiting in run().
				queue.notifyAll();
				return;
			}
		}
	}

	/**
	 * Clearing the flag does not wake a worker blocked in wait; the worker stops at its next
	 * wake-up with an empty queue, or at its next loop check.
	 */
	public static void setIsRunningFalse() {
		isRunning = false;
	}

	public void run() {
		Log.i("THREAD", "startThread");
		while (isRunning) {
			WLAppTrackData obj = null;
			synchronized (queue) {
				// Loops so that a wake-up with nothing queued goes back to waiting unless
				// isRunning was cleared; an interrupt is logged and waiting resumes.
				while (queue.isEmpty()) {
					try {
						queue.wait();
						if (!queue.isEmpty()) {
							break;
						}
						if (!isRunning) {
							return;
						}
					} catch (InterruptedException e) {

						String msg = e.getMessage();
						if (msg == null) {
							msg = "Interrupt/E";
						}
						Log.i("Zenrerix", msg);
					}
				}
			}
			// Polled outside the lock; a null result just restarts the loop.
			obj = queue.poll();
			if (obj == null) {
				continue;
			}
			HttpParams httpParameters = null;
			HttpClient client = null;
			String request = null;
			HttpGet httpget = null;
			HttpResponse res = null;
			try {
				httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
				client = new DefaultHttpClient(httpParameters);
				// Each entry gets a new client with 3000 ms connect and read timeouts; the query
				// is built from the entry plus the shared device data.
				request = obj.makeRequest(defaultData);

				// A null request skips the entry; the finally block still runs.
				if (request == null) {
					continue;
				}
				if (baseURI != null) {
					// Custom cookies and app keys are not encoded, so what a URI can't hold as it is is
					// escaped here.
					httpget = new HttpGet(baseURI + "?" + WLAppTrackUtils.escapeForUri(request));
					// The response is not read, so any status counts as done; only the exceptions
					// below are logged, and each one moves on to the next entry without a retry.
					res = client.execute(httpget);
				}

			} catch (MalformedURLException e) {
				String msg = e.getMessage();
				if (msg == null) {
					msg = "MalURL/E";
				}
				Log.i("Zenrerix", msg);
				continue;

			} catch (SocketTimeoutException ste) {
				String msg = ste.getMessage();
				if (msg == null) {
					msg = "So/E";
				}
				Log.i("SocketZenrerix", msg);
				continue;
			} catch (IOException e) {
				String msg = e.getMessage();
				if (msg == null) {
					msg = "IO/E";
				}
				Log.i("IOZenrerix", msg);
				continue;

			} finally {
				httpParameters = null;
				client = null;
				request = null;
				httpget = null;
				res = null;
			}
		}
	}

	/**
	 * True unless the package manager reports the permission as granted.
	 */
	private static boolean isPermissionDenied(String permission, PackageManager pm, String packageName) {
		return pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED;
	}

	private static void checkPermissions(PackageManager pm, String packageName) throws Exception {
		if (isPermissionDenied("android.permission.INTERNET", pm, packageName)) {
			throw new ZenrerixAppLoggingException("CANNOT ACCESS INTERNET, Check Permission INTERNET");
		}
	}

	/**
	 * Silently ignores calls made after startLogging, null or empty parts, over-long keys or
	 * values, and any cookie beyond the eighth; a duplicate key is stored again. For example, a
	 * 33-character ASCII key is 33 bytes and is rejected.
	 */
	public static synchronized void appendCookie(String key, String value) throws Exception {
		// custom cookies can only be added before logging has been started
		if (defaultData != null) {
			return;
		}
		if (WLAppTrackUtils.isNullOrEmpty(key) || WLAppTrackUtils.isNullOrEmpty(value)) {
			Log.i("appendCookie", "CUSTOMCOOKIE : key or value is Null");
			return;
		}
		if (key.getBytes().length > MAX_CUSTOM_COOKIE_KEY_LENGTH) {
			Log.i("appendCookie", "CustomCookie : Key is Too Long (MAX : 32)");
			return;
		}
		if (value.getBytes().length > MAX_CUSTOM_COOKIE_VALUE_LENGTH) {
			Log.i("appendCookie", "Custom Cookie : value is Too Long (MAX : 128)");
			return;
		}

		if (customCookies == null) {
			customCookies = new ArrayList<WLAppCustomCookieKeyValue>();
		}

		if (customCookies.size() >= MAX_CUSTOM_COOKIE_COUNT)
			return;

		WLAppCustomCookieKeyValue ck = new WLAppCustomCookieKeyValue(key, value);
		customCookies.add(ck);
	}

	/**
	 * Each getter returns an empty string before logging has started, and otherwise the matching
	 * field from the shared device data.
	 */
	public static String getPcid() {
		if (defaultData == null)
			return "";
		return defaultData.deviceID;
	}

	public static String getModelName() {
		if (defaultData == null)
			return "";
		return defaultData.modelName;
	}

	private static String getDomain(String baseUrl) {
		String rVal = baseUrl;
		if (baseUrl.startsWith("http://")) {
			rVal = baseUrl.substring(7);
		} else if (baseUrl.startsWith("https://")) {
			rVal = baseUrl.substring(8);
		} else if (baseUrl.startsWith("/")) {
			rVal = baseUrl.substring(1);
		}

		int idx = rVal.indexOf('/');
		if (idx != -1) {
			rVal = rVal.substring(0, idx); // substring for droping trailing
											// path names
		}

		int portIdx = rVal.indexOf(':');
		if (portIdx == -1) {
			return rVal;
		}

		return rVal.substring(0, portIdx); // substring for droping trailing
											// port numbers
	}

	public static String getManufactureName() {
		if (defaultData == null)
			return "";
		return defaultData.manufacturerName;
	}

	/**
	 * Returns a fixed name once logging has started.
	 */
	public static String getSystemName() {
		if (defaultData == null)
			return "";
		return "Android";
	}

	public static String getVersionID() {
		if (defaultData == null)
			return "";
		return defaultData.versionID;
	}

	public static String getResolution() {
		if (defaultData == null)
			return "";
		return defaultData.resolution;
	}

	public static String getLocale() {
		if (defaultData == null)
			return "";
		return defaultData.locale;
	}

	public static String getCountry() {
		if (defaultData == null)
			return "";
		return defaultData.country;
	}

	public static String getDeviceInfo() {
		if (defaultData == null)
			return "";

		// Builds pipe-separated key=value pairs such as
		// "wl_mo=<model>|wl_ma=<maker>|wl_sn=Android|..."; a null field is appended as the text
		// "null".
		StringBuffer stb = new StringBuffer();
		stb.append("wl_mo=");
		stb.append(defaultData.modelName);
		stb.append("|wl_ma=");
		stb.append(defaultData.manufacturerName);
		stb.append("|wl_sn=");
		stb.append("Android");
		stb.append("|wl_v=");
		stb.append(defaultData.versionID);
		stb.append("|wl_r=");
		stb.append(defaultData.resolution);
		stb.append("|wl_l=");
		stb.append(defaultData.locale);
		stb.append("|wl_c=");
		stb.append(defaultData.country);

		return stb.toString();
	}

	/**
	 * Returns the stored list itself, or null if no cookie was ever appended.
	 */
	public static ArrayList<WLAppCustomCookieKeyValue> getCustomCookieList() {
		return customCookies;
	}
}
