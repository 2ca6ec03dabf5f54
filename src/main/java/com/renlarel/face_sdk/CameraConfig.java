/*
 * Holds camera settings in mutable static fields shared process-wide. createCameraHelper reads
 * useCamera2 on each call and returns NdkCameraController when it is set, otherwise Camera1Impl.
 */
package com.renlarel.face_sdk;

public class CameraConfig {
    public static boolean useCamera2 = false;
    public static int previewWidth = 640;
    public static int previewHeight = 480;

    public static int captureWidth = 1280;
    public static int captureHeight = 720;
    public static int frameRate;
    public static CameraInterface createCameraHelper() {

        if (CameraConfig.useCamera2) {
            return new NdkCameraController();
        } else {
            return new Camera1Impl();
        }
    }


    static {
        // frameRate has no initialiser, so it gets its default of 90 here at class load.
        CameraConfig.frameRate = 90;
    }
}
