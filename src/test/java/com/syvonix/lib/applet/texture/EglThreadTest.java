package com.syvonix.lib.applet.texture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * The GL pipeline's thread: an EGL context on its own thread, blocks run there while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EglThreadTest {
    @Test
    public void blocksRunOnTheGlThreadWithAContextUntilStopped() throws Exception {
        EglThread gl = new EglThread(new Surface(new SurfaceTexture(1)), null);
        gl.start();
        CountDownLatch ran = new CountDownLatch(1);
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
        assertTrue(seen[0].startsWith("GL-"));
        assertTrue(texture[0] > 0);
        gl.stop();
        assertFalse(gl.isRunning());
        CountDownLatch after = new CountDownLatch(1);
        gl.runOnGlThread(t -> {
            after.countDown();
            return Unit.INSTANCE;
        });
        assertFalse(after.await(200, TimeUnit.MILLISECONDS));
    }
}
