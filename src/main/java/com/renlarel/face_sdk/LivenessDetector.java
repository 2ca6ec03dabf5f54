/*
 * Wraps a native liveness engine behind a single process-wide instance. initActionModel creates
 * the native handle and loads the models once. startLiveDetect then starts detection on that
 * handle. Both lock on the LivenessState class, so initialization and start never overlap.
 */
package com.renlarel.face_sdk;

import com.renlarel.action.fmp.liveness.lib.callback.IDetectStatusCallback;

public class LivenessDetector {
    public static LivenessDetector instance;
    /**
     * Holds the native handle and library binding; a handle of 0 means no engine has been created
     * yet.
     */
    public LivenessState jni = new LivenessState();

    public boolean initActionModel(String bizToken, String sessionInfo, boolean buildEnabled, int timeoutSeconds, int actionCount, int[] actionQueue, byte[] rectModel, byte[] lmkModel, byte[] actionModel) {
        LivenessState state = this.jni;
        // Locks on the class rather than the instance, so every LivenessState shares this lock
        // with startLiveDetect.
        synchronized (LivenessState.class) {
            boolean loaded = false;
            try {
                // a native handle is created only once
                if (state.handle == 0L) {
                    // The flag is true when actionCount differs from the queue length, for
                    // example 2 against {1,3,4}. A null queue throws here and ends in false.
                    boolean queueMismatch = actionCount != actionQueue.length;
                    long handle = state.nativeLib.nativeCreateActionHandle(queueMismatch, buildEnabled, timeoutSeconds, actionCount, bizToken, actionQueue, sessionInfo);
                    state.handle = handle;
                    if (handle != 0L) {
                        // If creation succeeds but loading fails, the nonzero handle stays stored,
                        // so later calls skip creation and return false without retrying the load.
                        loaded = state.nativeLib.nativeLoadActionModel(handle, rectModel, lmkModel, actionModel);
                    }
                }
            } catch (Throwable ignored) {
            }
            return loaded;
        }
    }

    /**
     * Both the synchronized method and the inner block lock the same class object, so the instance
     * is created once even under concurrent first calls.
     */
    public static synchronized LivenessDetector getInstance() {
        LivenessDetector livenessDetector;
        synchronized (LivenessDetector.class) {
            if (instance == null) {
                instance = new LivenessDetector();
            }
            livenessDetector = instance;
        }
        return livenessDetector;
    }

    public boolean startLiveDetect(long startTimeout, IDetectStatusCallback callback) {
        LivenessState state = this.jni;
        boolean started;
        synchronized (LivenessState.class) {
            long handle = state.handle;
            // Without a handle from a successful initActionModel, detection is not started and
            // false is returned.
            started = handle == 0L ? false : state.nativeLib.nativeStartActionLiveDetectWithNDKCamera(handle, 0, startTimeout, callback);
        }
        return started;
    }
}
