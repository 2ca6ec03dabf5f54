/*
 * Turns FrameworkManager.getFramework's asynchronous callback into a blocking call against a
 * StoreFixture's local server: result holds the FrameworkInfo on success or the int error code on
 * failure. The tests check that version 1.0.0 is installed and unzipped for the "local" store and
 * not fetched twice, that a local framework zip is installed through LocalFrameworkSyncManager,
 * and that a corrupted file (12020) or a store with no framework version (12016) is refused.
 */
package com.syvonix.lib.applet.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.appletinfo.LocalFrameworkSyncManager;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.utils.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** The framework from the store, downloaded, checked, unzipped and marked. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Object result;

    private void get(StoreFixture fixture) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Reset before each call, so a value left by an earlier call cannot satisfy the next
        // assertion.
        result = null;
        new FrameworkManager(app, fixture.config, null).getFramework(fixture.store, new FinSimpleCallback<FrameworkInfo>() {
            @Override
            public void onSuccess(FrameworkInfo info) {
                result = info;
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                result = code;
                done.countDown();
            }
        });
        StoreFixture.await(done);
    }

    @Test
    public void theStoresFrameworkIsInstalled() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            get(fixture);
            assertEquals("1.0.0", ((FrameworkInfo) result).getVersion());
            assertTrue(ActivityUtils.isFrameworkExists(app, "local", "1.0.0"));
            assertTrue(new File(ActivityUtils.getFrameworkUnzipDir(app, "local", "1.0.0"), "service.html").isFile());
            // The version is also read back from the framework info saved for the store, not only
            // from the callback.
            assertEquals("1.0.0", FrameworkUtils.INSTANCE.loadFrameworkInfo(app, "local").getVersion());

            // An installed version is not downloaded again.
            int requests = fixture.server.requests.size();
            get(fixture);
            // The second call adds exactly one request to the server's log, which shows the zip
            // itself is not fetched again.
            assertEquals(requests + 1, fixture.server.requests.size());
        }
    }

    @Test
    public void aLocalFrameworkZipIsInstalledForTheLocalStore() throws Exception {
        // The fixture only supplies the zip's bytes and is closed before the sync, so the local
        // install works with no server running.
        File zip = new File(app.getCacheDir(), "framework.zip");
        try (StoreFixture fixture = new StoreFixture()) {
            java.nio.file.Files.write(zip.toPath(), fixture.server.file("framework-1.0.0.zip"));
        }
        // A one-element array lets the lambda set the flag; it is checked right after startSync
        // with no waiting, so the callback must already have run by the time startSync returns.
        boolean[] ok = {false};
        LocalFrameworkSyncManager.startSync(app, zip.getPath(), successful -> ok[0] = successful);
        assertTrue(ok[0]);
        // The local zip is installed under the local store's name hash at version 0.0.0, not at
        // the 1.0.0 the server names the file by.
        assertTrue(ActivityUtils.isFrameworkExists(app, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, "0.0.0"));
    }

    @Test
    public void aFileThatFailsItsChecksumIsRefused() throws Exception {
        try (StoreFixture fixture = new StoreFixture()) {
            // Three bytes take the place of the zip, so the download completes but its checksum
            // fails, and nothing is left installed.
            fixture.server.replaceFile("framework-1.0.0.zip", new byte[]{1, 2, 3});
            get(fixture);
            assertEquals(12020, result);
            assertFalse(ActivityUtils.isFrameworkExists(app, "local", "1.0.0"));
        }
    }

    @Test
    public void aStoreWithoutAFrameworkVersionIsAnError() throws Exception {
        try (StoreFixture fixture = new StoreFixture("")) {
            get(fixture);
            assertEquals(12016, result);
        }
    }
}
