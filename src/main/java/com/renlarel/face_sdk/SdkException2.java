package com.renlarel.face_sdk;

public class SdkException2 extends BaseException {
    /**
     * Carries only a cause; no message of its own is given here.
     */
    public SdkException2(Throwable cause) {
        super(cause);
    }
}
