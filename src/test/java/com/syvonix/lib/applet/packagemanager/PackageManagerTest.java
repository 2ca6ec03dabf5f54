package com.syvonix.lib.applet.packagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.appletinfo.AppletInfoLoader;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.rest.model.Package;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

/**
 * J25: an applet's subpackage, made ready by the applet's package manager (FinContext's): found by
 * its page, downloaded from the store, unzipped into the applet's source folder under its own
 * names and marked, then reused; a page no package holds is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private PackageManager2 manager;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        CountDownLatch done = new CountDownLatch(1);
        FinApplet[] applet = new FinApplet[1];
        new AppletInfoLoader(app, fixture.config, fixture.store).fetchAppletInfo(0, false, true, false,
                "demo", "trial", null, null, null, null, null,
                a -> { applet[0] = a; done.countDown(); return Unit.INSTANCE; },
                e -> { done.countDown(); return Unit.INSTANCE; });
        StoreFixture.await(done);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("demo");
        info.setAppType(applet[0].getAppletType());
        info.setAppVersion(applet[0].getVersion());
        info.setSequence(applet[0].getSequence());
        info.setMd5(applet[0].getFileMd5());
        info.setFrameworkVersion(applet[0].getFrameworkVersion());
        info.setPackages(applet[0].getPackages());
        info.setFinStoreConfig(fixture.store);
        Intent intent = new Intent(app, FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "demo")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        FinAppHomeActivity activity = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
        RecordingHost host = new RecordingHost(activity, activity.getFinAppInfo());
        host.getFinContext().init();
        manager = host.getFinContext().getPackageManager();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private Object get(Package pack) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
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
                events.add(String.valueOf(status));
            }
        });
        StoreFixture.await(done);
        return result[0];
    }

    @Test
    public void aSubpackageIsDownloadedUnzippedUnderItsOwnNamesAndThenReused() throws Exception {
        Package sub1 = manager.findPackageByPage("sub1/pages/a.html?x=1");
        assertEquals("sub1", sub1.getName());
        assertSame(sub1, get(sub1));
        assertEquals(List.of("101", "102", "1", "103", "104"), events);
        File source = manager.getFrameworkDir();
        assertTrue(new File(source, "sub1_appservice.app.js").exists());
        assertTrue(new File(source, "sub1_subPackageConfig.json").exists());
        assertTrue(new File(source, "pages/a.html").exists());
        assertTrue(manager.isPackageUnzipped(sub1));

        events.clear();
        assertSame(sub1, get(sub1));
        assertEquals(List.of(), events);
    }

    @Test
    public void aPageNoPackageHoldsIsRefused() throws Exception {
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
        assertEquals(List.of(13001), result);
    }
}
