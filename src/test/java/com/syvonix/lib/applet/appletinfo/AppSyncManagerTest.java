/*
 * Builds a FinAppHomeActivity with Robolectric from an intent holding a serialized FinAppInfo,
 * takes its Host, and runs AppSyncManager.syncApplet on it. Each sync blocks on a latch until the
 * callback answers. The first test unpacks a small zip made on the fly and checks the unpacked
 * file and the record written afterwards. It then syncs again with the same version and with a new
 * one, to show only a new version unpacks. The second test checks the error codes when no archive
 * path is given. Progress statuses from every sync in a test collect in the shared events list.
 */
package com.syvonix.lib.applet.appletinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.utils.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The applet's archive unpacked into its folder when the applet screen's host syncs it, once
 * for each version (a record of what was unpacked is kept); an applet without an archive, or a
 * subpackaged one listing no packages, fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSyncManagerTest {
    /**
     * Shared by all syncs in a test and never cleared by sync, so a test clears it itself between
     * steps.
     */
    private final List<String> events = new ArrayList<>();

    private Host host(String version, String appPath) {
        // The global config is set on every call, before the activity is built and reads it.
        FinAppEnv.setFinAppConfig(new FinAppConfig());
        FinStoreConfig store = new FinStoreConfig();
        store.setStoreName("local");
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("release");
        info.setAppVersion(version);
        // The md5 is made from the version, so each version gets its own value.
        info.setMd5("md5-" + version);
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(store);
        // appPath is the archive to unpack; the second test passes null.
        info.setAppPath(appPath);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        // setup drives the activity through create, start and resume, so its host exists when
        // getHost is called.
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        Host host = activity.getHost();
        // The host's context is initialised before any sync uses it.
        host.getFinContext().init();
        return host;
    }

    private Object sync(Host host) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the anonymous callback store its result: "ok" on success, or the
        // integer error code.
        Object[] result = new Object[1];
        new AppSyncManager().syncApplet(host, new FinSimpleCallback<Object>() {
            @Override
            public void onSuccess(Object r) {
                result[0] = "ok";
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                result[0] = code;
                done.countDown();
            }

            @Override
            public void onProgress(int status, String info) {
                // Statuses are stored as strings, so they can be compared with List.of("103",
                // "104").
                events.add(String.valueOf(status));
            }
        });
        StoreFixture.await(done);
        return result[0];
    }

    private static String archive() throws Exception {
        // The zip holds a config file and one page, enough to check a file lands at its path after
        // unpacking.
        File zip = File.createTempFile("demo", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app-config.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("pages/index.html"));
            out.write("<p>index</p>".getBytes(StandardCharsets.UTF_8));
        }
        return zip.getAbsolutePath();
    }

    @Test
    public void theArchiveIsUnpackedOncePerVersion() throws Exception {
        String zip = archive();
        Host host = host("1.0.0", zip);
        assertEquals("ok", sync(host));
        // An unpack reports exactly two progress statuses, in this order.
        assertEquals(List.of("103", "104"), events);
        File dir = ActivityUtils.getUnzipDir(host.getActivity(), "local", "1.0.0", "demo");
        assertTrue(new File(dir, "pages/index.html").exists());
        // The record is written just after the result is posted.
        for (int i = 0; i < 200 && ActivityUtils.readUnzippedInfo(host.getActivity(), "local", "1.0.0", "demo") == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("1.0.0", ActivityUtils.readUnzippedInfo(host.getActivity(), "local", "1.0.0", "demo").getAppVersion());

        events.clear();
        // Same version again: no progress events, because the record shows this version was
        // already unpacked.
        assertEquals("ok", sync(host("1.0.0", zip)));
        assertEquals(List.of(), events);

        assertEquals("ok", sync(host("1.0.1", zip)));
        // A new version unpacks again, even from the same archive.
        assertEquals(List.of("103", "104"), events);
        // The record of a whole-archive unpack marks it as not loaded by subpackages.
        assertFalse(ActivityUtils.readUnzippedInfo(host.getActivity(), "local", "1.0.0", "demo").isSubpackagesLoad());
    }

    @Test
    public void anAppletWithoutArchiveOrPackagesFails() throws Exception {
        // No archive path gives 13015.
        assertEquals(13015, sync(host("1.0.0", null)));
        Host subpackaged = host("1.0.0", null);
        // With preload enabled the applet is treated as subpackaged; it lists no packages, so the
        // sync gives 13017.
        subpackaged.getFinContext().getPackageManager().setPreloadEnabled(true);
        assertEquals(13017, sync(subpackaged));
    }
}
