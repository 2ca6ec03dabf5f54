package com.renlarel.face_sdk.base;

import com.renlarel.face_sdk.CameraConfig2;

/** The presenter of a detection screen: it holds the screen and its camera. */
public class DetectBasePresenter {
    public CameraConfig2 mCameraManager;
    public DetectBaseActivity activity;

    public void attach(DetectBaseActivity activity) {
        this.activity = activity;
    }
}
