package com.zenrerix.android.applogging;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the library, against stubs/LogServer.java:
 * mvn -q test -Dtest=LoggingExample -Dlog.url=http://127.0.0.1:8080/log
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingExample {

	@Test
	public void logTwoActions() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		WLAppTrackLogging.appendCookie("plan", "free");
		WLAppTrackLogging.startLogging(ctx, "demo-app", System.getProperty("log.url"));
		WLAppTrackLogging.logging(ctx, "/main/home");
		WLAppTrackLogging.logging(ctx, "/shop/cart", "kim");
		System.out.println(WLAppTrackLogging.getDeviceInfo());

		// The worker waits on its queue once it has sent every entry: wait until it has done so for
		// half a second.
		for (int quiet = 0, tries = 0; quiet < 10 && tries < 300; tries++) {
			Thread.sleep(50);
			quiet = workerWaits() ? quiet + 1 : 0;
		}
	}

	private static boolean workerWaits() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals(WLAppTrackLogging.class.getName()) && frame.getMethodName().equals("run")) {
					return thread.getState() == Thread.State.WAITING;
				}
			}
		}
		return false;
	}
}
