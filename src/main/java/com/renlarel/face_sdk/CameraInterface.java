package com.renlarel.face_sdk;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

/** A camera the screens preview and detect on: it opens, hands each frame on, and closes. */
public abstract class CameraInterface {

    public interface OnFrameListener {
        void onCameraFrame(byte[] frame, Camera camera);
    }

    public abstract boolean open(int cameraId, int width, int height);

    public abstract void setFrameListener(OnFrameListener listener);

    public abstract void setPreviewTexture(SurfaceTexture texture);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void release();
}
