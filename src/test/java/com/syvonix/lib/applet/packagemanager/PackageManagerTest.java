/*
 * Drives AppletPackageManager through its asynchronous callbacks and checks where package files
 * end up. get() blocks on a latch until the manager answers. It returns the Package on success or
 * the Integer code on error, and adds each progress status to events along the way. The
 * store-backed tests use a BridgeHost applet. The offline test builds a FinAppHomeActivity
 * directly, with an offline store and the HostPackages factory, whose static fields hold the zip
 * to hand out and count how often it was asked. Only the offline test sets fixture, so tearDown
 * closes it only when present.
 */
package com.syvonix.lib.applet.packagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory;
import com.syvonix.lib.applet.rest.model.Package;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An applet's subpackage, made ready by the applet's package manager (FinContext's): found by
 * its page, downloaded from the store, unzipped into the applet's source folder under its own
 * names and marked, then reused; an offline applet's package comes from the host app's package
 * factory; a page no package holds is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class PackageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private AppletPackageManager manager;
    /**
     * Progress statuses of each get() in order; cleared between calls so the second call's
     * statuses can be checked alone.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        if (fixture != null) fixture.close();
    }

    /**
     * Returns Object because the answer is either the Package or an Integer code; callers compare
     * with assertSame or assertEquals accordingly.
     */
    private Object get(Package pack) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array carries the callback's result out; the latch's countDown/await pair
        // makes the write visible to the waiting thread.
        Object[] result = new Object[1];
        manager.getPackage(pack, new FinCallback<Package>() {
            @Override
            public void onSuccess(Package p) {
                result[0] = p;
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                result[0] = code;
                done.countDown();
            }

            @Override
            public void onProgress(int status, String info) {
                // Progress does not count the latch down; only success or error ends the wait.
                events.add(String.valueOf(status));
            }
        });
        StoreFixture.await(done);
        return result[0];
    }

    @Test
    public void aSubpackageIsDownloadedUnzippedUnderItsOwnNamesAndThenReused() throws Exception {
        try (BridgeHost host = new BridgeHost()) {
            manager = host.app.getFinContext().getPackageManager();
            // The query string does not stop the match: the page still maps to the sub1 package.
            Package sub1 = manager.findPackageByPage("sub1/pages/a.html?x=1");
            assertEquals("sub1", sub1.getName());
            // assertSame: the callback hands back the very Package object passed in.
            assertSame(sub1, get(sub1));
            // The whole status sequence of a first download is asserted, so an added, dropped or
            // reordered step fails the test.
            assertEquals(List.of("101", "102", "1", "103", "104"), events);
            File source = manager.getFrameworkDir();
            // Files of the subpackage get its name as a prefix ("sub1_appservice.app.js"), while
            // pages keep their path relative to the source folder.
            assertTrue(new File(source, "sub1_appservice.app.js").exists());
            assertTrue(new File(source, "sub1_subPackageConfig.json").exists());
            assertTrue(new File(source, "pages/a.html").exists());
            assertTrue(manager.isPackageUnzipped(sub1));

            events.clear();
            assertSame(sub1, get(sub1));
            // Once the package is unzipped, a second request answers without any progress status.
            assertEquals(List.of(), events);
        }
    }

    /** The host app's source of an offline applet's packages: gives the zip it holds, or nothing. */
    public static final class HostPackages extends AbsOfflinePackageFactory {
        /**
         * Static because the SDK receives only this factory's class name through
         * setOfflinePackageFactoryClass, so the test cannot hand it a configured instance.
         */
        static File zip;
        /**
         * Counts every getPackageFile call, retries included.
         */
        static int asked;

        @Override
        public void getPackageFile(Context context, FinAppInfo info, Package pack, FinCallback<File> callback) {
            asked++;
            // Hands back whatever zip is set, even null; the second offline run relies on null to
            // make the package unobtainable.
            callback.onSuccess(zip);
        }

        @Override
        public boolean retryIfError() {
            // With retries on, a failed package is asked for again; the count of 4 expected later
            // covers the first request and its retries.
            return true;
        }
    }

    private AppletPackageManager offline(String storeName, File zip) {
        // Both statics are reset on each call so one run's zip and count do not leak into the
        // next.
        HostPackages.zip = zip;
        HostPackages.asked = 0;
        fixture.config.setOfflinePackageFactoryClass(HostPackages.class.getName());
        FinStoreConfig store = new FinStoreConfig();
        store.setStoreName(storeName);
        store.setOffline(true);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType("release");
        info.setFrameworkVersion("1.0.0");
        // A single package "sub1" whose page list holds "sub1/pages/a", the page looked up later.
        info.setPackages(List.of(new Package("sub1", "sub1.zip", null, null, null, null, false, List.of("sub1/pages/a"), "sub1/", null)));
        info.setFinStoreConfig(store);
        // The app info goes into the intent as JSON made with the SDK's own Gson.
        Intent intent = new Intent(app, FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        Host host = activity.getHost();
        // The FinContext is initialised explicitly after the activity's setup and before its
        // package manager is taken.
        host.getFinContext().init();
        return host.getFinContext().getPackageManager();
    }

    @Test
    public void anOfflineAppletsPackageComesFromTheHostAppAndIsAskedForAgainWhenMissing() throws Exception {
        // The zip holds one entry, pages/a.html, later expected in the framework folder.
        File zip = File.createTempFile("sub1", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pages/a.html"));
            out.write("<p>a</p>".getBytes(StandardCharsets.UTF_8));
        }
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        manager = offline("offline", zip);
        Package sub1 = manager.findPackageByPage("sub1/pages/a");
        assertSame(sub1, get(sub1));
        assertEquals(1, HostPackages.asked);
        assertTrue(new File(manager.getFrameworkDir(), "pages/a.html").exists());

        // A new store name with a null zip: the expected outcome is an error code and four
        // requests to the factory in all.
        manager = offline("other", null);
        assertEquals(13019, get(manager.findPackageByPage("sub1/pages/a")));
        assertEquals(4, HostPackages.asked);
    }

    @Test
    public void aPageNoPackageHoldsIsRefused() throws Exception {
        try (BridgeHost host = new BridgeHost()) {
            manager = host.app.getFinContext().getPackageManager();
            // Preloading is switched on before the lookup.
            manager.setPreloadEnabled(true);
            CountDownLatch done = new CountDownLatch(1);
            List<Object> result = new ArrayList<>();
            manager.getPackagesByPath("pages/missing", new FinCallback<List<Package>>() {
                @Override
                public void onSuccess(List<Package> packages) {
                    result.add(packages);
                    done.countDown();
                }

                @Override
                public void onError(int code, String error) {
                    result.add(code);
                    done.countDown();
                }

                @Override
                public void onProgress(int status, String info) {
                }
            }, false, true);
            StoreFixture.await(done);
            // Exactly one element means only one callback fired, and it was onError with that
            // code.
            assertEquals(List.of(13001), result);
        }
    }
}
