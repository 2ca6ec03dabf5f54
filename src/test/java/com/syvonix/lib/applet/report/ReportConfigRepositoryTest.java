/*
 * Checks ReportConfigRepository against StoreFixture's server. check() calls
 * checkReportConfigCache, stores the delivered ReportConfigCache in cache and blocks on a latch
 * until the callback has run. One test reads the fetched values and confirms a second check makes
 * no new request; the other stops the server first and expects the defaults.
 */
package com.syvonix.lib.applet.report;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache;
import com.syvonix.lib.applet.modules.store.FinStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The store's report settings, kept for a day in the SDK's units. */
@RunWith(RobolectricTestRunner.class)
public class ReportConfigRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReportConfigCache cache;

    private void check(ReportConfigRepository repository) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch lets the test wait for a callback that may come later or on another thread;
        // cache is read only after StoreFixture.await returns.
        repository.checkReportConfigCache(c -> { cache = c; done.countDown(); });
        StoreFixture.await(done);
    }

    @Test
    public void theStoresSettingsAreFetchedOnceAndKept() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            ReportConfigRepository repository = new ReportConfigRepository(app, new FinStore(fixture.store));
            check(repository);
            assertEquals(20, cache.getReportCountThreshold());
            // 600_000 ms is 600 s, and 5 * 1024 is a 5120-byte size threshold.
            assertEquals(600_000, cache.getReportInterval());
            assertEquals(5 * 1024, cache.getReportMsgSizeThreshold());
            assertEquals(List.of("applet_start", "applet_close"), cache.getReportMsgTypes());

            check(repository);
            // The second check is answered from the kept settings, so the server's request count
            // stays at one.
            assertEquals(1, fixture.server.requests.size());
        }
    }

    @Test
    public void anUnreachableStoreGivesTheDefaults() throws Exception {
        StoreFixture fixture = new StoreFixture();
        // Stopped before the first check so the fetch fails.
        fixture.server.stop();
        try {
            check(new ReportConfigRepository(app, new FinStore(fixture.store)));
            assertEquals(100, cache.getReportCountThreshold());
            // 12 * 60 * 60 * 1000 is 43,200,000 ms, twelve hours.
            assertEquals(12 * 60 * 60 * 1000, cache.getReportInterval());
            assertEquals(List.of("applet_start"), cache.getReportMsgTypes());
        } finally {
            // Closed in finally so the fixture goes away even when an assertion fails.
            fixture.close();
        }
    }
}
