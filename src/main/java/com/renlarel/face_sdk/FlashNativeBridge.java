package com.renlarel.face_sdk;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelFlashLiveDetector;

/**
 * The colour-flash detector's native side and its handle (0 when none). Callers hold this class's
 * lock around every call with the handle.
 */
public class FlashNativeBridge {
    public long nativeHandle;
    public final RenlaRelFlashLiveDetector nativeApi = new RenlaRelFlashLiveDetector();
}
