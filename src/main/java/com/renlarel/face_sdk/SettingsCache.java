/*
 * Process-wide static map of string settings; getValue returns null for any key not present.
 */
package com.renlarel.face_sdk;

import java.util.HashMap;
import java.util.Map;

public class SettingsCache {
    public static Map<String, String> values = new HashMap<>();

    public static String getValue(String key) {
        return values.get(key);
    }
}
