package com.renlarel.face_sdk;

/** The colour-flash session's calls into the detector that are not per frame. */
public class DetectWrapper {

    /** The result the server reads: the detector's delta over the session's JSON and files. */
    public String encryptResult(String resultJson, boolean passed, boolean hasVideo, String logs, String extra,
                                byte[] video, byte[] whiteBalanceVideo, byte[] hdImage, int hdHeight, int hdWidth) {
        FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
        synchronized (FlashNativeBridge.class) {
            return bridge.nativeApi.getFlashDeltaInfo(bridge.nativeHandle, resultJson, passed, hasVideo, logs, extra,
                    video, whiteBalanceVideo, hdImage, hdHeight, hdWidth);
        }
    }

    /** Back to the start of a session: white balance off until the screen turns it on again. */
    public void reset() {
        setWhiteBalanceEnabled(false);
    }

    public void setWhiteBalanceEnabled(boolean enabled) {
        FlashNativeBridge bridge = DetectorFactory.getInstance().nativeBridge;
        synchronized (FlashNativeBridge.class) {
            if (bridge.nativeHandle != 0L) {
                bridge.nativeApi.nativeEnableWhiteBalance(bridge.nativeHandle, enabled);
            }
        }
    }
}
