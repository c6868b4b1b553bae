/*
 * Checks that startLogging's fourth and fifth arguments replace the default cookie names WL_PCID
 * and WL_UID in the sent payload, while the session and visit cookies keep their names.
 */
package com.zenrerix.android.applogging;

import static com.zenrerix.android.applogging.LogCollector.DEVICE;
import static com.zenrerix.android.applogging.LogCollector.assertLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging started with the app's own cookie names. */
@RunWith(RobolectricTestRunner.class)
public class CookieNamesTest {

	@Test
	public void startLogging_withNames_usesThemAsCookieKeys() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		try (LogCollector server = new LogCollector()) {
			// The URL ends in a slash, yet the expected request path below is "/log" with no
			// trailing slash.
			WLAppTrackLogging.startLogging(ctx, "key", server.url("/log/"), "my pcid", "user;id");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

			WLAppTrackLogging.logging(ctx, "/main/home", "u1");
			// Both custom names are URL-encoded: "my pcid" becomes "my+pcid" and "user;id" becomes
			// "user%3Bid". The ids are read back from the stored preferences, so the test does not
			// depend on their generated values.
			assertLog("/log?ver=15%7Csid=key%7Cr=%2Fmain%2Fhome%3F" + DEVICE + "%7Cc=my+pcid="
					+ prefs.getString("wl_pcid", null) + ";%20WL_SESSION=" + prefs.getString("wl_sessionid", null)
					+ ";%20user%3Bid=u1;%20WL_VC=1;%20WL_VI=0%7C", server.next());
		}
	}
}
