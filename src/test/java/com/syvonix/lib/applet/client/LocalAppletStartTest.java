/*
 * Starts local applets through startApplet with a LocalFinAppletRequest holding an id, an applet
 * zip path and a framework zip path. On success, the zip is stored under the localFinStore store,
 * saved as a release applet, and the host starts an activity with the info. On failure, an error
 * code and message reach the callback, no activity starts, and no temp folder is left. Results are
 * checked right after start returns, with no waiting.
 */
package com.syvonix.lib.applet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Behind the SDK-key check: a local applet zip is unpacked into the local store and opened. */
@RunWith(RobolectricTestRunner.class)
public class LocalAppletStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity host;
    private final List<String> calls = new ArrayList<>();
    /**
     * Records outcomes in order. The tests read calls straight after start, so they expect the
     * callback to have run before start returns.
     */
    private final FinCallback<Object> callback = new FinCallback<Object>() {
        @Override public void onSuccess(Object result) { calls.add("success"); }
        @Override public void onError(int code, String error) { calls.add(code + " " + error); }
        @Override public void onProgress(int status, String info) { }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void start(LocalFinAppletRequest request) {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(host, request, callback);
    }

    @Test
    public void aLocalZipIsUnpackedIntoTheLocalStoreAndOpened() throws Exception {
        // Builds a minimal applet zip with one entry, app-service.js.
        File zip = tmp.newFile("local1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app-service.js"));
            out.write("App({})".getBytes(StandardCharsets.UTF_8));
        }
        // The framework file is empty even though its name says 2.1.0; the info still reports
        // framework version 0.0.0.
        start(new LocalFinAppletRequest("local1", zip.getPath(), tmp.newFile("framework-2.1.0.zip").getPath()));

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("local1", intent.getStringExtra("EXTRA_APP_ID"));
        FinAppInfo info = CommonKt.getGSon().fromJson(intent.getStringExtra("EXTRA_FIN_APP_INFO"), FinAppInfo.class);
        assertEquals("localFinStore", info.getFinStoreConfig().getStoreName());
        assertEquals("0.0.0", info.getFrameworkVersion());
        // The archive is kept under localFinStore/local1/archives/local1.zip and is not empty.
        assertTrue(info.getAppPath().endsWith("/localFinStore/local1/archives/local1.zip"));
        assertTrue(Files.readAllBytes(new File(info.getAppPath()).toPath()).length > 0);
        assertNotNull(StoreManager.Companion.getInstance(host.getApplication(), true).getAppletStore()
                .getAppletByType("local1", FinAppletType.RELEASE));
        // Success does not call onSuccess here: calls stays empty although an activity was
        // started.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aLocalStartFailsWithoutItsPathsOrWithABadZip() throws Exception {
        String framework = tmp.newFile("framework.zip").getPath();
        // An empty applet path gives 13011.
        start(new LocalFinAppletRequest("local2", "", framework));
        // a.zip is an empty file, not a valid zip, yet the error is 13012 for the empty framework
        // path, so that check runs before unzipping.
        start(new LocalFinAppletRequest("local2", tmp.newFile("a.zip").getPath(), ""));
        File bad = tmp.newFile("bad.zip");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A file that is not a zip gives 13016.
        start(new LocalFinAppletRequest("local2", bad.getPath(), framework));

        assertEquals(List.of("13011 The local applet's path is empty", "13012 The local framework's path is empty",
                "13016 The local applet could not be unzipped"), calls);
        // None of the three failures starts an activity.
        assertNull(shadowOf(host).getNextStartedActivity());
        // A failed unzip leaves no temp/local2 folder in the cache directory.
        assertTrue(!new File(host.getCacheDir(), "temp/local2").exists());
    }
}
