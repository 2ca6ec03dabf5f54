/*
 * Frees the renderer's GL program and texture, so it must run on the GL thread where the context
 * is current. Clearing filter.initialized first makes onDrawFrame stop drawing.
 */
package com.renlarel.face_sdk;

import android.opengl.GLES20;

public class TextureReleaseTask implements Runnable {
    public final CameraPreviewRenderer renderer;

    public TextureReleaseTask(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.renderer.filter != null) {
            this.renderer.filter.initialized = false;
            GLES20.glDeleteProgram(this.renderer.filter.programId);
        }
        if (this.renderer.textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{this.renderer.textureId}, 0);
        }
    }
}
