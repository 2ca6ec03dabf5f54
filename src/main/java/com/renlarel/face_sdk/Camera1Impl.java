package com.renlarel.face_sdk;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/** The camera through the android.hardware.Camera API: preview frames in NV21. */
public class Camera1Impl extends CameraInterface {
    public Camera camera;
    public OnFrameListener frameListener;
    public int previewWidth;
    public int previewHeight;

    @Override
    public boolean open(int cameraId, int width, int height) {
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = new CameraHelper().getBestPreviewSize(parameters, width, height);
        previewWidth = size.width;
        previewHeight = size.height;
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);
        camera.setPreviewCallback((data, cam) -> {
            OnFrameListener listener = frameListener;
            if (listener != null) {
                listener.onCameraFrame(data, cam);
            }
        });
        return true;
    }

    @Override
    public void setFrameListener(OnFrameListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void setPreviewTexture(SurfaceTexture texture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
