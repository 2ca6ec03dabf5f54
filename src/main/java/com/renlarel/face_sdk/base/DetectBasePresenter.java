package com.renlarel.face_sdk.base;

import com.renlarel.face_sdk.CameraManager;

/** The presenter of a detection screen: it holds the screen and its camera. */
public class DetectBasePresenter {
    public CameraManager mCameraManager;
    public DetectBaseActivity activity;

    public void attach(DetectBaseActivity activity) {
        this.activity = activity;
    }
}
