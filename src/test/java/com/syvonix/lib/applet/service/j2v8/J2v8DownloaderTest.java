/*
 * Checks two parts of J2V8 setup. First, installDownload takes a zip waiting at the in-progress
 * download path and unpacks the current ABI's libj2v8.so to the path the V8 thread loads from. It
 * also renames the zip to the finished-download name. Second, a V8AsyncExecutor thread dies before
 * onV8Created when the native library cannot load on the test JVM. The first test builds its
 * archive locally with zip4j, so no network is involved.
 */
package com.syvonix.lib.applet.service.j2v8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eclipsesource.v8.V8;
import com.syvonix.lib.applet.service.j2v8.download.J2v8Downloader;
import com.syvonix.lib.applet.service.j2v8.executor.V8AsyncExecutor;
import com.syvonix.lib.applet.utils.AbiUtils;
import com.syvonix.lib.applet.utils.ActivityUtils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** J2V8's native library: its downloaded archive installed, and a V8 thread that stops where the library loads on no JVM. */
@RunWith(RobolectricTestRunner.class)
public class J2v8DownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDownloadedArchiveIsUnpackedWhereTheV8ThreadLoadsItsLibrary() throws Exception {
        // Only these bytes are compared after unpacking, so the file needs to be recognisable, not
        // loadable.
        byte[] lib = {0x7f, 'E', 'L', 'F'};
        // where download() saves the response
        File download = new File(ActivityUtils.getJ2v8DownloadDirPath(context), "j2v8Downloading");
        // Created so zip4j has a folder to write the archive into.
        download.getParentFile().mkdirs();
        ZipParameters p = new ZipParameters();
        p.setFileNameInZip(AbiUtils.getAbi() + "/libj2v8.so");
        new ZipFile(download).addStream(new ByteArrayInputStream(lib), p);

        // Calling installDownload directly skips the network step and runs only the
        // unpack-and-rename step.
        new J2v8Downloader(context).installDownload(download);
        assertFalse(download.exists()); // moved to the downloaded archive
        assertTrue(new File(ActivityUtils.getJ2v8DownloadDirPath(context), "j2v8Downloaded").exists());
        assertArrayEquals(lib, Files.readAllBytes(new File(ActivityUtils.getJ2v8SoPath(context, AbiUtils.getAbi())).toPath()));
    }

    @Test
    public void theV8ThreadStopsAtTheNativeLoad() throws Exception {
        AtomicReference<V8> created = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        V8AsyncExecutor executor = new V8AsyncExecutor(context) {
            @Override
            public void onV8Created(V8 v8) {
                created.set(v8);
            }
        };
        // The thread's death is observable only here: the handler stores the throwable instead of
        // letting it go to the default handler.
        executor.setUncaughtExceptionHandler((t, e) -> failure.set(e));
        executor.start();
        // The 10 s cap keeps the test from hanging if the thread never ends; the checks then read
        // what the thread recorded.
        executor.join(10000);
        assertNotNull(failure.get());
        // The callback never ran because the failure came first.
        assertTrue(created.get() == null);
    }
}
