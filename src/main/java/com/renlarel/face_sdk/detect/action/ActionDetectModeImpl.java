/*
 * Drives the native action-liveness engine held by the LivenessDetector singleton's LivenessState.
 * Each native call first reads the engine handle and does nothing when it is 0. Every call runs
 * inside the LivenessState.class monitor, so frames and configuration changes from different
 * threads reach the engine one at a time. detectAction pushes one camera frame and then reads
 * step-dependent state back into a result object. The other methods forward configuration, and
 * startNativeCameraDetect hands the camera run to the detector.
 */
package com.renlarel.face_sdk.detect.action;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelActionLivenessDetectResult;
import com.renlarel.face_sdk.ExtraParams;
import com.renlarel.face_sdk.LivenessDetector;
import com.renlarel.face_sdk.LivenessState;
import com.renlarel.face_sdk.base.BaseModel;

/**
 * 动作活体模块
 */

public class ActionDetectModeImpl extends BaseModel {

    /**
     * Returns null when the handle is 0. Otherwise the frame is processed first, and every getter
     * afterward reads the state that frame left behind. The common fields are always set. Step 0
     * adds the quality error type, and step 1 adds the action index, selected action, timeout,
     * detect time and action count. Any other step value leaves those step fields at their
     * defaults.
     */
    public RenlaRelActionLivenessDetectResult detectAction(byte[] imageBytes, int width, int height, int mode) {
        LivenessState engine = LivenessDetector.getInstance().jni;
        // The handle is read and used under the same LivenessState.class lock as every other
        // native call in this class.
        synchronized (LivenessState.class) {
            RenlaRelActionLivenessDetectResult result = new RenlaRelActionLivenessDetectResult();
            long handle = engine.handle;
            if (handle != 0L) {
                engine.nativeLib.nativeActionLiveDetect(handle, imageBytes, width, height, mode);
                int actionCurrentStep = engine.nativeLib.getActionCurrentStep(engine.handle);
                result.setCurrentSetp(actionCurrentStep);
                result.setDetectResult(engine.nativeLib.getActionDetectFailedType(engine.handle));
                result.setCurFaceRect(engine.nativeLib.nativeGetCurFaceRect(engine.handle));
                result.setFailedFaceQuality(engine.nativeLib.getFailedValue(engine.handle));
                if (actionCurrentStep == 0) {
                    // quality check step
                    result.setQualityResult(engine.nativeLib.getActionQualityErrorType(engine.handle));
                } else if (actionCurrentStep == 1) {
                    // action step
                    result.setCurrentActionIndex(engine.nativeLib.getCurrentActionIndex(engine.handle));
                    result.setSeletedAction(engine.nativeLib.getSelectedAction(engine.handle));
                    result.setActionTimeout(engine.nativeLib.getActionTimeout(engine.handle));
                    result.setDetectTime(engine.nativeLib.getDetectTime(engine.handle));
                    result.setActionCount(engine.nativeLib.getActionCount(engine.handle));
                }
                return result;
            }
        }
        return null;
    }

    @Override
    public void startNativeCameraDetect(long time, IDetectStatusCallback detectStatusCallback) {
        LivenessDetector.getInstance().startLiveDetect(time, detectStatusCallback);
    }

    public void enableWhiteBalance(final boolean enable) {
        LivenessState engine = LivenessDetector.getInstance().jni;
        synchronized (LivenessState.class) {
            long handle = engine.handle;
            if (handle != 0L) {
                engine.nativeLib.nativeEnableWhiteBalance(handle, enable);
            }
        }
    }

    /**
     * A null or empty array returns before the lock is taken, leaving the engine's existing
     * bad-image settings untouched.
     */
    public void setBadImageTypes(final int[] badImageTypes) {
        LivenessDetector detector = LivenessDetector.getInstance();
        if (badImageTypes != null && badImageTypes.length > 0) {
            LivenessState engine = detector.jni;
            synchronized (LivenessState.class) {
                long handle = engine.handle;
                if (handle != 0L) {
                    engine.nativeLib.nativeSetBadImageTypes(handle, badImageTypes);
                }
            }
        }
    }

    /**
     * extraParams is dereferenced only when the handle is nonzero, and its six flags are passed in
     * the fixed order mask, occlusion, blur, brightness, multiFace, faceLost.
     */
    public void setImageConfig(final ExtraParams extraParams) {
        LivenessState engine = LivenessDetector.getInstance().jni;
        synchronized (LivenessState.class) {
            long handle = engine.handle;
            if (handle != 0L) {
                engine.nativeLib.nativeSetImageConfig(handle, extraParams.mask, extraParams.occlusion,
                        extraParams.blur, extraParams.brightness, extraParams.multiFace, extraParams.faceLost);
            }
        }
    }
}
