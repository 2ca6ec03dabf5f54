/*
 * Orders camera preview sizes by how close they are to a target width and height, so sorting a
 * size list puts the nearest match first.
 */
package com.renlarel.face_sdk;

import android.hardware.Camera;

import com.renlarel.face_sdk.view.color.CameraGLColorfulView;

import java.util.Comparator;

public class CameraSizeComparator implements Comparator {
    public final int targetWidth;
    public final int targetHeight;

    public CameraSizeComparator(CameraGLColorfulView.CameraViewOptions options, int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

    @Override
    public int compare(Object left, Object right) {
        // Distance is the sum of absolute width and height differences. For a 1280x720 target,
        // 1280x960 scores 0+240=240 and 1920x1080 scores 640+360=1000, so 1280x960 sorts first.
        return (Math.abs(this.targetWidth - ((Camera.Size) left).width) + Math.abs(this.targetHeight - ((Camera.Size) left).height)) - (Math.abs(this.targetWidth - ((Camera.Size) right).width) + Math.abs(this.targetHeight - ((Camera.Size) right).height));
    }
}
