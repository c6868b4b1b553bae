/*
 * Entries passed to sendLog before startLogging are queued and sent once logging starts. With 1001
 * entries queued, only the first 1000 arrive, in order.
 */
package com.zenrerix.android.applogging;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queue limit: with 1000 entries waiting, a new one is dropped. */
@RunWith(RobolectricTestRunner.class)
public class QueueLimitTest {

	@Test
	public void sendLog_dropsEntriesPastOneThousand() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The bound is inclusive, so 1001 entries are queued, and /queued/1000 exceeds the limit.
		for (int i = 0; i <= 1000; i++) {
			WLAppTrackLogging.sendLog(new WLAppTrackData(ctx, "/queued/" + i));
		}
		try (LogCollector server = new LogCollector()) {
			WLAppTrackLogging.startLogging(ctx, "key", server.url("/log"));
			for (int i = 0; i < 1000; i++) {
				String sent = server.next();
				assertTrue(sent, sent.contains("r=%2Fqueued%2F" + i + "%3F"));
			}
			// This log is the next one received after /queued/999, which shows that /queued/1000
			// was dropped rather than delayed.
			WLAppTrackLogging.logging(ctx, "/after/drain");
			String sent = server.next();
			assertTrue(sent, sent.contains("r=%2Fafter%2Fdrain%3F"));
		}
	}
}
