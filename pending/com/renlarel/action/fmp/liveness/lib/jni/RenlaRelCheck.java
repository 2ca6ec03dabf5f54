/*
 * Static native methods that take licence, app and session strings; their bodies live in native
 * code bound at run time.
 */
package com.renlarel.action.fmp.liveness.lib.jni;

public class RenlaRelCheck {
    native public static String nativeGetContext(String appId, String sessionId);


    native public static int nativeSetLicencePath(String licence);

    native public static int nativeSetLicence(String licence);

    native public static long  nativeGetExpireTime(String licence);
}
