/*
 * Parameter map created holding "__time__", the current Unix time in whole seconds stored as an
 * Integer.
 */
package com.renlarel.face_sdk;

import java.util.HashMap;
import java.util.Map;

public class TimedParams {
    public Map<String, Object> params;

    public TimedParams() {
        this.params = new HashMap<String, Object>();
        Long currentTime = System.currentTimeMillis() / 1000;
        this.params.put("__time__", currentTime.intValue());
    }
}
