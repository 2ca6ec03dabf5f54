/*
 * Lists the SDK's outcomes with numeric codes grouped by thousands: 1000 for a finished liveness,
 * 2xxx for session outcomes, 3xxx for device and setup failures, 4xxx for token, config and
 * network problems, and 5000 for internal errors.
 */
package com.renlarel.face_sdk;

/** The SDK's result codes: 1000 a finished liveness, the rest an error with its name as message. */
public enum ErrorCode {
    /**
     * The only code that is not an error.
     */
    LIVENESS_FINISH(1000, "LIVENESS_FINISH", "liveness finished"),
    USER_CANCEL(2000, "USER_CANCEL", "the user cancelled"),
    LIVENESS_FAILURE(2100, "LIVENESS_FAILURE", "liveness failed"),
    DETECT_TIMEOUT(2200, "DETECT_TIMEOUT", "detection timed out"),
    LIVENESS_TIME_OUT(2300, "LIVENESS_TIME_OUT", "liveness timed out"),
    GO_TO_BACKGROUND(2400, "GO_TO_BACKGROUND", "the app went to the background"),
    VIDEO_RECORD_FAIL(2500, "VIDEO_RECORD_FAIL", "video recording failed"),
    NO_CAMERA_PERMISSION(3000, "NO_CAMERA_PERMISSION", "no camera permission"),
    DEVICE_NOT_SUPPORT(3100, "DEVICE_NOT_SUPPORT", "the camera cannot be opened"),
    MOBILE_PHONE_NOT_SUPPORT(3200, "MOBILE_PHONE_NOT_SUPPORT", "this phone is not supported"),
    FACE_INIT_FAIL(3300, "FACE_INIT_FAIL", "the detector did not start"),
    LOAD_LIB_FAILED(3400, "LOAD_LIB_FAILED", "the native libraries did not load"),
    BIZ_TOKEN_DENIED(4100, "BIZ_TOKEN_DENIED", "the biz token was refused"),
    INVALID_BUNDLE_ID(4110, "INVALID_BUNDLE_ID", "the bundle id or licence context was refused"),
    GET_CONFIG_FAIL(4120, "GET_CONFIG_FAIL", "the config could not be had"),
    REQUEST_FREQUENTLY(4300, "REQUEST_FREQUENTLY", "called again while running"),
    NETWORK_ERROR(4500, "NETWORK_ERROR", "no network"),
    NETWORK_TIME_OUT(4600, "NETWORK_TIME_OUT", "the request timed out"),
    INTERNAL_ERROR(5000, "INTERNAL_ERROR", "internal error");

    /**
     * The numeric value reported to callers; DETECT_TIMEOUT, for example, gives 2200.
     */
    public final int code;
    /**
     * Matches the constant's name; LivenessPresenter.getDelta sends it as the delta's result
     * field.
     */
    public final String message;
    /**
     * A readable English explanation of the code.
     */
    public final String desc;

    ErrorCode(int code, String message, String desc) {
        this.code = code;
        this.message = message;
        this.desc = desc;
    }
}
