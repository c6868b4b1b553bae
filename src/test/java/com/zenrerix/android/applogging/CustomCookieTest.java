/*
 * Pairs passed to appendCookie before startLogging are checked and kept, then added after the
 * default cookies of every log. Kept pairs are capped at eight, later calls are ignored, and a raw
 * pipe in a value switches the payload to its pipe-safe form.
 */
package com.zenrerix.android.applogging;

import static com.zenrerix.android.applogging.LogCollector.DEVICE;
import static com.zenrerix.android.applogging.LogCollector.assertLog;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Custom cookies, and the pipe-safe payload for a raw pipe (and a "%" that starts no escape) in a
 * custom cookie value.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCookieTest {

	@Test
	public void appendCookie_keepsValidPairsUntilStart() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Each of these six is rejected: a null or empty key or value, a 33-character key, or a
		// 129-character value.
		WLAppTrackLogging.appendCookie(null, "v");
		WLAppTrackLogging.appendCookie("", "v");
		WLAppTrackLogging.appendCookie("k", null);
		WLAppTrackLogging.appendCookie("k", "");
		WLAppTrackLogging.appendCookie("k".repeat(33), "v");
		WLAppTrackLogging.appendCookie("k", "v".repeat(129));
		StringBuilder kept = new StringBuilder();
		// These seven valid pairs appear in the payload as "k1=v1;" through "k7=v7;", with no
		// space after the semicolon.
		for (int i = 1; i <= 7; i++) {
			WLAppTrackLogging.appendCookie("k" + i, "v" + i);
			kept.append("k" + i + "=v" + i + ";");
		}
		// An eighth pair at both limits: a 32-character key and a 128-character value ("a|%" plus
		// 125 characters).
		WLAppTrackLogging.appendCookie("k".repeat(32), "a|%" + "v".repeat(125));
		// This ninth pair is dropped, so eight are kept.
		WLAppTrackLogging.appendCookie("k9", "v9");

		try (LogCollector server = new LogCollector()) {
			WLAppTrackLogging.startLogging(ctx, "key", server.url("/log"));
			// Added after startLogging, so it is not kept and the size stays 8.
			WLAppTrackLogging.appendCookie("late", "v");
			assertEquals(8, WLAppTrackLogging.getCustomCookieList().size());

			WLAppTrackLogging.logging(ctx, "/main/home");
			String session = PreferenceManager.getDefaultSharedPreferences(ctx).getString("wl_sessionid", null);
			// The raw pipe adds the d=001 prefix and switches the separators to %7C%0B. In the
			// value, "|" becomes %7C and the "%" that starts no escape becomes %25.
			assertLog("/log?d=001%7C%0Bver=15%7C%0Bsid=key%7C%0Br=%2Fmain%2Fhome%3F" + DEVICE
					+ "%7C%0Bc=WL_PCID=" + WLAppTrackLogging.getPcid() + ";%20WL_SESSION=" + session + ";%20WL_VC=1;%20WL_VI=0;" + kept
					+ "k".repeat(32) + "=a%7C%25" + "v".repeat(125) + ";%7C%0B", server.next());
		}
	}
}
