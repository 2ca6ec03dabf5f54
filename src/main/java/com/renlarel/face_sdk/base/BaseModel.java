package com.renlarel.face_sdk.base;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;

/** A detector model: per-frame detection, or detection on the native camera. */
public abstract class BaseModel {
    public abstract void startNativeCameraDetect(long timeout, IDetectStatusCallback callback);
}
