/*
 * Compresses one NV21 frame to a full-quality JPEG on whatever thread runs it, then passes the
 * bytes to the current camera's image listener as the HD image.
 */
package com.renlarel.face_sdk;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

import java.io.ByteArrayOutputStream;

/**
 * Makes the HD image from the upright last frame (NV21, width x height) and hands it to the
 * camera's image listener.
 */
public class FrameRotateRunnable implements Runnable {
    public final FmpColorfulActivity activity;
    public final byte[] data;
    public final int width;
    public final int height;

    public FrameRotateRunnable(FmpColorfulActivity activity, byte[] data, int width, int height) {
        this.activity = activity;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The rectangle covers the whole frame, and 100 is the highest JPEG quality. NV21 needs
        // data of at least width*height*3/2 bytes.
        new YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, out);
        CameraInterface camera = activity.cameraConfig.camera;
        // If the camera has been released or has no listener, the JPEG is dropped.
        if (camera != null && camera.imageListener != null) {
            camera.imageListener.onHdImage(out.toByteArray());
        }
    }
}
