package com.renlarel.face_sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A camera the screens preview and detect on: it opens, hands each frame on, and closes. A camera
 * that is initialized runs its work on its own thread, asked for by number (dispatch): 2 create
 * the camera, 3 measure the EV, 4 take a photo, 5 start the frame callback, 6 start the preview.
 */
public abstract class CameraInterface {
    /** The white balance modes by index, and their camera2 AWB mode numbers. */
    public final List<String> whiteBalanceNames = Arrays.asList("auto", "incandescent", "fluorescent",
            "warm-fluorescent", "daylight", "cloudy-daylight", "twilight", "shade");
    public final Map<String, Integer> whiteBalanceValues = new HashMap<>();
    public final Map<Integer, String> supportedModes = new HashMap<>();
    public boolean whiteBalanceEnabled;
    public File filesDir;
    public Handler handler;
    /** Who hears the next EV measured. */
    public EvCallback evCallback;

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
    public interface EvCallback {
        void onEvValue(double ev);
    }

    /** Hears the HD image. */
    public interface ImageCallback {
        void onHdImage(byte[] data);
    }

    /** The camera was created. */
    public interface ViewCallback {
        void onCameraCreated();
    }

    /** Hears a photo (JPEG). */
    public interface PhotoCallback {
        void onPhotoTaken(byte[] data);
    }

    public ImageCallback imageListener;

    public void setImageListener(ImageCallback listener) {
        this.imageListener = listener;
    }

    /** Opens the camera; one that makes its own size (createCamera) says whether it has a handle. */
    public boolean open(int cameraId, int width, int height) {
        createCamera();
        return getCameraHandle() != 0L;
    }

    public abstract void setFrameListener(OnFrameListener listener);

    public abstract void setPreviewTexture(SurfaceTexture texture);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void release();

    public abstract CameraSource getSource();

    /** The native camera's handle; 0 when the camera is not the native one. */
    public abstract long getCameraHandle();

    /** {current, max, min} exposure compensation; empty when there is no camera. */
    public abstract int[] getExposureCompensation();

    public abstract void setExposureCompensation(int value);

    /** Measures the exposure value (EV) once and reports it to the callback. */
    public abstract void postCaptureResult(EvCallback callback);

    /** Measures the EV and reports it to evCallback. */
    public abstract void measureExposureValue();

    public abstract void createCamera();

    public abstract void startFrameCallback();

    public abstract void takePhoto();

    public abstract void startDetection();

    public abstract void setCaptureCallback(PhotoCallback callback);

    public abstract void resumeCapture();

    /** The index-th of the camera's white balance modes (counted round). */
    public abstract void setWhiteBalance(int index);

    /** Exposure compensation and white balance back to their defaults. */
    public void reset() {
        setExposureCompensation(0);
        setWhiteBalance(0);
    }

    /** Starts the camera's thread; white balance follows the screen's setting. */
    public void initialize(boolean useCamera2, Context context, ViewCallback callback) {
        for (int i = 0; i < whiteBalanceNames.size(); i++) {
            whiteBalanceValues.put(whiteBalanceNames.get(i), i + 1);
            supportedModes.put(i, whiteBalanceNames.get(i));
        }
        whiteBalanceEnabled = LivenessPrefs.isWhiteBalance(context);
        HandlerThread thread = new HandlerThread("camera");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 2:
                        createCamera();
                        break;
                    case 3:
                        measureExposureValue();
                        break;
                    case 4:
                        takePhoto();
                        break;
                    case 5:
                        startFrameCallback();
                        break;
                    case 6:
                        startPreview();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void dispatch(int what) {
        Handler h = handler;
        if (h != null) {
            Message.obtain(h, what).sendToTarget();
        }
    }

    /** Forgets the EV listener and drops the camera thread's pending work. */
    public void clearState() {
        evCallback = null;
        Handler h = handler;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
    }
}
