/*
 * Keeps one lazily created colour-flash bridge for the process and builds a new native handle for
 * each session, releasing any earlier handle first so at most one is live.
 */
package com.renlarel.face_sdk;

/** Holds the colour-flash detector and creates its native handle for a session. */
public class DetectorFactory {
    public static DetectorFactory instance;
    public final FlashNativeBridge nativeBridge = new FlashNativeBridge();

    public static synchronized DetectorFactory getInstance() {
        if (instance == null) {
            instance = new DetectorFactory();
        }
        return instance;
    }

    /** Creates the handle for one session; false when the detector refuses the settings. */
    public boolean initDetector(String bizToken, String deviceId, int detectParam, int sequenceLength, int frameInterval,
                                int minFrames, float lightThreshold, String colors, float evHigh, float evLow,
                                String colorSequence, byte[] rectModel, byte[] lmkModel, byte[] actionModel, int detectOption) {
        // Takes the bridge class's lock, which DetectWrapper also takes, so no other call uses the
        // handle while it is being swapped.
        synchronized (FlashNativeBridge.class) {
            if (nativeBridge.nativeHandle != 0L) {
                nativeBridge.nativeApi.nativeFlashRelease(nativeBridge.nativeHandle);
            }
            nativeBridge.nativeHandle = nativeBridge.nativeApi.nativeCreateFlashHandle(bizToken, deviceId, detectParam,
                    sequenceLength, frameInterval, minFrames, lightThreshold, colors, evHigh, evLow, colorSequence,
                    rectModel, lmkModel, actionModel, detectOption);
            // A zero handle means creation failed; the zero is still stored, and DetectWrapper's
            // white-balance call skips a zero handle.
            return nativeBridge.nativeHandle != 0L;
        }
    }
}
