/*
 * Runs the shared native still-detect engine held by DetectEngineHolder for single-frame silent
 * liveness checks, native camera detection, white balance, delta-info export and bad-image
 * filtering. Every method reads the same stillDetect bridge. All methods except
 * startNativeCameraDetect lock on the FmpNativeBridge class and check for a nonzero native address
 * before calling the engine. Those calls are therefore serialised with one another and skipped
 * when the address is zero.
 */
package com.renlarel.face_sdk.detect.fmp;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;
import com.renlarel.action.fmp.liveness.lib.result.RenlaRelFMPLivenessDetectResult;
import com.renlarel.face_sdk.base.BaseModel;
import com.renlarel.face_sdk.DetectEngineHolder;
import com.renlarel.face_sdk.FmpNativeBridge;

/**
 * Fmp静默活体检测Model实现
 *
 */

public class FmpDetectModelImpl extends BaseModel {

    /**
     * 对单帧图像做静默活体检测，检测引擎未初始化时返回null
     */
    public RenlaRelFMPLivenessDetectResult silentLiveDetect(byte[] bytes, int width, int height, int orientation){

        FmpNativeBridge instance = DetectEngineHolder.getInstance().stillDetect;
        // The class-level lock keeps the address check and the native calls after it in one
        // critical section, shared with the other locked methods here.
        synchronized (FmpNativeBridge.class) {
            // A zero address means there is no engine, so the caller gets null instead of a result
            // object.
            if (instance.nativeAddr == 0) {
                return null;
            }

            RenlaRelFMPLivenessDetectResult renlaRelDetectResult = new RenlaRelFMPLivenessDetectResult();
            // The frame is fed first because the step, face rect and values read below are taken
            // from the engine after this call; reordering would read stale state.
            instance.nativeEngine.nativeSilentLiveDetect(instance.nativeAddr,bytes, width, height, orientation);

            int silentCurrentStep = instance.nativeEngine.getSilentCurrentStep(instance.nativeAddr);

            renlaRelDetectResult.setCurrentStep(silentCurrentStep);
            renlaRelDetectResult.setCurFaceRect(instance.nativeEngine.nativeGetCurFaceRect(instance.nativeAddr));
            renlaRelDetectResult.setFailedFaceQuality(instance.nativeEngine.getFailedValue(instance.nativeAddr));

            // Step 0 fills quality info, step 1 progress, and step 2 the detect failed type; any
            // other step leaves those fields unset.
            if (silentCurrentStep == 0) {
                int silentQualityErrorType = instance.nativeEngine.getSilentQualityErrorType(instance.nativeAddr);
                renlaRelDetectResult.setQualityResult(silentQualityErrorType);
                // When the quality error type is 1, the failed score is an empty string; any other
                // type copies the same failed value already stored as failed face quality.
                renlaRelDetectResult.setFailedScore(silentQualityErrorType==1 ? "" : instance.nativeEngine.getFailedValue(instance.nativeAddr));

            } else if (silentCurrentStep == 1) {
                renlaRelDetectResult.setProgress(instance.nativeEngine.getProgress(instance.nativeAddr));
            } else if (silentCurrentStep == 2) {
                renlaRelDetectResult.setDetectResult(instance.nativeEngine.getSilentDetectFailedType(instance.nativeAddr));
            }


            return renlaRelDetectResult;
        }
    }

    /**
     * SDK 內部使用，启动ndk camera 检测
     * @param callback
     */
    @Override
    public void startNativeCameraDetect(long timeOut, IDetectStatusCallback callback) {

        FmpNativeBridge instance = DetectEngineHolder.getInstance().stillDetect;
        // Passes a fixed 1, the caller's timeout and the callback straight to the engine.
        instance.nativeEngine.nativeStartFMPLiveDetectWithNDKCamera(instance.nativeAddr, 1, timeOut,callback);

    }
    /**
     * Toggles white balance on the engine and does nothing when the engine address is zero.
     */
    public void setWhiteBalanceEnabled(boolean enable){
        FmpNativeBridge instance = DetectEngineHolder.getInstance().stillDetect;
        synchronized (FmpNativeBridge.class) {
            if (instance.nativeAddr != 0) {
                instance.nativeEngine.nativeEnableWhiteBalance(instance.nativeAddr,enable);
            }
        }
    }
    /**
     * Returns an empty string when there is no engine; otherwise returns whatever the native call
     * builds from the registration arguments and frame buffers.
     */
    public String getSilentDeltaInfo(String inRegistrationDB, boolean addRegdb, boolean checkIr, String regId,
                                     String regLoginId, byte[] byteData,byte[] ir_bytes,
                                     byte[] depth_bytes, int depth_offset, int packFmt) {

        FmpNativeBridge instance = DetectEngineHolder.getInstance().stillDetect;
        synchronized (FmpNativeBridge.class) {
            if (instance.nativeAddr == 0) {
                return new String();
            }
            // Null colour and IR buffers become zero-length arrays before the native call, while
            // depth_bytes is passed through as given.
            if(byteData == null){
                byteData = new String().getBytes();
            }
            if(ir_bytes == null){
                ir_bytes = new String().getBytes();
            }

            return instance.nativeEngine.getSilentDeltaInfo(
                    instance.nativeAddr,
                    inRegistrationDB,
                    addRegdb,
                    checkIr,
                    regId,
                    regLoginId,
                    byteData,
                    ir_bytes,
                    depth_bytes,
                    depth_offset,
                    packFmt);
        }
    }
    /**
     * A null or empty badTypes array is ignored, as is a zero engine address; otherwise mode and
     * the array go to the engine unchanged.
     */
    public void setBadImageTypes(int mode,int [] badTypes) {

        DetectEngineHolder instance = DetectEngineHolder.getInstance();
        if(badTypes != null && badTypes.length > 0){

            FmpNativeBridge stillDetect = instance.stillDetect;
            synchronized (FmpNativeBridge.class) {
                if (stillDetect.nativeAddr != 0) {
                    stillDetect.nativeEngine.nativeSetBadImageTypes(stillDetect.nativeAddr,mode,badTypes);
                }

            }
        }
    }



}
