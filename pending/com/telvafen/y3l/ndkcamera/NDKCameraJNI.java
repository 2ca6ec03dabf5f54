/*
 * Declares native camera operations from the ndkCameray3l library. createCamera returns a long
 * handle, and that handle is what every other method takes as cameraId. All methods except
 * getMinimumCompatiblePreviewSize are static synchronized, so those calls are serialized on the
 * class lock. Preview, frame and photo methods also take a Surface or an ICameraFrameCallback.
 */
package com.telvafen.y3l.ndkcamera;

import android.hardware.camera2.params.RggbChannelVector;
import android.util.Size;
import android.view.Surface;

public class NDKCameraJNI {

    /**
     * Unlike the other methods this one is not synchronized, so it can run while another thread
     * holds the class lock in a camera call.
     */
    public static native Size getMinimumCompatiblePreviewSize(long cameraId);

    public static synchronized native long createCamera(int cameraId , int facing);

    public static synchronized native void deleteCamera(long cameraId,Surface previewSurface);

    public static synchronized native int[] getExposureCompensation(long cameraId);

    public static synchronized native void setExposureCompensation(long cameraId,int value);

    public static synchronized native void setTemperature(long cameraId, RggbChannelVector rggbChannelVector);

    public static synchronized native void startPreview(long cameraId, Surface previewSurface);

    public static synchronized native void setWhiteBalance(long cameraId, int whiteBalance);

    public static synchronized native void stopPreview(long cameraId,Surface previewSurface);

    public static synchronized native void setCameraFrameCallback(long cameraId, ICameraFrameCallback iCameraFrameCallback);

    public static synchronized native void takePhoto(long cameraId,ICameraFrameCallback iCameraFrameCallback);

    static {
        // Runs once when the class initializes, before any native method can be called; if loading
        // fails, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("ndkCameray3l");
    }

}
