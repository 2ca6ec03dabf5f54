// Stand-in for the liveness SDK's native payload coder (the JNI class RenlaRelDelta, whose library
// is not served): plain Java for the members the SDK calls. encodeJsonStr and decodeJsonStr are a
// reversible pair that the local liveness server stand-in also uses: encodeJsonStr gives the
// Base64 of the UTF-8 text; decodeJsonStr takes such bytes (already Base64-decoded) and undoes a
// byte-wise XOR with the key's bytes (an empty key leaves them as they are).
package com.renlarel.action.fmp.liveness.lib.jni;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RenlaRelDelta {
    public static String encodeJsonStr(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decodeJsonStr(String key, byte[] data) {
        byte[] keyBytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = keyBytes.length == 0 ? data[i] : (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return out;
    }

    /** The upload_logs payload: the logs with the other two parts, encoded as requests are. */
    public static String getSdkLogWithoutVideo(String logs, String extra, String video) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("logs", logs);
            payload.put("extra", extra);
            payload.put("video", video);
            return encodeJsonStr(payload.toString());
        } catch (JSONException e) {
            return "";
        }
    }
}
