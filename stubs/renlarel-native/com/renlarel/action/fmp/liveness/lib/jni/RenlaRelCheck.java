// Stand-in for the liveness SDK's native licence check (the JNI class RenlaRelCheck, whose library
// is not served): plain Java for the members the SDK calls. It holds no licence and accepts none.
package com.renlarel.action.fmp.liveness.lib.jni;

import org.json.JSONException;
import org.json.JSONObject;

public class RenlaRelCheck {
    private static String licencePath = "";

    /** The licence context sent as auth_msg: the ids and the licence folder, encoded as requests are. */
    public static String nativeGetContext(String appId, String sessionId) {
        try {
            JSONObject context = new JSONObject();
            context.put("app_id", appId);
            context.put("session_id", sessionId);
            context.put("licence_path", licencePath);
            return RenlaRelDelta.encodeJsonStr(context.toString());
        } catch (JSONException e) {
            return "";
        }
    }

    public static int nativeSetLicencePath(String path) {
        licencePath = path == null ? "" : path;
        return 0;
    }

    /** 103 (license_error): no licence is accepted. */
    public static int nativeSetLicence(String licence) {
        return 103;
    }

    /** No licence is held, so nothing expires later than the epoch. */
    public static long nativeGetExpireTime(String version) {
        return 0L;
    }
}
