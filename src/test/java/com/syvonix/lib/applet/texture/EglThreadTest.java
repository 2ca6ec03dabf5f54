/*
 * Exercises EglThread and TextureRenderer under Robolectric's native graphics mode. The first test
 * queues a block on the GL thread and checks that the block runs there with an EGL context and can
 * call GLES20. It then checks that stop ends the thread and that later blocks never run. The
 * second test starts a renderer, waits for its SurfaceTexture and sets its sizes. It then raises
 * frame-available events by reflection until a frame listener reports a texture id.
 */
package com.syvonix.lib.applet.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.syvonix.lib.applet.utils.CanvasSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

/**
 * The GL texture pipeline: an EGL context on its own thread, a SurfaceTexture's frames drawn and
 * passed to frame listeners. Robolectric's EGL14/GLES20 answer but draw nothing; the test plays the
 * frame producer (the camera).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EglThreadTest {
    /**
     * Polls at most 1000 times, 20 ms apart (about 20 s), then asserts once more, so a timeout
     * fails here rather than later with a null.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void blocksRunOnTheGlThreadWithAContextUntilStopped() throws Exception {
        // SurfaceTexture(1) only supplies an output Surface for the EGL window; the second
        // argument is left null.
        EglThread gl = new EglThread(new Surface(new SurfaceTexture(1)), null);
        gl.start();
        CountDownLatch ran = new CountDownLatch(1);
        // One-element arrays carry results out of the lambda, which may only capture effectively
        // final locals.
        String[] seen = new String[1];
        int[] texture = new int[1];
        gl.runOnGlThread(t -> {
            seen[0] = Thread.currentThread().getName();
            assertNotNull(t.getEglContext());
            GLES20.glGenTextures(1, texture, 0);
            t.swapBuffers();
            ran.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // GL thread names carry the "GL-" prefix, which shows the block ran on that thread and not
        // the caller's.
        assertTrue(seen[0].startsWith("GL-"));
        // A texture name above zero shows the generate call took effect inside the block.
        assertTrue(texture[0] > 0);
        gl.stop();
        assertFalse(gl.isRunning());
        // After stop, a newly queued block must not run: the latch stays at 1 for the whole 200 ms
        // wait.
        CountDownLatch after = new CountDownLatch(1);
        gl.runOnGlThread(t -> {
            after.countDown();
            return Unit.INSTANCE;
        });
        assertFalse(after.await(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void framesOfTheSurfaceTextureReachFrameListeners() throws Exception {
        TextureRenderer renderer = new TextureRenderer(new Surface(new SurfaceTexture(1)));
        renderer.start();
        // getSurfaceTexture may still be null right after start, so the test waits before using
        // it.
        waitFor(() -> renderer.getSurfaceTexture() != null);
        renderer.setInputSize(640, 480);
        renderer.setViewSize(300, 300);
        // Input keeps the 640x480 set above; the output height of 300 comes from the view size.
        CanvasSize in = renderer.getInputSize();
        assertEquals(640, in.width());
        assertEquals(300, renderer.getOutputSize().height());

        CountDownLatch frame = new CountDownLatch(1);
        int[] textureId = new int[1];
        renderer.addFrameListener((id, matrix, time) -> {
            textureId[0] = id;
            frame.countDown();
        });
        // the camera's part: frames keep arriving on the SurfaceTexture, as a preview's do
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        // The event is reposted until a listener fires, at most 100 times with 100 ms waits each
        // (about 10 s), so one event arriving too early does not fail the test.
        for (int i = 0; i < 100 && frame.getCount() > 0; i++) {
            post.invoke(null, new WeakReference<>(renderer.getSurfaceTexture()));
            frame.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, frame.getCount());
        assertTrue(textureId[0] > 0);
        renderer.stop();
    }
}
