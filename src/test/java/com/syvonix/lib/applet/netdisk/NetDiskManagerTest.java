/*
 * Drives NetDiskManager against StoreFixture, whose server keeps uploaded files in netDisk by path
 * and logs each request in requests. setUp writes a ten-byte note.txt into the cache dir. into()
 * wraps a latch in a FinCallback that stores either the success value or "<code> <error>" in
 * result, and StoreFixture.await blocks on that latch.
 */
package com.syvonix.lib.applet.netdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.rest.model.FeedbackReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

/** Net-disk uploads, the old upload where the store lacks the new one, and feedback. */
@RunWith(RobolectricTestRunner.class)
public class NetDiskManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    private File file;
    /**
     * Written by the callbacks and read by the test thread after await; holds the last success
     * value or error text.
     */
    private Object result;

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        file = new File(app.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /**
     * Progress reports are ignored; only success or error ends the wait.
     */
    private <T> FinCallback<T> into(CountDownLatch done) {
        return new FinCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result = value;
                done.countDown();
            }

            @Override
            public void onError(int code, String error) {
                result = code + " " + error;
                done.countDown();
            }

            @Override
            public void onProgress(int status, String info) {
            }
        };
    }

    @Test
    public void aFileGoesUpInSlices() throws Exception {
        // With 4-byte slices the ten bytes go up as 4, 4 and 2, so three requests mention
        // sliceCount=3 and the stored file equals the original.
        fixture.store.setNetDiskUploadSliceSize(4);
        CountDownLatch done = new CountDownLatch(1);
        NetDiskManager.getInstance().uploadFile(app, fixture.store, file, into(done));
        StoreFixture.await(done);

        String path = ((NetDiskUploadResponse) result).getPath();
        assertArrayEquals(Files.readAllBytes(file.toPath()), fixture.server.netDisk.get(path));
        assertEquals(3, fixture.server.requests.stream().filter(r -> r.contains("sliceCount=3")).count());
    }

    @Test
    public void theOldUploadStandsInWhenTheNewOneIsNotFound() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // On the first run the store has the new upload, and the returned resource id names a
        // netdisk/<id> entry.
        NetDiskManager.getInstance().compatUploadFile(app, fixture.store, file, into(done));
        StoreFixture.await(done);
        String id = ((UploadResponse) result).getResourceID();
        assertTrue(fixture.server.netDisk.containsKey("netdisk/" + id));

        // With legacyNetDiskOnly set, the store lacks the new upload, so compatUploadFile falls
        // back to the old one. The last request then carries old-upload, and the file still lands
        // under netdisk/<id>.
        fixture.server.legacyNetDiskOnly = true;
        fixture.server.netDisk.clear();
        CountDownLatch again = new CountDownLatch(1);
        NetDiskManager.getInstance().compatUploadFile(app, fixture.store, file, into(again));
        StoreFixture.await(again);
        id = ((UploadResponse) result).getResourceID();
        assertArrayEquals(Files.readAllBytes(file.toPath()), fixture.server.netDisk.get("netdisk/" + id));
        assertTrue(fixture.server.requests.get(fixture.server.requests.size() - 1).contains("old-upload"));
    }

    @Test
    public void feedbackReachesTheStore() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The Kotlin lambdas must return Unit.INSTANCE; success stores "ok" and failure stores its
        // message.
        NetDiskManager.getInstance().submitFeedback(fixture.store, new FeedbackReq("demo", "Slow start"),
                () -> { result = "ok"; done.countDown(); return Unit.INSTANCE; },
                msg -> { result = msg; done.countDown(); return Unit.INSTANCE; });
        StoreFixture.await(done);
        assertEquals("ok", result);
        assertTrue(fixture.server.feedback.get(0).contains("Slow start"));
    }
}
