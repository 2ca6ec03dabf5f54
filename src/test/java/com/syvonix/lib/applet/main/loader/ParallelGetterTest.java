/*
 * Runs ParallelGetter end to end against the store fixture. `load` builds the applet screen from a
 * launcher-style intent and hands its host to a new getter. It fills the getter's three task slots
 * with the real info loader, framework manager and package downloader, all pointed at the
 * fixture's config and store. Whichever listener callback fires stores its arguments in the test's
 * fields and releases the `done` latch that `load` blocks on, so each test reads the outcome only
 * after `load` returns. The tests then check either the three success values or, after the
 * fixture's server has had a file swapped for bad bytes, the error code and whether it came as a
 * partial error.
 */
package com.syvonix.lib.applet.main.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.appletinfo.AppletInfoLoader;
import com.syvonix.lib.applet.appletinfo.FinAppDownloader;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.framework.FrameworkManager;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.rest.model.ApiError;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The applet's info, then its framework and its package at once, from the local store, for an
 * applet opened in the applet screen with the launcher's intent. The tasks are the calls that the
 * normal download state gives the getter (info loader, framework manager, package downloader).
 */
@RunWith(RobolectricTestRunner.class)
public class ParallelGetterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    /**
     * Starts at one, and each listener callback counts it down once, so any single outcome
     * releases `load`; JUnit builds a fresh test instance per test, so the latch is never reused.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Outcome fields written by the listener; on success `error` stays null and `partial` stays
     * false, and on `onError` `partial` stays false, which is how the framework test tells a full
     * failure from a partial one.
     */
    private FinApplet applet;
    private FrameworkInfo framework;
    private ParallelGetter.AppletStats stats;
    private ApiError error;
    private boolean partial;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        // The global config is installed before any test builds the applet screen.
        FinAppEnv.setFinAppConfig(fixture.config);
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        fixture.close();
    }

    /**
     * Blocks until the getter reports an outcome; `component` goes straight to `fetchAppletInfo`,
     * and the tests pair it with the app id as ("widget", true) and ("demo", false).
     */
    private void load(String appId, boolean component) throws Exception {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appId);
        info.setAppType("release");
        info.setFinStoreConfig(fixture.store);
        // The intent carries the app id and the Gson-serialised FinAppInfo as extras, so the
        // activity built from it is set up as if the launcher had opened that applet.
        Intent intent = new Intent(app, FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", appId)
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info));
        // the applet screen's own host, as the download state hands it over
        new ParallelGetter(Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get().getHost())
                .setAppletInfoTask(new ParallelGetter.AppletInfoTask<FinApplet, ApiError>() {
                    @Override
                    public void fetch(Function1<? super FinApplet, Unit> onSuccess, Function1<? super ApiError, Unit> onFailure) {
                        // The Kotlin function arguments are adapted to the loader's callbacks by
                        // method reference, so the loader's result goes straight to the getter's
                        // `onSuccess` or `onFailure`.
                        new AppletInfoLoader(app, fixture.config, fixture.store).fetchAppletInfo(0, component, true, false,
                                appId, "release", null, null, null, null, null, onSuccess::invoke, onFailure::invoke);
                    }
                })
                .setFrameworkTask(new ParallelGetter.FrameworkTask<FinApplet>() {
                    @Override
                    public void doExecute(FinApplet a, ParallelGetter.FrameworkCallback callback, CountDownLatch latch) {
                        // Both the success and the failure path report to the getter's callback
                        // and then count down the latch it passed in, so the latch falls whichever
                        // way the framework lookup ends; a failure's message and code are wrapped
                        // in an ApiError.
                        new FrameworkManager(app, fixture.config, null).getFrameworkForApplet(0, a, fixture.store, true, null,
                                info -> {
                                    callback.onSuccess(new LoadResult<>(info, null));
                                    latch.countDown();
                                    return Unit.INSTANCE;
                                }, (message, code) -> {
                                    callback.onFailure(new LoadResult<>(null, ApiError.withError(message, code)));
                                    latch.countDown();
                                    return Unit.INSTANCE;
                                });
                    }
                })
                .setDownloadTask(new ParallelGetter.DownloadTask() {
                    @Override
                    public void doDownload(FinApplet a, ParallelGetter.DownloadCallback callback, CountDownLatch latch) {
                        // Downloads the package of the applet passed in, at that applet's own
                        // framework version; as in the framework task, each outcome reports
                        // through the callback first and then counts down the latch.
                        new FinAppDownloader(app, fixture.config, fixture.store).downloadApplet(0, a, a.getFrameworkVersion(),
                                new FinSimpleCallback<File>() {
                                    @Override
                                    public void onSuccess(File file) {
                                        // A downloaded file is always reported with the
                                        // subpackaged flag set to false.
                                        callback.onResult(new LoadResult<>(new ParallelGetter.AppletStats(false, file), null));
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        callback.onResult(new LoadResult<>(null, ApiError.withError(message, code)));
                                        latch.countDown();
                                    }
                                });
                    }
                })
                .start(new ParallelGetter.ResultListener() {
                    @Override
                    public void onSuccess(FinApplet a, FrameworkInfo info, ParallelGetter.AppletStats s) {
                        applet = a;
                        framework = info;
                        stats = s;
                        done.countDown();
                    }

                    @Override
                    public void onError(ApiError e) {
                        error = e;
                        done.countDown();
                    }

                    @Override
                    public void onPartialError(ApiError e) {
                        error = e;
                        partial = true;
                        done.countDown();
                    }
                });
        // `load` returns only once a listener callback has counted `done` down.
        StoreFixture.await(done);
    }

    @Test
    public void theAppletArrivesWithItsFrameworkAndItsPackage() throws Exception {
        load("widget", true);
        assertEquals("Widget", applet.getName());
        assertEquals("1.0.0", framework.getVersion());
        // The whole package arrives: the downloaded file's bytes must equal those the fixture's
        // server holds for widget.zip.
        assertArrayEquals(fixture.server.file("widget.zip"), Files.readAllBytes(stats.getFile().toPath()));
    }

    @Test
    public void aSubpackagedAppletIsReadyWithoutItsWholePackage() throws Exception {
        load("demo", false);
        assertTrue(stats.isSubPackaged());
        assertEquals("1.0.0", framework.getVersion());
        // With `component` false, the getter completes with subpackaged stats and a framework, and
        // the server's request log shows that demo.zip was never fetched.
        assertTrue(fixture.server.requests.stream().noneMatch(r -> r.equals("GET /files/demo.zip")));
    }

    @Test
    public void aPackageThatFailsItsChecksumIsAPartialError() throws Exception {
        // Three bytes in place of the package make the download fail its checksum; the load still
        // completes, but through `onPartialError`, with code 12018.
        fixture.server.replaceFile("widget.zip", new byte[]{1, 2, 3});
        load("widget", true);
        assertTrue(partial);
        assertEquals(12018, error.getErrorCode());
    }

    @Test
    public void aFrameworkThatFailsItsChecksumFailsTheLoad() throws Exception {
        // Here the framework's bytes are replaced instead, so the outcome goes to `onError`, not
        // `onPartialError`, with code 12020.
        fixture.server.replaceFile("framework-1.0.0.zip", new byte[]{1, 2, 3});
        load("widget", true);
        assertTrue(!partial && error != null);
        assertEquals(12020, error.getErrorCode());
    }
}
