/*
 * Callbacks a camera detection screen exposes: preview start and stop, progress, tips, step and
 * hint display, the final detection code, camera-open status, cover mode, and wiring of a
 * CameraManager to a preview frame callback.
 */
package com.renlarel.face_sdk;

import com.renlarel.face_sdk.base.BaseView;

public interface CameraView extends BaseView {
    void startPreviewView();
    void stopPreviewView();
    void showProgress(int current, int max);
    int getCancelCount();
    void onDetectFinish(int detectCode);
    void showTips(int tipsType, int qualityResult);
    void showStep(int step, int actionIndex, int detectResult);
    void setFrameDetector(CameraManager cameraManager,
                          CameraPreviewRenderer.PreviewFrameCallback previewFrameCallback);
    void onCameraOpened(boolean opened);
    String getVideoKey();
    void setCoverMode(int mode);
    void showHint(int hint);
}
