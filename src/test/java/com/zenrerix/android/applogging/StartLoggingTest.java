/*
 * Runs one app's lifetime against two collectors. The getters are checked before starting, then
 * two startLogging calls, of which only the first takes effect. Four logging variants follow, then
 * the device-info getters, and finally the worker thread is stopped.
 */
package com.zenrerix.android.applogging;

import static com.zenrerix.android.applogging.LogCollector.DEVICE;
import static com.zenrerix.android.applogging.LogCollector.assertLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starting, logging with and without a user id or another app key, device info and stopping, as
 * an app calls them from its start on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoggingTest {

	@Test
	public void startLogging_collectsOnceAndSendsEachLogAsGet() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The second collector only shows whether the second startLogging call redirects logs.
		try (LogCollector server = new LogCollector(); LogCollector other = new LogCollector()) {
			// Before startLogging, even after getInstance, the getters give "" and a log is neither sent
			// nor kept.
			assertEquals("", WLAppTrackLogging.getPcid() + WLAppTrackLogging.getModelName()
					+ WLAppTrackLogging.getManufactureName() + WLAppTrackLogging.getSystemName()
					+ WLAppTrackLogging.getVersionID() + WLAppTrackLogging.getResolution()
					+ WLAppTrackLogging.getLocale() + WLAppTrackLogging.getCountry()
					+ WLAppTrackLogging.getDeviceInfo());
			// Neither getInstance nor a log sent before startLogging produces a request: the first
			// request the server receives is the /main/home log.
			WLAppTrackLogging.getInstance();
			WLAppTrackLogging.logging(ctx, "/before/start");

			WLAppTrackLogging.startLogging(ctx, "key", server.url("/log"));
			// A different key and URL here have no effect: other receives nothing, sid stays
			// "key", and only one worker exists.
			WLAppTrackLogging.startLogging(ctx, "second", other.url("/log"));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String cookie = "WL_PCID=" + prefs.getString("wl_pcid", null) + ";%20WL_SESSION="
					+ prefs.getString("wl_sessionid", null);
			String request = "%7Cr=%2Fmain%2Fhome%3F" + DEVICE + "%7Cc=" + cookie;

			WLAppTrackLogging.logging(ctx, "/main/home");
			assertLog("/log?ver=15%7Csid=key" + request + ";%20WL_VC=1;%20WL_VI=0%7C", server.next());
			// The user id "kim j" is URL-encoded as kim+j and placed between WL_SESSION and WL_VC.
			WLAppTrackLogging.logging(ctx, "/main/home", "kim j");
			assertLog("/log?ver=15%7Csid=key" + request + ";%20WL_UID=kim+j;%20WL_VC=1;%20WL_VI=0%7C", server.next());
			// The fourth argument replaces sid for this log only. The empty string below falls
			// back to the started key.
			WLAppTrackLogging.logging(ctx, "/main/home", null, "shop");
			assertLog("/log?ver=15%7Csid=shop" + request + ";%20WL_VC=1;%20WL_VI=0%7C", server.next());
			WLAppTrackLogging.logging(ctx, "/main/home", null, "");
			assertLog("/log?ver=15%7Csid=key" + request + ";%20WL_VC=1;%20WL_VI=0%7C", server.next());

			assertEquals(0, other.waiting());
			// Exactly one thread runs WLAppTrackLogging.run, even after two startLogging calls.
			List<Thread> workers = workers();
			assertEquals(1, workers.size());
			assertEquals(prefs.getString("wl_pcid", null), WLAppTrackLogging.getPcid());
			assertEquals("robolectric|robolectric|Android|15|320x470|en|US",
					WLAppTrackLogging.getModelName() + "|" + WLAppTrackLogging.getManufactureName() + "|"
					+ WLAppTrackLogging.getSystemName() + "|" + WLAppTrackLogging.getVersionID() + "|"
					+ WLAppTrackLogging.getResolution() + "|" + WLAppTrackLogging.getLocale() + "|"
					+ WLAppTrackLogging.getCountry());
			// getDeviceInfo returns the same name=value fields as DEVICE, joined with "|" and
			// unencoded.
			assertEquals("wl_mo=robolectric|wl_ma=robolectric|wl_sn=Android|wl_v=15|wl_r=320x470|wl_l=en|wl_c=US",
					WLAppTrackLogging.getDeviceInfo());

			// After the running flag is cleared, one more log is sent, and the worker thread is
			// expected to end within 10 s.
			WLAppTrackLogging.setIsRunningFalse();
			WLAppTrackLogging.logging(ctx, "/last/one");
			workers.get(0).join(10000);
			assertFalse(workers.get(0).isAlive());
		}
	}

	/**
	 * Finds a thread by any stack frame in WLAppTrackLogging.run. The break adds each thread at
	 * most once.
	 */
	private static List<Thread> workers() {
		List<Thread> workers = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().equals(WLAppTrackLogging.class.getName()) && frame.getMethodName().equals("run")) {
					workers.add(thread.getKey());
					break;
				}
			}
		}
		return workers;
	}
}
