package com.renlarel.face_sdk;

import android.hardware.Camera;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Runs on the GL thread: uploads the frame's luma plane into the preview texture, then hands the
 * frame to the renderer's callback (the screen's detector).
 */
public class FrameUploadTask implements Runnable {
    public final CameraPreviewRenderer renderer;
    public final byte[] frame;
    public final int width;
    public final int height;
    public final Camera camera;

    public FrameUploadTask(CameraPreviewRenderer renderer, byte[] frame, int width, int height, Camera camera) {
        this.renderer = renderer;
        this.frame = frame;
        this.width = width;
        this.height = height;
        this.camera = camera;
    }

    @Override
    public void run() {
        if (frame == null) {
            return;
        }
        if (renderer.textureId != -1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.textureId);
            // Luminance: one byte a pixel, the frame's first width*height bytes.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame, 0, width * height));
        }
        CameraPreviewRenderer.PreviewFrameCallback callback = renderer.callback;
        if (callback != null) {
            callback.onPreviewFrame(frame, camera);
        }
    }
}
