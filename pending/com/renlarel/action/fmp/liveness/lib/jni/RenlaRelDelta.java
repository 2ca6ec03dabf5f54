/*
 * Static native methods over image bytes and JSON strings; calling any before its native library
 * is bound throws UnsatisfiedLinkError.
 */
package com.renlarel.action.fmp.liveness.lib.jni;

public class RenlaRelDelta {
    public static native byte[] autoWhite(byte[] imageData, int width, int height, int[] params);

    public static native String getSdkLogWithoutVideo(String context, String appId, String extra);

    public static native String encodeJsonStr(String json);

    public static native byte[] decodeJsonStr(String json, byte[] data);
}
