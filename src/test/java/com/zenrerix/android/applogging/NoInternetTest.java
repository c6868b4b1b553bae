/*
 * Removing every requested permission from the app's package info makes startLogging throw
 * ZenrerixAppLoggingException, and no device info is collected.
 */
package com.zenrerix.android.applogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app without INTERNET can't start logging. */
@RunWith(RobolectricTestRunner.class)
public class NoInternetTest {

	@Test
	public void startLogging_withoutInternet_throws() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The Robolectric shadow clears requestedPermissions, so INTERNET is no longer requested.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).requestedPermissions = new String[0];
		try {
			WLAppTrackLogging.startLogging(ctx, "key", "http://localhost/log");
			fail("started without INTERNET");
		} catch (ZenrerixAppLoggingException e) {
			assertEquals("CANNOT ACCESS INTERNET, Check Permission INTERNET", e.getMessage());
		}
		// The failed start left the device info empty.
		assertEquals("", WLAppTrackLogging.getDeviceInfo());
	}
}
