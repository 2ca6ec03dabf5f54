package com.renlarel.face_sdk;

/** A preview renderer that hands each uploaded frame to the screen's detector. */
public abstract class GlRendererBase {
    public final CameraPreviewRenderer.PreviewFrameCallback callback;

    public GlRendererBase(CameraPreviewRenderer.PreviewFrameCallback callback) {
        this.callback = callback;
    }
}
