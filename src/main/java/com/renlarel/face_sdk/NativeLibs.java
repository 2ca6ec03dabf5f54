package com.renlarel.face_sdk;

public class NativeLibs {
    /**
     * LOADED is not a compile-time constant, so reading it runs the static block. It is 0 whether
     * or not loading succeeded.
     */
    public static final int LOADED;

    // loads the native libraries when the class is initialized
    static {
        LOADED = 0;
        try {
            System.loadLibrary("csgface3");
            System.loadLibrary("FaceActionFmpJni");
        } catch (Throwable ignored) {
        }
    }
}
