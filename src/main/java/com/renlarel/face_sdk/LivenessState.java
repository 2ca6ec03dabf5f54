package com.renlarel.face_sdk;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelActionLiveDetector;

public class LivenessState {
    public long handle;
    public RenlaRelActionLiveDetector nativeLib;

    /**
     * Each instance creates its own detector, and the handle starts at zero.
     */
    public LivenessState() {
        this.handle = 0;
        this.nativeLib = new RenlaRelActionLiveDetector();
    }
}
