/*
 * Fetches the demo applet's info in setUp, then calls FinAppDownloader for the package and for a
 * subpackage. Each callback's file or error code goes into results, in the order the callbacks
 * arrive. Download counts come from the StoreFixture server's request log. The saved bytes are
 * compared with what the server serves.
 */
package com.syvonix.lib.applet.appletinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.FinCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

/** An applet's package and its subpackages from the store, checked and kept. */
@RunWith(RobolectricTestRunner.class)
public class FinAppDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private FinApplet applet;
    /**
     * One entry per callback, in arrival order: a File on success or an Integer code on error.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        CountDownLatch done = new CountDownLatch(1);
        // The error callback only counts down, so applet stays null if the fetch fails.
        new AppletInfoLoader(app, fixture.config, fixture.store).fetchAppletInfo(0, false, true, false,
                "demo", "trial", null, null, null, null, null,
                a -> { applet = a; done.countDown(); return Unit.INSTANCE; },
                e -> { done.countDown(); return Unit.INSTANCE; });
        StoreFixture.await(done);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private FinCallback<File> into(CountDownLatch done) {
        return new FinCallback<File>() {
            @Override
            public void onSuccess(File file) {
                results.add(file);
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                results.add(code);
                done.countDown();
            }

            @Override
            public void onProgress(int status, String info) {
            }
        };
    }

    private FinAppDownloader downloader() {
        return new FinAppDownloader(app, fixture.config, fixture.store);
    }

    private long downloads(String name) {
        // Counts request lines that match the GET of that file exactly.
        return fixture.server.requests.stream().filter(r -> r.equals("GET /files/" + name)).count();
    }

    @Test
    public void theAppletsPackageIsDownloadedOnceForCallersOfOneUrl() throws Exception {
        // A count of two waits for both callers' callbacks.
        CountDownLatch done = new CountDownLatch(2);
        // The first download is still running when the second caller asks for the same URL.
        fixture.server.fileDelayMillis = 500;
        // Two separate downloader instances ask for the same URL, yet the server logs one request.
        downloader().downloadApplet(0, applet, "1.0.0", into(done));
        downloader().downloadApplet(0, applet, "1.0.0", into(done));
        StoreFixture.await(done);

        File file = (File) results.get(0);
        // Both callers get an equal File, so they share one saved copy.
        assertEquals(file, results.get(1));
        assertEquals("demo.zip", file.getName());
        // The saved path holds the store name, app id, applet type, version and the file's md5.
        assertTrue(file.getPath().contains("/local/demo/trial/1.0.0/" + applet.getFileMd5() + "/"));
        assertArrayEquals(fixture.server.file("demo.zip"), Files.readAllBytes(file.toPath()));
        assertEquals(1, downloads("demo.zip"));
    }

    @Test
    public void aPackageThatFailsItsChecksumIsRefused() throws Exception {
        // The new bytes do not match the md5 the store gave, so the download is refused with
        // 12018.
        fixture.server.replaceFile("demo.zip", new byte[]{1, 2, 3});
        CountDownLatch done = new CountDownLatch(1);
        downloader().downloadApplet(0, applet, "1.0.0", into(done));
        StoreFixture.await(done);
        assertEquals(12018, results.get(0));

        // With no URL the error is delivered before downloadApplet returns, which is why results
        // can be read without waiting on the latch.
        applet.setUrl(null);
        downloader().downloadApplet(0, applet, "1.0.0", into(new CountDownLatch(1)));
        assertEquals(12012, results.get(1));
    }

    @Test
    public void aSubpackageIsDownloadedBesideThePackage() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Index 1 of the package list is sub1.zip in the fixture's data.
        downloader().downloadSubpackage(0, false, "1.0.0", applet, applet.getPackages().get(1), into(done));
        StoreFixture.await(done);

        File file = (File) results.get(0);
        assertEquals("sub1.zip", file.getName());
        // The subpackage is served under the applet's own folder on the server.
        assertArrayEquals(fixture.server.file("demo/sub1.zip"), Files.readAllBytes(file.toPath()));
    }
}
