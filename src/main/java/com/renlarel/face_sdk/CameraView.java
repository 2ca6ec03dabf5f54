package com.renlarel.face_sdk;

import com.renlarel.face_sdk.base.BaseView;

/**
 * View-side contract for the camera screen on top of BaseView; showProgress takes a current value
 * and its maximum.
 */
public interface CameraView extends BaseView {
    void startPreviewView();
    void stopPreviewView();
    void showProgress(int current, int max);
    int getState();
    void setDisplayRotation(int rotation);
    void setPreviewSize(int width, int height);
    void setPreviewFormat(int format, int width, int height);
    void setFrameDetector(CameraManager cameraManager,
                          CameraPreviewRenderer.PreviewFrameCallback previewFrameCallback);
    void setMirrored(boolean isMirrored);
    String getStatusText();
    void setOverlayColor(int color);
    void showHint(int hint);
}
