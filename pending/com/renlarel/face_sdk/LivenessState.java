package com.renlarel.face_sdk;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelActionLiveDetector;

public class LivenessState {
    public long timestamp;
    public RenlaRelActionLiveDetector detector;

    /**
     * Each instance creates its own detector, and the timestamp starts at zero.
     */
    public LivenessState() {
        this.timestamp = 0;
        this.detector = new RenlaRelActionLiveDetector();
    }
}
