/*
 * Calls WLAppTrackBaseData and WLAppTrackData directly, with no worker or server. The tests build
 * payloads with makeRequest and the cookie part with makeCookiePart, and they check which action
 * names are rejected. They also check how pcid, session, visit count and day interval are stored
 * in the default SharedPreferences and change across sessions, and they call the version and IP
 * helpers.
 */
package com.zenrerix.android.applogging;

import static com.zenrerix.android.applogging.LogCollector.DEVICE;
import static com.zenrerix.android.applogging.LogCollector.assertLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Payloads, visits and sessions, platform helpers and the action check, without the worker. */
@RunWith(RobolectricTestRunner.class)
public class TrackDataTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void makeRequest_buildsThePayload() throws Exception {
		// The base's deviceID and sessionID are the values used for WL_PCID and WL_SESSION in
		// every payload built from it.
		WLAppTrackBaseData base = new WLAppTrackBaseData(ctx, "key");
		String cookie = "WL_PCID=" + base.deviceID + ";%20WL_SESSION=" + base.sessionID;
		// makeRequest returns only the query. The action's own query "?id=7" is encoded as
		// %3Fid%3D7 and joined to the device part by %26. The fourth argument "shop" replaces sid.
		assertLog("ver=15%7Csid=shop%7Cr=%2Fshop%2Fitem%3Fid%3D7%26" + DEVICE + "%7Cc=" + cookie
				+ ";%20WL_UID=kim+j;%20WL_VC=1;%20WL_VI=0%7C",
				new WLAppTrackData(ctx, "/shop/item?id=7", "kim j", "shop").makeRequest(base));
		// An encoded pipe in a value switches to the pipe-safe separators.
		assertLog("d=001%7C%0Bver=15%7C%0Bsid=key%7C%0Br=%2Fmain%3F" + DEVICE + "%7C%0Bc=" + cookie
				+ ";%20WL_UID=a%7Cb;%20WL_VC=1;%20WL_VI=0%7C%0B",
				new WLAppTrackData(ctx, "/main", "a|b").makeRequest(base));
	}

	@Test
	public void blankCookieNames_keepTheDefaults() throws Exception {
		// A null pcid name and a blank user-id name both leave the defaults WL_PCID and WL_UID in
		// place.
		WLAppTrackBaseData base = new WLAppTrackBaseData(ctx, "key", null, " ");
		assertEquals("WL_PCID=" + base.deviceID + ";%20WL_SESSION=" + base.sessionID + ";%20WL_UID=u;%20WL_VC=1;%20WL_VI=0",
				base.makeCookiePart("u"));
	}

	@Test
	public void badActionName_throws() {
		// These are rejected: a name without a leading slash, and names containing a space, a tab
		// or a pipe.
		for (String action : new String[] { "main", "/main home", "/main\thome", "/main|home" }) {
			try {
				new WLAppTrackData(ctx, action);
				fail(action);
			} catch (ZenrerixAppLoggingException e) {
				assertEquals("ActionName Fault!!!", e.getMessage());
			}
		}
	}

	@Test
	public void sessions_keepThePcidAndCountVisitsAndDays() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The first base stores its pcid and starts with visit count 1 and interval 0.
		WLAppTrackBaseData first = new WLAppTrackBaseData(ctx, "key");
		assertEquals(first.deviceID, prefs.getString("wl_pcid", null));
		assertEquals("1 0", first.visitCount + " " + first.visitInterval);

		long now = System.currentTimeMillis();
		// Moving the stored start time back 36 hours gives a new session with the same pcid, count
		// 2 and interval 1 day, since 36 hours is one whole day.
		prefs.edit().putLong("wl_starttime", now - 36L * 60 * 60 * 1000).commit();
		WLAppTrackBaseData second = new WLAppTrackBaseData(ctx, "key");
		assertEquals(first.deviceID, second.deviceID);
		assertNotEquals(first.sessionID, second.sessionID);
		assertEquals("2 1", second.visitCount + " " + second.visitInterval);

		String session = second.sessionID;
		// Calling startSession again makes a new session, count 3, and interval 0, because the
		// previous session has just stored a new start time.
		second.startSession(ctx);
		assertNotEquals(session, second.sessionID);
		assertEquals("3 0", second.visitCount + " " + second.visitInterval);

		// A count already at 100000 stays at 100000. A start time of 0 gives an interval of 1095
		// days, not the full time since the epoch.
		prefs.edit().putInt("wl_visitcount", 100000).putLong("wl_starttime", 0).commit();
		second.startSession(ctx);
		assertEquals("100000 1095", second.visitCount + " " + second.visitInterval);

		// A base made with a null context picks up, once startSession is given a context, the
		// session id stored in the preferences.
		WLAppTrackBaseData late = new WLAppTrackBaseData(null, "key");
		late.startSession(ctx);
		assertEquals(prefs.getString("wl_sessionid", null), late.sessionID);
	}

	@Test
	public void platformHelpers() throws Exception {
		WLAppTrackBaseData base = new WLAppTrackBaseData(ctx, "key");
		// Under Robolectric the version string is "Unknown".
		assertEquals("Unknown", base.getVersionString());
		// The address may be null; when it is not, it must not be a loopback address.
		String ip = base.getLocalIpAddress();
		if (ip != null) {
			assertFalse(ip, InetAddress.getByName(ip).isLoopbackAddress());
		}
	}
}
