package com.renlarel.face_sdk;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the SDK's tracking events, numbered by eventIndex within one initialization. */
public class Analytics {
    public static String project = "liveness-sdk";
    public static int eventIndex = 0;
    public static String lastEvent = "";

    public static final class InstanceHolder {
        public static final Analytics instance = new Analytics();
    }

    /** {type:"track", project, event_id, time, event, properties{liveness, biz_token, try_times:0, index}}. */
    public JSONObject buildTrackEvent(String event, String bizToken, int liveness) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", bizToken);
            properties.put("try_times", 0);
            properties.put("index", ++eventIndex);
            return track(event, properties);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The device and request parameters as an "init_params" event; the map is its properties. */
    public JSONObject buildEvent(Map<String, Object> params) {
        try {
            return track("init_params", new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject track(String event, JSONObject properties) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "track");
        json.put("project", project);
        json.put("event_id", UUID.randomUUID().toString());
        json.put("time", System.currentTimeMillis());
        json.put("event", event);
        json.put("properties", properties);
        lastEvent = event;
        return json;
    }
}
