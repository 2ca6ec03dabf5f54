/*
 * Holds camera state in public fields and offers two helpers: one picks the landscape preview size
 * whose pixel area is closest to a surface's area, the other checks whether any camera faces
 * front. Callers set the fields; neither helper reads them.
 */
package com.renlarel.face_sdk;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机 处理辅助类
 */
public class CameraHelper {

    public Camera camera;
    public int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public int previewHeight;
    public int previewWidth;
    public  int rotation;

    public CameraHelper() {
    }

    /**
     * 获取最佳的预览尺寸，宽高比>1
     */
    public final Camera.Size getBestPreviewSize(Camera.Parameters parameters, int surfaceWidth, final int surfaceHeight) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        final List<Camera.Size> bigEnough = new ArrayList<>();
        for (Camera.Size itemSize : previewSizes) {
            // Only sizes wider than tall are kept, so a list of only square or portrait sizes
            // leaves nothing to pick.
            if (itemSize.width > itemSize.height) {
                bigEnough.add(itemSize);
            }
        }
        Collections.sort(bigEnough, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                // Orders sizes by how far their pixel area is from the surface area; e.g. a
                // 1280x720 surface (921600) ranks 1280x720 ahead of 1920x1080 (2073600).
                return Math.abs(o1.width * o1.height - surfaceWidth * surfaceHeight) -
                        Math.abs(o2.width * o2.height - surfaceWidth * surfaceHeight);
            }
        });

        // Throws IndexOutOfBoundsException when no landscape size was found.
        return bigEnough.get(0);
    }

    /**
     * 获取是否有前置摄像头
     */
    public static boolean hasFrontCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info= new Camera.CameraInfo();
        for (int i=0; i <cameraCount;i++){
            Camera.getCameraInfo(i,info);
            // Stops at the first front-facing camera; with zero cameras the result is false.
            if (Camera.CameraInfo.CAMERA_FACING_FRONT ==info.facing){
                return  true;
            }
        }
        return  false;
    }


}
