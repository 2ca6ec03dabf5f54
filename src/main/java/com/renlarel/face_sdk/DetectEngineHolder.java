/*
 * Lazily creates one holder for the process, under a lock; every caller then shares its single
 * silent-liveness bridge.
 */
package com.renlarel.face_sdk;

/** Holds the silent-liveness engine for the process. */
public class DetectEngineHolder {
    public static DetectEngineHolder instance;
    public final FmpNativeBridge stillDetect = new FmpNativeBridge();

    public static synchronized DetectEngineHolder getInstance() {
        if (instance == null) {
            instance = new DetectEngineHolder();
        }
        return instance;
    }
}
