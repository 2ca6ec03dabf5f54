// Stand-in for the native camera library ndkCameray3l and its JNI class, which no registry serves.
package com.telvafen.y3l.ndkcamera;

import android.hardware.Camera;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native camera library ndkCameray3l (libndkCameray3l.so, which no registry
 * serves) and its JNI class: the members that NdkCameraController calls, in Java, over the
 * platform camera (android.hardware.Camera; under Robolectric, its shadow). createCamera opens
 * a camera and hands back a handle; 0 means none could be opened. Frames and photos reach the
 * given callbacks as the camera delivers them.
 */
public class NDKCameraJNI {

    private static final Map<Long, Camera> cameras = new HashMap<>();
    private static long nextHandle = 1L;

    public static synchronized long createCamera(int cameraId, int facing) {
        Camera camera;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return 0L;
        }
        if (camera == null) {
            return 0L;
        }
        long handle = nextHandle++;
        cameras.put(handle, camera);
        return handle;
    }

    public static synchronized void deleteCamera(long cameraId, Surface previewSurface) {
        Camera camera = cameras.remove(cameraId);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
        }
    }

    /** {current, maximum, minimum} exposure compensation index, as the screens read it. */
    public static synchronized int[] getExposureCompensation(long cameraId) {
        Camera camera = cameras.get(cameraId);
        if (camera == null) {
            return new int[0];
        }
        Camera.Parameters parameters = camera.getParameters();
        return new int[]{parameters.getExposureCompensation(), parameters.getMaxExposureCompensation(),
            parameters.getMinExposureCompensation()};
    }

    public static synchronized void setExposureCompensation(long cameraId, int value) {
        Camera camera = cameras.get(cameraId);
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setExposureCompensation(value);
            camera.setParameters(parameters);
        }
    }

    public static synchronized void startPreview(long cameraId, Surface previewSurface) {
        Camera camera = cameras.get(cameraId);
        if (camera != null) {
            camera.startPreview();
        }
    }

    /** The value is a camera2 auto-white-balance mode (CONTROL_AWB_MODE_*), mapped to the camera's names. */
    public static synchronized void setWhiteBalance(long cameraId, int whiteBalance) {
        Camera camera = cameras.get(cameraId);
        if (camera == null) {
            return;
        }
        String[] modes = {Camera.Parameters.WHITE_BALANCE_AUTO, Camera.Parameters.WHITE_BALANCE_AUTO,
            Camera.Parameters.WHITE_BALANCE_INCANDESCENT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT,
            Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT, Camera.Parameters.WHITE_BALANCE_DAYLIGHT,
            Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_TWILIGHT,
            Camera.Parameters.WHITE_BALANCE_SHADE};
        if (whiteBalance >= 0 && whiteBalance < modes.length) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setWhiteBalance(modes[whiteBalance]);
            camera.setParameters(parameters);
        }
    }

    public static synchronized void stopPreview(long cameraId, Surface previewSurface) {
        Camera camera = cameras.get(cameraId);
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Each preview frame goes to the callback with the preview's width and height; null stops them. */
    public static synchronized void setCameraFrameCallback(long cameraId, ICameraFrameCallback iCameraFrameCallback) {
        Camera camera = cameras.get(cameraId);
        if (camera == null) {
            return;
        }
        if (iCameraFrameCallback == null) {
            camera.setPreviewCallback(null);
            return;
        }
        camera.setPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            iCameraFrameCallback.onGetCameraFrame(data, size.width, size.height);
        });
    }

    /** The JPEG the camera takes goes to the callback with the picture's width and height. */
    public static synchronized void takePhoto(long cameraId, ICameraFrameCallback iCameraFrameCallback) {
        Camera camera = cameras.get(cameraId);
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, cam) -> {
            Camera.Size size = cam.getParameters().getPictureSize();
            iCameraFrameCallback.onGetCameraFrame(data, size.width, size.height);
        });
    }
}
