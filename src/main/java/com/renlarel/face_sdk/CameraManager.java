package com.renlarel.face_sdk;

import android.app.Activity;
import android.hardware.Camera;

/**
 * The screen's camera: the front one when there is one, opened at the preview size nearest the
 * configured one, with the rotation that turns its frames upright on the screen.
 */
public class CameraManager {
    public Activity owner;
    public final boolean useCamera2;
    public CameraInterface camera;
    public int cameraId;
    public int width = 640;
    public int height = 480;
    public int previewWidth;
    public int previewHeight;
    public int rotation;

    public CameraManager(Activity owner, boolean useCamera2) {
        this.owner = owner;
        this.useCamera2 = useCamera2;
        this.cameraId = 0;
        if (CameraHelper.hasFrontCamera()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                }
            }
        }
    }

    /** Opens the camera and starts its preview; false when no camera opens. */
    public boolean start() {
        Camera1Impl camera1 = new Camera1Impl();
        camera1.photoDir = owner.getCacheDir();
        if (!camera1.open(cameraId, width, height)) {
            if (owner instanceof CameraInterface.ResultListener) {
                ((CameraInterface.ResultListener) owner).onCameraError();
            }
            return false;
        }
        camera = camera1;
        previewWidth = camera1.previewWidth;
        previewHeight = camera1.previewHeight;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        rotation = info.orientation;
        camera.startPreview();
        if (owner instanceof CameraInterface.ResultListener) {
            ((CameraInterface.ResultListener) owner).onCameraReady();
        }
        return true;
    }

    public void stop() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** The screens' camera here is always the Camera1 API (Camera1Impl). */
    public CameraInterface.CameraSource getSource() {
        return CameraInterface.CameraSource.CAMERA1;
    }

    public int getCameraId() {
        return cameraId;
    }
}
