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
    /** The colour-flash screen's quality codes (0-15) as its "fail_mirror:" events name them. */
    public static final String[] qualityNames = {"ok", "no_face", "face_not_frontal", "face_not_complete",
            "face_out_of_area", "too_dark", "too_bright", "too_far", "too_close", "backlighting", "face_not_in_box",
            "eyes_occluded", "mouth_occluded", "not_still", "unknown", "multiple_faces"};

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

    /**
     * A failure event with its own id and, when given, the detector's failed quality values
     * (JSON) as "image_quality_param".
     */
    public JSONObject buildEvent(String event, String bizToken, int liveness, int qualityId, String eventId,
                                 String failedQuality) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("liveness", liveness);
            properties.put("biz_token", bizToken);
            properties.put("try_times", 0);
            properties.put("index", ++eventIndex);
            properties.put("quality", qualityId);
            if (failedQuality != null && failedQuality.length() > 0) {
                properties.put("image_quality_param", new JSONObject(failedQuality));
            }
            JSONObject json = track(event, properties);
            json.put("event_id", eventId);
            return json;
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
