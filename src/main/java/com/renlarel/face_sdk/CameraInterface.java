package com.renlarel.face_sdk;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.ArrayList;

/** A camera the screens preview and detect on: it opens, hands each frame on, and closes. */
public abstract class CameraInterface {

    public interface OnFrameListener {
        void onCameraFrame(byte[] frame, Camera camera);
    }

    /** Where frames come from: the native (NDK) camera, or the Camera1 API. */
    public enum CameraSource {
        A_CAMERA,
        CAMERA1
    }

    /** What a screen hears of its camera's state. */
    public interface ResultListener {
        void onCameraReady();

        void onCameraError();

        void onCameraNotSupported();

        void onPreviewSizesAvailable(ArrayList<Camera.Size> sizes);
    }

    /** Hears the exposure value (EV) the camera measured. */
    public interface FrameCallback {
        void onEvValue(double ev);
    }

    /** Hears the HD image. */
    public interface ImageCallback {
        void onHdImage(byte[] data);
    }

    public ImageCallback imageListener;

    public void setImageListener(ImageCallback listener) {
        this.imageListener = listener;
    }

    public abstract boolean open(int cameraId, int width, int height);

    public abstract void setFrameListener(OnFrameListener listener);

    public abstract void setPreviewTexture(SurfaceTexture texture);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void release();

    public abstract CameraSource getSource();

    /** The native camera's handle; 0 when the camera is not the native one. */
    public abstract long getCameraHandle();

    /** {current, max, min} exposure compensation. */
    public abstract int[] getExposureRange();

    public abstract void setExposureCompensation(int value);

    /** Measures the exposure value (EV) once and reports it to the callback. */
    public abstract void setFrameListener(FrameCallback callback);

    /** The index-th of the camera's white balance modes (counted round). */
    public abstract void setWhiteBalance(int index);

    /** Exposure compensation and white balance back to their defaults. */
    public abstract void reset();
}
