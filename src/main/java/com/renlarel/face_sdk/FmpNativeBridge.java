package com.renlarel.face_sdk;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelFMPLiveDetector;

/** The silent (FMP) engine and its native handle; 0 means not initialized. */
public class FmpNativeBridge {
    public long nativeAddr;
    public RenlaRelFMPLiveDetector nativeEngine = new RenlaRelFMPLiveDetector();

    /** Creates the engine's handle once; true when a handle is held. */
    public boolean init(int timeoutSeconds) {
        synchronized (FmpNativeBridge.class) {
            if (nativeAddr == 0) {
                nativeAddr = nativeEngine.nativeCreateSilentHandle(timeoutSeconds);
            }
            return nativeAddr != 0;
        }
    }

    public void release() {
        synchronized (FmpNativeBridge.class) {
            nativeAddr = 0;
        }
    }
}
