/*
 * Typed getters and setters over PrefsStore keys for liveness settings. Most getters return a
 * fixed default when the key is missing. The JSON-valued keys (white balance info, bad image
 * events, liveness config) are parsed on each call, and parse errors fall back to defaults or
 * null. getLivenessConfig turns the stored config JSON into a DetectionConfig that the detection
 * screens read.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessPrefs {
    public static String getBizToken(Context context) {
        // An empty string is returned when no biz token has been stored.
        return (String) PrefsStore.get(context, "renlarel_liveness_bizToken", "");
    }

    public static int getCreditChecked(Context context) {
        return ((Integer) PrefsStore.get(context, "renlarel_liveness_credit_checked", 0)).intValue();
    }

    public static int getDialogStyle(Context context) {
        // Each getter passes a default whose type matches its cast; here a missing dialog style
        // reads as 1.
        return ((Integer) PrefsStore.get(context, "dialog_style", 1)).intValue();
    }

    public static int getFrameKey(Context context) {
        // A missing frame key reads as 10.
        return ((Integer) PrefsStore.get(context, "VIDEO_FRAME_KEY", 10)).intValue();
    }

    /**
     * Both white balance durations come from one JSON string under different keys. With
     * {"record_duration":2000} stored, this returns 2000 and the loading duration returns 1500.
     */
    public static long getWhiteBalanceRecordDuration(Context context) {
        String info = (String) PrefsStore.get(context, "white_balance_info", "");
        int loadingDuration = 1500;
        // An empty string means no white balance info was stored, so the 1500 ms default is used.
        if (TextUtils.isEmpty(info)) {
            return 1500L;
        }
        try {
            loadingDuration = new JSONObject(info).optInt("record_duration", 1500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loadingDuration;
    }

    public static long getWhiteBalanceLoadingDuration(Context context) {
        String info = (String) PrefsStore.get(context, "white_balance_info", "");
        int loadingDuration = 1500;
        // Same fallback as the record duration: empty or malformed info gives 1500 ms.
        if (TextUtils.isEmpty(info)) {
            return 1500L;
        }
        try {
            loadingDuration = new JSONObject(info).optInt("loading_duration", 1500);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loadingDuration;
    }

    public static int getPlatform(Context context) {
        return ((Integer) PrefsStore.get(context, "renlarel_liveness_platform", 0)).intValue();
    }

    public static boolean isLivenessVideoSeparate(Context context) {
        return ((Boolean) PrefsStore.get(context, "liveness_video_separate", false)).booleanValue();
    }

    public static boolean isWhiteBalance(Context context) {
        return ((Boolean) PrefsStore.get(context, "white_balance", false)).booleanValue();
    }

    public static int getOptionCode(Context context) {
        return ((Integer) PrefsStore.get(context, "renlarel_liveness_option_code", 0)).intValue();
    }

    public static boolean isAutoUpload(Context context) {
        return ((Boolean) PrefsStore.get(context, "auto_upload", false)).booleanValue();
    }

    public static boolean isPrivateMode(Context context) {
        return ((Boolean) PrefsStore.get(context, "isPrivate", false)).booleanValue();
    }

    /**
     * Parses a JSON array of ints, for example "[3,5]" into {3,5}. Entries that are not numbers
     * become 0 through optInt. An empty or malformed value returns null rather than an empty
     * array, so callers must check for null.
     */
    public static int[] getBadImageEvents(Context context) {
        String eventJson = (String) PrefsStore.get(context, "bad_image_event", "");
        if (TextUtils.isEmpty(eventJson)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(eventJson);
            int[] events = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                events[i] = array.optInt(i);
            }
            return events;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setPlatform(Context context, int platform) {
        PrefsStore.put(context, "renlarel_liveness_platform", Integer.valueOf(platform));
    }

    public static void setLivenessType(Context context, int type) {
        PrefsStore.put(context, "renlarel_liveness_type", Integer.valueOf(type));
    }

    public static void setLogEncrypt(Context context, int encrypt) {
        PrefsStore.put(context, "renlarel_log_encrypt", Integer.valueOf(encrypt));
    }

    public static void setOptionCode(Context context, int optionCode) {
        PrefsStore.put(context, "renlarel_liveness_option_code", Integer.valueOf(optionCode));
    }

    public static void setSilentMode(Context context, boolean silent) {
        PrefsStore.put(context, "silent_mode", Boolean.valueOf(silent));
    }

    /**
     * Returns a new DetectionConfig even when nothing is stored. If the JSON is malformed or a
     * later step throws, every field not yet assigned stays as the new object had it.
     */
    public static DetectionConfig getLivenessConfig(Context context) {
        DetectionConfig config = new DetectionConfig();
        String configJson = (String) PrefsStore.get(context, "renlarel_liveness_config", "");
        // The default "" marks a missing config; parsing is skipped and the untouched config is
        // returned.
        if (!"".equals(configJson)) {
            try {
                JSONObject json = new JSONObject(configJson);
                // optInt gives 0 for a missing or non-numeric key, so absent type, action count
                // and timeout read as 0.
                config.livenessType = json.optInt("liveness_type");
                config.actionCount = json.optInt("liveness_action_count");
                config.timeoutSeconds = json.optInt("liveness_timeout");
                // optJSONArray gives null when the key is absent, and parsing of later fields
                // continues.
                JSONArray actionQueue = json.optJSONArray("liveness_action_queue");
                // An empty queue array is treated like a missing one, leaving actionSequence
                // unassigned.
                if (actionQueue != null && actionQueue.length() > 0) {
                    int[] queue = new int[actionQueue.length()];
                    for (int i = 0; i < actionQueue.length(); i++) {
                        queue[i] = actionQueue.optInt(i);
                    }
                    config.actionSequence = queue;
                }
                config.retryLimit = json.optInt("still_record_time");
                json.optInt("still_fps");
                // The stored key names differ from the field names; need_mirror fills livenessMode
                // (default 1) and need_holding fills needHolding (default 2).
                config.livenessMode = json.optInt("need_mirror", 1);
                config.needHolding = json.optInt("need_holding", 2);
                // Face quality thresholds are read as doubles and narrowed to float, each with its
                // own default, for example 0.8 for the maximum face size ratio and 70 to 220 for
                // the brightness range.
                config.faceEyeOcclusion = (float) json.optDouble("face_eye_occlusion", 0.5d);
                config.faceMaxSizeRatio = (float) json.optDouble("face_max_size_ratio", 0.8d);
                config.faceMouthOcclusion = (float) json.optDouble("face_mouth_occlusion", 0.5d);
                config.faceCenterRectY = (float) json.optDouble("face_center_rectY", 0.5d);
                config.faceCenterRectX = (float) json.optDouble("face_center_rectX", 0.5d);
                config.faceMaxOffsetScale = (float) json.optDouble("face_max_offset_scale", 0.2d);
                config.faceMinBrightness = (float) json.optDouble("face_min_brightness", 70.0d);
                config.faceGaussianBlur = (float) json.optDouble("face_gaussian_blur", 0.15d);
                config.faceMaxBrightness = (float) json.optDouble("face_max_brightness", 220.0d);
                config.faceMotionBlur = (float) json.optDouble("face_motion_blur", 0.2d);
                config.faceMinSizeRatio = (float) json.optDouble("face_min_size_ratio", 0.35d);
                config.faceYaw = (float) json.optDouble("face_yaw", 0.15d);
                config.facePitch = (float) json.optDouble("face_pitch", 0.15d);
                config.debugMode = json.optInt("maximum_brightness");
                // Integer flags count as true only when exactly 1, so a stored 2 reads as false.
                config.uploadEnabled = json.optInt("native_camera_open", 0) == 1;
                config.useFrontCamera = json.optInt("hd_picture", 0) == 1;
                config.orientation = json.optInt("facelive_data_pac_type", 1);
                config.zoomFactor = (float) json.optDouble("hd_image_compression_ratio", 1.0d);
                // Without a custom resolution flag, the value is one of the preset names; a
                // missing key defaults to "1080P".
                if (!LivenessSession.SingletonHolder.instance.hasImageResolution) {
                    // preset resolution names
                    String resolution = json.optString("hd_image_resolution", "1080P").toUpperCase();
                    if (!TextUtils.isEmpty(resolution)) {
                        // toUpperCase makes "480p" match too. "480P" gives 640x480, "1080P" gives
                        // 1920x1080, and any other name, for example "720P" or "4K", gives
                        // 1280x720.
                        if ("480P".equals(resolution)) {
                            config.previewSize = new int[]{640, 480};
                        } else if ("1080P".equals(resolution)) {
                            config.previewSize = new int[]{1920, 1080};
                        } else {
                            config.previewSize = new int[]{1280, 720};
                        }
                    } else {
                        config.previewSize = new int[]{1280, 720};
                    }
                } else {
                    // custom resolution written as "width*height"
                    try {
                        // A custom value such as "720*1280" parses to {720, 1280}. A value with no
                        // '*' or non-numeric parts throws, the error is caught, and previewSize is
                        // left unassigned.
                        int[] size = new int[2];
                        String[] arr = json.optString("hd_image_resolution").toLowerCase().split("\\*");
                        size[0] = Integer.parseInt(arr[0]);
                        size[1] = Integer.parseInt(arr[1]);
                        config.previewSize = size;
                    } catch (Throwable ignored) {
                    }
                }
                JSONArray flashSequence = json.optJSONArray("flash_sequence");
                // Only a present, non-empty flash_sequence replaces actionNames.
                if (!(flashSequence == null || flashSequence.length() <= 0)) {
                    String[] names = new String[flashSequence.length()];
                    for (int i = 0; i < flashSequence.length(); i++) {
                        // Unlike the opt calls, getString can throw JSONException; the outer catch
                        // then skips every field after this point.
                        names[i] = flashSequence.getString(i);
                    }
                    config.actionNames = names;
                }
                config.frameInterval = json.optInt("flash_frame_count");
                config.minFrames = json.optInt("flash_lack_frame_count");
                config.extraParams = json.optString("timestamp");
                String versionTag = json.optString("light_detection_colors");
                double yawThreshold = json.optDouble("light_detection_threshold");
                // liveness_action_count is read again here and assigned to actionCount once more,
                // overwriting the value set earlier with the same key's value.
                int stepCount = json.optInt("liveness_action_count");
                double pitchThreshold = json.optDouble("ev_threshold_high");
                double blinkThreshold = json.optDouble("ev_threshold_low");
                int maxFrameCount = json.optInt("flash_liveness_timeout");
                int colorMode = json.optInt("is_check_ev", 1);
                int rotation = json.optInt("is_auto_exposure", 0);
                json.optInt("liveness_level");
                // Assignments cross the local names: ev_threshold_high fills yawThreshold,
                // ev_threshold_low fills pitchThreshold, and light_detection_threshold fills
                // blinkThreshold.
                config.yawThreshold = (float) pitchThreshold;
                config.pitchThreshold = (float) blinkThreshold;
                config.actionCount = stepCount;
                config.blinkThreshold = (float) yawThreshold;
                config.versionTag = versionTag;
                config.maxFrameCount = maxFrameCount;
                config.colorMode = colorMode;
                config.rotation = rotation;
                // The re_mirror retry limit defaults to 3; the other re_mirror keys are 0/1 flags
                // that become booleans below.
                int maxRetries = json.optInt("re_mirror_limitation", 3);
                int soundEnabled = json.optInt("re_mirror_other_action", 0);
                int vibrateEnabled = json.optInt("re_mirror_incontinuous_image", 0);
                int showGuide = json.optInt("re_mirror_no_face_sometimes", 0);
                int flipPreview = json.optInt("re_mirror_action_too_fast", 0);
                int saveImages = json.optInt("re_mirror_mask", 0);
                int debugOverlay = json.optInt("re_mirror_face_lost", 0);
                int skipIntro = json.optInt("re_mirror_no_face_found", 0);
                int usePreview = json.optInt("re_mirror_face_occlusion", 0);
                config.maxRetries = maxRetries;
                config.soundEnabled = soundEnabled == 1;
                config.vibrateEnabled = vibrateEnabled == 1;
                config.showGuide = showGuide == 1;
                config.flipPreview = flipPreview == 1;
                config.saveImages = saveImages == 1;
                config.debugOverlay = debugOverlay == 1;
                config.skipIntro = skipIntro == 1;
                config.usePreview = usePreview == 1;
                // These two are read with optBoolean, so they need JSON booleans or the strings
                // "true"/"false"; a numeric 1 reads as false.
                config.lowLightMode = json.optBoolean("is_return_image", false);
                config.strictMode = json.optBoolean("is_return_mirror_image", false);
                config.recordType = json.optInt("get_liveness_video", 0);
                config.faceChooseMinSize = (float) json.optDouble("face_choose_min_size", 120.0d);
                config.faceDetectMinFace = json.optInt("face_detect_min_size", 120);
                config.detectMultiFace = json.optInt("multiple_faces_detection", 1) == 1;
                // The sub-object is applied only when present and actually an object; its width
                // and height default to 128 and its quality to 30.
                if (json.has("action_image_params")) {
                    JSONObject object = json.optJSONObject("action_image_params");
                    if (object != null) {
                        config.cropWidth = object.optInt("width", 128);
                        config.cropHeight = object.optInt("height", 128);
                        config.fpsTarget = object.optInt("quality", 30);
                    }
                }
                // Same rule for the snapshot parameters, which fill the input size and minimum
                // fps.
                if (json.has("snapshot_image_params")) {
                    JSONObject object2 = json.optJSONObject("snapshot_image_params");
                    if (object2 != null) {
                        config.inputWidth = object2.optInt("width", 128);
                        config.inputHeight = object2.optInt("height", 128);
                        config.fpsMin = object2.optInt("quality", 30);
                    }
                }
                config.secureWindow = json.optInt("screen_capture_disable", 0) == 1;
                config.nightMode = json.optInt("has_gyroscope", 0) == 1;
                config.autoCapture = json.optInt("has_accelerometer", 0) == 1;
                config.sampleIndex = json.optInt("sensor_data_collection_frequency", 0);
                config.verboseLog = json.optInt("wrong_video_detect", 0) == 1;
                // Unlike the flags above, device_risk counts as enabled for any value greater than
                // 0.
                config.maskEnabled = json.optInt("device_risk", 0) > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    public static String getResourcePath(Context context) {
        return (String) PrefsStore.get(context, "resource_path", "");
    }
}
