/*
 * Calls AppletInfoLoader.fetchAppletInfo against the StoreFixture's local server and keeps either
 * the applet or the ApiError its callbacks deliver. fetch resets both fields and waits on a latch,
 * so a test can fetch several times in a row and read the latest result. The tests read the
 * request lines logged by the server to see which endpoint each environment version uses.
 */
package com.syvonix.lib.applet.appletinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.rest.model.ApiError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

/** An applet's info from the store. */
@RunWith(RobolectricTestRunner.class)
public class AppletInfoLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private FinApplet applet;
    private ApiError error;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private void fetch(String appId, String envVersion, Integer sequence, FinApplet cached, boolean localOnly)
            throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Both fields are cleared so a result left from an earlier fetch is never read as this
        // one's.
        applet = null;
        error = null;
        // localOnly is the fourth argument, followed by appId, envVersion, sequence and the cached
        // applet; the lambdas return Unit.INSTANCE because they implement Kotlin function types.
        new AppletInfoLoader(app, fixture.config, fixture.store).fetchAppletInfo(0, false, true, localOnly,
                appId, envVersion, sequence, cached, null, null, null,
                a -> { applet = a; done.countDown(); return Unit.INSTANCE; },
                e -> { error = e; done.countDown(); return Unit.INSTANCE; });
        StoreFixture.await(done);
    }

    @Test
    public void grayLookupGivesTheStoresRecord() throws Exception {
        // A trial lookup without a sequence goes to the gray endpoint as a POST.
        fetch("demo", "trial", null, null, false);
        assertEquals("Demo", applet.getName());
        // The package URL is built on the fixture server's address, so later downloads reach the
        // same server.
        assertEquals(fixture.server.url() + "/files/demo.zip", applet.getUrl());
        assertEquals("trial", applet.getAppletType());
        assertEquals(fixture.store.getApiServer(), applet.getApiUrl());
        assertNotNull(applet.getHashcode());
        assertTrue(fixture.server.requests.get(0).startsWith("POST /api/v1/mop/runtime/applet/gray"));
    }

    @Test
    public void aCurrentCopyIsKeptWhenTheStoreSendsNoData() throws Exception {
        fetch("demo", "trial", null, null, false);
        FinApplet cached = applet;
        // Passing the first result back as the cached copy returns that same object.
        fetch("demo", "trial", null, cached, false);
        assertSame(cached, applet);
    }

    @Test
    public void aReviewBuildIsFetchedByItsSequence() throws Exception {
        // A review build with sequence 3 is fetched with a GET carrying the app id and the
        // sequence.
        fetch("demo", "review", 3, null, false);
        assertEquals(3, applet.getSequence());
        assertTrue(fixture.server.requests.get(0).startsWith("GET /api/v1/mop/runtime/applet/version?appId=demo&sequence=3"));
    }

    @Test
    public void failuresCarryTheSdksCodes() throws Exception {
        fetch("missing", "trial", null, null, false);
        // An unknown id gives 12003, with the HTTP status and the store's own error code kept
        // beside it.
        assertEquals(12003, error.getErrorCode());
        assertEquals(404, error.getHttpStatusCode());
        assertEquals("ECODE_APP_NOT_FOUND", error.getErrcode());

        // A component where an applet was asked for.
        fetch("widget", "trial", null, null, false);
        assertEquals(11013, error.getErrorCode());

        // Local-only info needs the host's handler.
        fetch("demo", "trial", null, null, true);
        assertEquals(13021, error.getErrorCode());
    }
}
