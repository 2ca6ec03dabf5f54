/*
 * Prepares and runs face liveness detection. Callers first call one of the preDetect overloads,
 * then startDetect or startDetectForLivenessFile, and later can read the SDK log or unpack an
 * encrypted liveness archive. All session state lives in the shared LivenessSession object
 * mManager and its static initRunning and detectRunning flags. That means preDetect must succeed
 * before detection starts, and reset must clear the token and flags before a second run. The
 * config-object preDetect validates input and loads the face model. It then checks the device,
 * saves settings through PrefsStore and queues analytics events. Finally it requests a license,
 * lets the caller fetch config, or decodes inline configData. getLivenessFiles decrypts an archive
 * into a temp file and splits it into image and video files, using a JSON header that is prefixed
 * by its length.
 */
package com.renlarel.face_sdk.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.renlarel.face_sdk.DeviceChecker;
import com.renlarel.face_sdk.LivenessPrefs;
import com.renlarel.face_sdk.SettingsCache;
import com.renlarel.face_sdk.PrefsStore;
import com.renlarel.face_sdk.NativeLibs;
import com.renlarel.face_sdk.ErrorCode;
import com.renlarel.face_sdk.LivenessFileEncryptor;
import com.renlarel.face_sdk.listener.RenlaRelDetectCallback;
import com.renlarel.face_sdk.listener.RenlaRelDetectCallbackWithFile;
import com.renlarel.face_sdk.listener.RenlaRelGetConfigCallback;
import com.renlarel.face_sdk.listener.RenlaRelImageCallBack;
import com.renlarel.face_sdk.listener.RenlaRelMirrorImageCallBack;
import com.renlarel.face_sdk.listener.RenlaRelPreCallback;
import com.renlarel.face_sdk.LivenessManager;
import com.renlarel.face_sdk.StringChunker;
import com.renlarel.face_sdk.ApiEndpoints;
import com.renlarel.face_sdk.result.RenlaRelLivenessFile;
import com.renlarel.face_sdk.result.RenlaRelLivenessFileResult;
import com.renlarel.face_sdk.Analytics;
import com.renlarel.face_sdk.RequestParams;
import com.renlarel.face_sdk.AppContextHolder;
import com.renlarel.face_sdk.CodecProbeTask;
import com.renlarel.face_sdk.LogBuffer;
import com.renlarel.face_sdk.LivenessSession;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体库对外的接口类，请通过初始化方法getInstance，获取此类的实例。
 */
public class RenlaRelLiveManager {
    /**
     * Eagerly created and held for the life of the process; the constructor is private, so
     * getInstance always hands out this same object.
     */
    private static RenlaRelLiveManager renlaRelLiveManager = new RenlaRelLiveManager();
    /**
     * Session state shared by every public method here: a value written by one call, such as
     * token, callbacks or context, is what later calls read.
     */
    private static LivenessSession mManager = LivenessSession.SingletonHolder.instance;

    private RenlaRelLiveManager() {
    }

    /**
     * Modes accepted by setVerticalDetectionType; any other int is replaced by
     * DETECT_VERITICAL_FRONT before it is stored.
     */
    public static final int DETECT_VERITICAL_FRONT = 0; // 默认只支持正前方verify
    public static final int DETECT_VERITICAL_KEEP = 1;  // 保持竖直
    public static final int DETECT_VERITICAL_DISABLE = 2; // 禁止竖直

    /**
     * Values of the config model read in preDetect. Mode 1 needs host1, host2 and configData and
     * decodes configData locally. Mode 0 needs host1 and requests a license. Mode 2 needs a
     * GetConfigCallback. Modes 1 and 2 are rewritten to 0 in the session once their branch is
     * chosen.
     */
    public static final int SDK_MODEL_COMPATIBILITY = 1;
    public static final int SDK_MODEL_NORMAL = 0;
    public static final int SDK_MODEL_REQUEST_SELF = 2;

    /**
     * 竖直类型
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface Vertical {
    }

    /**
     * 获取实例。所有操作均在此类实例对象上进行。
     *
     * @return RenlaRelLiveManager 单例
     */
    public static RenlaRelLiveManager getInstance() {
        // The instance already exists, so no locking or lazy creation is needed here.
        return renlaRelLiveManager;
    }

    /**
     * Checks the input in a fixed order and stops at the first failure. It reports that failure
     * through notifyPreResult with code 4200 and an ILLEGAL_PARAMETER:{name} message. Any
     * unexpected throwable is reported with code 4400 and its stack trace.
     */
    public void preDetect(Context context, RenlaRelLiveLivenessConfig livelinessConfig, RenlaRelGetConfigCallback configCallback, RenlaRelPreCallback renlaRelPreCallback) {
        // Every preDetect overload writes the same path, so the license request uses it whichever
        // entry point the caller picks.
        ApiEndpoints.LICENSE_CONFIG_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
        try {
            // onPreStart fires before any check, even when the call is then rejected as a repeat.
            if (renlaRelPreCallback != null) {
                renlaRelPreCallback.onPreStart();
            }
            String errInfo = "";
            // 双次点击过滤
            synchronized (LivenessSession.class) {
                // The check and the set happen under a lock on LivenessSession.class, so two
                // concurrent calls cannot both pass. The flag stays set until it is cleared, for
                // example by reset, so a second preDetect in between gets REQUEST_FREQUENTLY.
                if (LivenessSession.initRunning) {
                    mManager.notifyCaller(renlaRelPreCallback, ErrorCode.REQUEST_FREQUENTLY.code, ErrorCode.REQUEST_FREQUENTLY.message);
                    return;
                }
                LivenessSession.initRunning = true;
            }
            mManager.preCallback = renlaRelPreCallback;
            if (context == null) {
                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "context");

            } else {
                // The application context is kept rather than the caller's context, so the session
                // does not hold on to an Activity.
                mManager.appContext = context.getApplicationContext();
                // Cleared here, as in reset, so a detection flag from an earlier session does not
                // carry over into this one.
                LivenessSession.detectRunning = false;
                if (livelinessConfig == null) {
                    errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "FinAuthliveLivenessConfig");
                } else {
                    //赋值属性
                    mManager.livenessConfig = livelinessConfig;
                    // applyConfig runs before the token check, so config values are applied to the
                    // session even when the token is then rejected.
                    mManager.applyConfig(mManager.appContext, livelinessConfig);
                    // Null and empty tokens are both rejected; for example a token of "" gives
                    // ILLEGAL_PARAMETER:{token}.
                    if (mManager.livenessConfig.getToken() == null || "".equals(mManager.livenessConfig.getToken())) {
                        errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "token");
                    } else {
                        mManager.bizToken = mManager.livenessConfig.getToken();
                        mManager.configMode = mManager.livenessConfig.getModel();
                        mManager.urlSource = mManager.livenessConfig.getUrlSource();
                        // The in-memory log buffer and its JSON string are emptied before
                        // loadLogsFromFile, so this session starts only from what that call
                        // restores.
                        LogBuffer.clearLogs();
                        LogBuffer.logsJson = "";
                        LogBuffer.loadLogsFromFile(mManager.appContext);
                        Analytics.project = "liveness-sdk";
                        Analytics analytics = Analytics.InstanceHolder.instance;
                        // The event counter restarts at 0 for each preDetect; later events
                        // increment it, so indexes count up within a session.
                        Analytics.eventIndex = 0;
                        Analytics.project = "liveness-sdk";
                        LogBuffer.enqueueLog(analytics.buildTrackEvent("start_init", mManager.bizToken, 4));
                        // 规则校验
                        if (!TextUtils.isEmpty(mManager.livenessConfig.getModelPath())) {
                            //模型文件地址不为空，地址规则校验
                            if (!DeviceChecker.loadModel(mManager.appContext, mManager.livenessConfig.getModelPath(), null)) {
                                // A non-empty modelPath is loaded from that path. If loading
                                // fails, the error names modelPath, and the device and host checks
                                // below are skipped because they run only while errInfo is empty.
                                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "modelPath");
                            }

                        } else {
                            //目录下的facemodel规则校验
                            Context c = mManager.appContext;
                            // Without a modelPath, the model is read from the raw resource
                            // facelivemodel in the package held by AppContextHolder; getIdentifier
                            // returns 0 when no such resource exists.
                            int identifier_path = AppContextHolder.getInstance(context).context.getResources().getIdentifier("facelivemodel", "raw", AppContextHolder.packageName);
                            byte[] m = PrefsStore.readRawResource(c, identifier_path);
                            if (!DeviceChecker.loadModel(mManager.appContext, null, m)) {
                                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "facelivemodel");
                            }
                        }
                        if (errInfo.isEmpty()) {
                            // An unsupported device or CPU is reported through notifyError with
                            // MOBILE_PHONE_NOT_SUPPORT, and the method returns without going
                            // through the 4200 path at the end.
                            if (!DeviceChecker.isDeviceSupported(mManager.appContext) || !DeviceChecker.isCpuSupported()) {
                                mManager.notifyError(ErrorCode.MOBILE_PHONE_NOT_SUPPORT);
                                return;
                            }
                            // Language and country are stored only when non-null, so a value saved
                            // by an earlier session stays otherwise.
                            if (mManager.livenessConfig.getLanguage() != null) {
                                mManager.language = mManager.livenessConfig.getLanguage();
                                PrefsStore.put(mManager.appContext, "renlarel_liveness_language", mManager.language);
                            }
                            if (mManager.livenessConfig.getCountry() != null) {
                                mManager.country = mManager.livenessConfig.getCountry();
                                PrefsStore.put(mManager.appContext, "renlarel_liveness_country", mManager.country);
                            }
                            // Always written, as an empty string when unset, so a resource path
                            // from an earlier session does not linger.
                            PrefsStore.put(mManager.appContext, "resource_path", TextUtils.isEmpty(mManager.livenessConfig.getResourcePath()) ? "" : mManager.livenessConfig.getResourcePath());
                            //规则校验
                            int mode = mManager.configMode;
                            // Host checks depend on the mode. For example, mode 1 with host1 set
                            // but host2 empty reports host2, and mode 0 without host1 reports
                            // "host". A mode other than 0, 1 or 2 passes with no check here.
                            if (mode == SDK_MODEL_COMPATIBILITY) {
                                if (TextUtils.isEmpty(mManager.host1)) {
                                    errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "host1");
                                } else if (TextUtils.isEmpty(mManager.host2)) {
                                    errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "host2");
                                } else if (TextUtils.isEmpty(mManager.configData)) {
                                    errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "configData");
                                }
                            } else if (mode == SDK_MODEL_NORMAL) {
                                if (TextUtils.isEmpty(mManager.host1)) {
                                    errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "host");
                                }
                            } else if (mode == SDK_MODEL_REQUEST_SELF && configCallback == null) {
                                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "GetConfigCallback");
                            }
                            if (errInfo.isEmpty()) {
                                PrefsStore.put(mManager.appContext, "renlarel_liveness_host", mManager.host1);
                                boolean isSeparate = mManager.livenessConfig.isLivenessVideoSeparate();
                                PrefsStore.put(mManager.appContext, "liveness_video_separate", Boolean.valueOf(isSeparate));
                                //规则校验成功，走流程
                                Map<String, Object> params = new RequestParams(mManager.appContext).buildParams(mManager.bizToken);
                                Analytics.project = "liveness-sdk";
                                // The incremented index goes into this event's params and is then
                                // stored back into Analytics.eventIndex, so the next event
                                // continues from it.
                                int index = Analytics.eventIndex + 1;
                                params.put("index", index);
                                Analytics.project = "liveness-sdk";
                                Analytics.eventIndex = index;
                                Analytics.project = "liveness-sdk";
                                LogBuffer.enqueueLog(analytics.buildEvent(params));
                                // The codec probe runs on its own thread, alongside the work
                                // below, and is given the same session object.
                                new Thread(new CodecProbeTask(mManager)).start();
                                // Filled only in the compatibility branch, from the decoded
                                // config; the other modes never set it.
                                String encrypt_liveness_video_key = "";
                                int requestMode = mManager.configMode;
                                // Modes 0 and 2 return right after starting their request. Any
                                // other mode except 1 also returns here. Only mode 1 continues to
                                // local decoding.
                                if (requestMode != SDK_MODEL_COMPATIBILITY) {
                                    if (requestMode == SDK_MODEL_NORMAL) {
                                        Analytics.project = "liveness-sdk";
                                        LogBuffer.enqueueLog(analytics.buildTrackEvent("start_get_license_and_config", mManager.bizToken, 4));
                                        //发起网络请求，获取license
                                        LivenessManager.getInstance(mManager.appContext).requestAccessWithHeaders(mManager.bizToken, mManager.host1, mManager.soPaths, mManager.urlHeaders, mManager.advancedOption, mManager.imageResolution);
                                        return;
                                    }
                                    if (requestMode == SDK_MODEL_REQUEST_SELF) {
                                        // The session is switched to normal mode before config
                                        // fetching is handed to the caller's callback.
                                        mManager.configMode = SDK_MODEL_NORMAL;
                                        Analytics.project = "liveness-sdk";
                                        LogBuffer.enqueueLog(analytics.buildTrackEvent("start_get_license_and_config", mManager.bizToken, 4));
                                        //业务方自己请求配置信息
                                        LivenessManager.getInstance(mManager.appContext).fetchConfig(mManager.livenessConfig, configCallback);
                                        return;
                                    }
                                    return;
                                }
                                // Compatibility mode is likewise stored as normal mode once its
                                // branch is taken.
                                mManager.configMode = SDK_MODEL_NORMAL;
                                //解析配置信息
                                try {
                                    // configData is Base64 text. The decoded bytes are passed to
                                    // the native decoder with a key that buildDecodeKey derives
                                    // from the biz token.
                                    byte[] decodeBytes = Base64.decode(mManager.configData, Base64.DEFAULT);
                                    String tmp = mManager.buildDecodeKey(mManager.bizToken);
                                    // 读取该字段以确保本地库已加载
                                    int nativeStatus = NativeLibs.LOADED;
                                    byte[] config = null;
                                    try {
                                        config = RenlaRelDelta.decodeJsonStr(tmp, decodeBytes);
                                    } catch (Exception e) {
                                        // 解码失败时 config 为 null，下面按 configData 非法处理
                                    }

                                    String json = new String(config);

                                    JSONObject jsonObject = new JSONObject(json);
                                    // A missing option_code stores 0, and optInt also yields 0
                                    // when the value is not a number.
                                    if (jsonObject.has("option_code")) {
                                        int option_code = jsonObject.optInt("option_code", 0);
                                        LivenessPrefs.setOptionCode(mManager.appContext, option_code);
                                    } else {
                                        LivenessPrefs.setOptionCode(mManager.appContext, 0);
                                    }
                                    // liveness_config is required; without it the error message
                                    // names missing_liveness_config.
                                    if (!jsonObject.has("liveness_config")) {
                                        mManager.notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "missing_liveness_config"));
                                        return;
                                    }
                                    JSONObject objectLiveness = jsonObject.getJSONObject("liveness_config");
                                    // The device risk settings are saved under their own key and
                                    // then removed, so the stored liveness config leaves them out.
                                    if (objectLiveness.has("device_risk_config")) {
                                        JSONObject objectRisk = objectLiveness.optJSONObject("device_risk_config");
                                        PrefsStore.put(mManager.appContext, "renlarel_risk_config", objectRisk.toString());
                                        objectLiveness.remove("device_risk_config");
                                    }
                                    // The default is 0 when log_unencrypt is absent.
                                    int log_unencrypt = objectLiveness.optInt("log_unencrypt", 0);
                                    LivenessPrefs.setLogEncrypt(mManager.appContext, log_unencrypt);
                                    // The video key is kept only in this local and removed before
                                    // the config is saved. It reaches requestAccessGrant but not
                                    // preferences.
                                    encrypt_liveness_video_key = objectLiveness.optString("encrypt_liveness_video_key", "");
                                    objectLiveness.remove("encrypt_liveness_video_key");
                                    PrefsStore.put(mManager.appContext, "renlarel_liveness_config", objectLiveness.toString());
                                    // The presence of sdk_agreement_url chooses the platform. When
                                    // present, the platform is 2 and sls_config becomes required;
                                    // when absent, the platform is 1. The biz token is stored in
                                    // both cases.
                                    if (jsonObject.has("sdk_agreement_url")) {
                                        String sdk_agreement_url = jsonObject.optString("sdk_agreement_url", "");
                                        PrefsStore.put(mManager.appContext, "renlarel_liveness_agreeUrl", sdk_agreement_url);
                                        LivenessPrefs.setPlatform(mManager.appContext, 2);
                                        if (!jsonObject.has("sls_config")) {
                                            mManager.notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "missing_sls_config"));
                                            return;
                                        }
                                        JSONObject sls_jsonObject = jsonObject.getJSONObject("sls_config");
                                        sls_jsonObject.toString();
                                        PrefsStore.put(mManager.appContext, "renlarel_sls_config", sls_jsonObject.toString());
                                        PrefsStore.put(mManager.appContext, "renlarel_liveness_bizToken", mManager.bizToken);
                                    } else {
                                        LivenessPrefs.setPlatform(mManager.appContext, 1);
                                        PrefsStore.put(mManager.appContext, "renlarel_liveness_bizToken", mManager.bizToken);
                                    }
                                } catch (Throwable th) {
                                    mManager.notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "configData"));
                                    th.printStackTrace();
                                    return;
                                }
                                Analytics.project = "liveness-sdk";
                                String bizToken = mManager.bizToken;
                                // The track event is built inline with type, project, a random
                                // event id, the time and the event name. Its properties hold
                                // liveness 4, the biz token, try_times 0 and the next index. If
                                // JSON building throws, event stays null and null is queued.
                                JSONObject event = null;
                                try {
                                    JSONObject track = new JSONObject();
                                    track.put("type", "track");
                                    track.put("project", Analytics.project);
                                    track.put("event_id", UUID.randomUUID().toString());
                                    track.put("time", System.currentTimeMillis());
                                    track.put("event", "start_get_license_and_config");
                                    JSONObject properties = new JSONObject();
                                    properties.put("liveness", 4);
                                    properties.put("biz_token", bizToken);
                                    properties.put("try_times", 0);
                                    // Pre-increment: if eventIndex is 2, this event gets 3 and the
                                    // counter is left at 3.
                                    properties.put("index", ++Analytics.eventIndex);
                                    track.put("properties", properties);
                                    Analytics.lastEvent = "start_get_license_and_config";
                                    event = track;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                LogBuffer.enqueueLog(event);
                                //发起网络请求，获取license
                                LivenessManager.getInstance(mManager.appContext).requestAccessGrant(mManager.bizToken, mManager.host1, mManager.host2, mManager.soPaths, mManager.advancedOption, encrypt_liveness_video_key);
                                return;
                            }
                        }
                    }
                }
            }
            // Reached only after a failed check has set errInfo.
            mManager.notifyPreResult(4200, errInfo);
        } catch (Throwable th) {
            // Covers anything thrown above, including from PrefsStore, DeviceChecker or Analytics
            // calls; the stack trace becomes the message.
            mManager.notifyPreResult(4400, PrefsStore.stackTraceToString(th));
        }
    }

    /**
     * 启动活体检测前的准备工作。
     *
     * @param context            应用上下文
     * @param token              获取检测序列的token
     * @param renlaRelPreCallback 提供给处理过程中的回调函数。
     */
    public void preDetect(Context context, String token, String language, String httpUrl,
                          String modelPath,
                          HashMap<String, Object> options,
                          RenlaRelPreCallback renlaRelPreCallback) {
        // Hands the whole flow to the session's start method; only the license path is set here.
        ApiEndpoints.LICENSE_CONFIG_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
        mManager.start(context, token, language, httpUrl, modelPath, options, renlaRelPreCallback);
    }

    public void preDetect(Context context, String token, String httpUrl, String resPath, RenlaRelPreCallback renlaRelPreCallback) {
        ApiEndpoints.LICENSE_CONFIG_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
        // resPath is saved before start2, and is saved as an empty string when null or empty.
        PrefsStore.put(context, "resource_path", TextUtils.isEmpty(resPath) ? "" : resPath);
        mManager.start2(context, token, "", httpUrl, null, renlaRelPreCallback);
    }

    public void preDetect(Context context, String token, String language, String httpUrl, String agreeUrl, RenlaRelPreCallback renlaRelPreCallback) {
        ApiEndpoints.LICENSE_CONFIG_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
        // Clears any stored resource path, because this overload takes none.
        PrefsStore.put(context, "resource_path", "");
        mManager.start2(context, token, language, httpUrl, agreeUrl, renlaRelPreCallback);
    }

    public void preDetect(Context context, String token, String language, String httpUrl1, String httpUrl2, String configData, int model, String agreeUrl, HashMap<String, Object> options, RenlaRelPreCallback renlaRelPreCallback) {
        ApiEndpoints.LICENSE_CONFIG_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
        // Hosts, mode and configData are written straight into the session before start, replacing
        // whatever an earlier call left there.
        mManager.host1 = httpUrl1;
        mManager.host2 = httpUrl2;
        mManager.configMode = model;
        mManager.configData = configData;
        mManager.start(context, token, language, httpUrl1, agreeUrl, options, renlaRelPreCallback);
    }

    /**
     * 设置活体检测是否竖直，非法值按DETECT_VERITICAL_FRONT处理
     *
     * @param type DETECT_VERITICAL_FRONT | DETECT_VERITICAL_KEEP | DETECT_VERITICAL_DISABLE
     */
    public void setVerticalDetectionType(@RenlaRelLiveManager.Vertical int type) {
        // For example, type 5 fails all three comparisons and is stored as 0.
        if (type != DETECT_VERITICAL_FRONT && type != DETECT_VERITICAL_KEEP && type != DETECT_VERITICAL_DISABLE) {
            type = DETECT_VERITICAL_FRONT;
        }
        mManager.verticalCheckType = type;
    }

    /**
     * 重置检测状态，二次发起检测请重新调用preDetect方法.
     */
    public void reset() {
        // Clears both run flags, so preDetect and startDetect accept a new run. It also wipes the
        // token, language, country, options and session info, along with the log buffer and the
        // stored token. Throwables are printed, not rethrown.
        try {
            LivenessSession.detectRunning = false;
            LivenessSession.initRunning = false;
            mManager.language = "";
            mManager.country = "";
            mManager.advancedOption = "";
            mManager.sessionInfo = "";
            mManager.bizToken = "";
            LogBuffer.clearLogs();
            PrefsStore.put(mManager.appContext, "renlarel_liveness_bizToken", "");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Queues a start_detect event first, then requires the context set by preDetect and a
     * non-empty biz token. Either missing ends in finishDetect with code 4200.
     */
    public void startDetect(RenlaRelDetectCallback detectCallback) {
        try {
            Analytics.project = "liveness-sdk";
            String bizToken = mManager.bizToken;
            JSONObject event;
            try {
                event = new JSONObject();
                event.put("type", "track");
                event.put("project", Analytics.project);
                event.put("event_id", UUID.randomUUID().toString());
                event.put("time", System.currentTimeMillis());
                event.put("event", "start_detect");
                JSONObject properties = new JSONObject();
                properties.put("liveness", 4);
                properties.put("biz_token", bizToken);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                event.put("properties", properties);
                Analytics.lastEvent = "start_detect";
            } catch (JSONException e) {
                e.printStackTrace();
                event = null;
            }
            LogBuffer.enqueueLog(event);
            StringChunker.splitIntoChunks("launch sdk start=" + System.currentTimeMillis());
            // The callback is stored before any check, so the failure results below are reported
            // through this same callback.
            mManager.detectCallback = detectCallback;
            String errInfo;
            if (mManager.appContext == null) {
                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "context");
            } else if (!TextUtils.isEmpty(mManager.bizToken)) {
                // When auto upload is enabled, logs collected so far are uploaded before the
                // camera permission check.
                if (LivenessPrefs.isAutoUpload(mManager.appContext)) {
                    mManager.uploadLogs(LogBuffer.getLogsJson());
                }
                // Without camera permission, the result is NO_CAMERA_PERMISSION and no activity is
                // started.
                if (!DeviceChecker.hasCameraPermission(mManager.appContext)) {
                    mManager.notifyDetectResult(ErrorCode.NO_CAMERA_PERMISSION, null, null);
                    return;
                }
                // A true result ends the call here without starting the liveness activity.
                if (mManager.tryBeginDetect()) {
                    return;
                }
                System.currentTimeMillis();
                mManager.startLivenessActivity();
                return;
            } else {
                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "token");
            }
            mManager.finishDetect(4200, errInfo, null);
        } catch (Throwable th) {
            // Unexpected throwables end in finishDetect with code 4400 and the stack trace,
            // passing "" where the 4200 path passes null.
            mManager.finishDetect(4400, PrefsStore.stackTraceToString(th), "");
        }
    }

    /**
     * Same flow as startDetect; the only difference is that the callback goes into
     * detectCallbackWithFile instead of detectCallback.
     */
    public void startDetectForLivenessFile(RenlaRelDetectCallbackWithFile detectCallback) {
        try {
            Analytics.project = "liveness-sdk";
            String bizToken = mManager.bizToken;
            JSONObject event;
            try {
                event = new JSONObject();
                event.put("type", "track");
                event.put("project", Analytics.project);
                event.put("event_id", UUID.randomUUID().toString());
                event.put("time", System.currentTimeMillis());
                event.put("event", "start_detect");
                JSONObject properties = new JSONObject();
                properties.put("liveness", 4);
                properties.put("biz_token", bizToken);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                event.put("properties", properties);
                Analytics.lastEvent = "start_detect";
            } catch (JSONException e) {
                e.printStackTrace();
                event = null;
            }
            LogBuffer.enqueueLog(event);
            StringChunker.splitIntoChunks("launch sdk start=" + System.currentTimeMillis());
            mManager.detectCallbackWithFile = detectCallback;
            String errInfo;
            if (mManager.appContext == null) {
                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "context");
            } else if (!TextUtils.isEmpty(mManager.bizToken)) {
                if (LivenessPrefs.isAutoUpload(mManager.appContext)) {
                    mManager.uploadLogs(LogBuffer.getLogsJson());
                }
                if (!DeviceChecker.hasCameraPermission(mManager.appContext)) {
                    mManager.notifyDetectResult(ErrorCode.NO_CAMERA_PERMISSION, null, null);
                    return;
                }
                if (mManager.tryBeginDetect()) {
                    return;
                }
                System.currentTimeMillis();
                mManager.startLivenessActivity();
                return;
            } else {
                errInfo = String.format("ILLEGAL_PARAMETER:{%s}", "token");
            }
            mManager.finishDetect(4200, errInfo, null);
        } catch (Throwable th) {
            mManager.finishDetect(4400, PrefsStore.stackTraceToString(th), "");
        }
    }

    //获取SDK日志，按配置决定是否加密
    public String getSdkLog() {
        // Returns "" when preDetect has not set a context or when the log string is empty.
        if (mManager.appContext != null) {
            String log = LogBuffer.logsJson;
            if (!TextUtils.isEmpty(log)) {
                // The stored setting defaults to -1. The plain log is returned when the setting is
                // 1, or when it is not 0 and urlSource equals the fixed string. Otherwise the log
                // is encoded: for example, 0 always encodes, and -1 with another urlSource also
                // encodes.
                int logEncrypt = (Integer) PrefsStore.get(mManager.appContext, "renlarel_log_encrypt", Integer.valueOf(-1));
                if (logEncrypt == 1 || logEncrypt != 0 && !TextUtils.isEmpty(mManager.urlSource)
                        && "66F3C8D0E65072BAED118388982ED0D5".equals(mManager.urlSource)) {
                    // The plain path leaves logsJson untouched, so the same log can be read again.
                    return log;
                }
                String encoded;
                try {
                    // 读取该字段以确保本地库已加载
                    int nativeStatus = NativeLibs.LOADED;
                    try {
                        // If the native encoder throws, "" is returned instead of the log.
                        encoded = RenlaRelDelta.encodeJsonStr(log);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        encoded = "";
                    }
                } catch (Throwable th) {
                    encoded = "";
                }
                // The buffer is emptied after encoding, even when encoding failed, so a second
                // call returns "" until new logs arrive.
                LogBuffer.logsJson = "";
                return encoded;
            }
        }
        return "";
    }

    /**
     * 获取版本号
     *
     * @return version
     */
    public String getVersion() {
        // A fixed string returned as is.
        return "FaceLiveStill 3.8.1A";
    }

    /**
     * 获取SDK打包信息
     *
     * @return buildInfo
     */
    public String getBuildInfo() {
        return "b6756fcc86f7158e0eb2df8e2a57251caeacb198,10,20250804164924";
    }

    public void setTextContent(String key, String text) {
        // Stored in the shared SettingsCache map; a later call with the same key replaces the
        // earlier text.
        SettingsCache.values.put(key, text);
    }

    /**
     * 设置图像回调函数
     *
     * @param imageCallBack
     */
    public void setImageCallBack(RenlaRelImageCallBack imageCallBack) {
        // Replaces any earlier image callback on the shared session.
        mManager.imageCallBack = imageCallBack;
    }

    public void setMirrorImageCallBack(RenlaRelMirrorImageCallBack callBack){
        // Replaces any earlier mirror image callback on the shared session.
        mManager.mirrorImageCallBack = callBack;
    }

    /**
     * 设置 manifest package
     */
    public void setManifestPack(Context context, String manifestPack) {
        // A null or empty value is ignored, so an earlier stored package stays in effect.
        if (!TextUtils.isEmpty(manifestPack)) {
            PrefsStore.put(context, "renlarel_liveness_manifest_package", manifestPack);
        }
    }

    /**
     * Result codes: 2100 when the path is empty or the file is missing; 2000 for an empty key or a
     * read or decrypt failure; 3000 when the header has no file array or its JSON is invalid; 1000
     * on success.
     */
    public RenlaRelLivenessFileResult getLivenessFiles(String zipPath, String key){
        if (PrefsStore.isEmpty(zipPath))
            return new RenlaRelLivenessFileResult(2100);
        if (PrefsStore.isEmpty(key))
            return new RenlaRelLivenessFileResult(2000);
        File zip = new File(zipPath);
        if (!zip.exists())
            return new RenlaRelLivenessFileResult(2100);
        String tag = LivenessFileEncryptor.TAG;
        RenlaRelLivenessFileResult result = new RenlaRelLivenessFileResult();
        FileInputStream input = null;
        FileInputStream plain = null;
        CipherOutputStream decrypted = null;
        FileOutputStream output = null;
        File temp = null;
        try {
            Cipher cipher;
            try {
                // Key and cipher setup errors are only logged through printError here and are not
                // thrown from this block.
                SecretKeySpec keySpec = LivenessFileEncryptor.buildAesKey(key);
                // ECB mode decrypts each 16-byte block on its own; the PKCS7 padding is stripped
                // when the CipherOutputStream is closed.
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
            } catch (Exception e) {
                LivenessFileEncryptor.printError(e);
                cipher = null;
            }
            input = new FileInputStream(zip);
            String parent = zip.getParent();
            // The whole archive is decrypted into a file named temp next to the archive, and an
            // old temp file there is removed first.
            temp = new File(parent, "temp");
            if (temp.exists()) {
                temp.delete();
            }
            // 先把整个文件解密到临时文件
            decrypted = new CipherOutputStream(new FileOutputStream(temp), cipher);
            byte[] buffer = new byte[102400];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                decrypted.write(buffer, 0, read);
            }
            decrypted.flush();
            // Closing runs the cipher's final step, which writes the last block without its
            // padding, so the temp file is complete only after this line.
            decrypted.close();
            LivenessFileEncryptor.closeQuietly(input);
            plain = new FileInputStream(temp);
            // 头部：4字节长度，随后是描述各文件的JSON
            byte[] lengthBytes = new byte[4];
            plain.read(lengthBytes);
            // The header starts with 4 bytes that bytesToInt turns into the header length,
            // followed by that many bytes of JSON.
            byte[] headerBytes = new byte[LivenessFileEncryptor.bytesToInt(lengthBytes)];
            plain.read(headerBytes);
            JSONObject header = new JSONObject(new String(headerBytes));
            // optString yields "" when livenessType is absent, so the stored type is never null.
            result.setLivenessType("" + header.optString("livenessType"));
            JSONArray array = header.optJSONArray("file");
            if (array != null) {
                RenlaRelLivenessFile[] files = new RenlaRelLivenessFile[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String fileType = item.optString("fileType", "");
                    String actionType = item.optString("actionType", "");
                    boolean isImageHD = item.optBoolean("isImageHD", false);
                    int remaining = item.optInt("length");
                    // An HD image is named imageHD.jpg and any other image becomes image(i+1).jpg.
                    // Every other file type is named video.mp4. For example, entries image, image,
                    // video give image1.jpg, image2.jpg and video.mp4.
                    String fileName = "image".equals(fileType) ? isImageHD ? "imageHD.jpg" : "image" + (i + 1) + ".jpg"
                            : "video.mp4";
                    byte[] chunk;
                    // Reads are capped at 102400 bytes. For a length of 250000, the loop reads
                    // 102400, then 102400, then shrinks the chunk to 45200, so no bytes of the
                    // next entry are consumed.
                    if (102400 < remaining) {
                        chunk = new byte[102400];
                    } else {
                        chunk = new byte[remaining];
                    }
                    File out = new File(parent, fileName);
                    if (out.exists()) {
                        out.delete();
                        out.getPath();
                    }
                    output = new FileOutputStream(out);
                    while (true) {
                        int read = plain.read(chunk);
                        if (read < 0) {
                            break;
                        }
                        output.write(chunk, 0, read);
                        remaining -= read;
                        // Stopping exactly at the entry's length leaves the stream at the start of
                        // the next entry. A length of 0 gives an empty chunk, so read returns 0
                        // and the loop ends at once, leaving an empty file.
                        if (remaining == 0) {
                            break;
                        }
                        if (remaining < 102400) {
                            chunk = new byte[remaining];
                        }
                    }
                    output.flush();
                    output.close();
                    // Files are recorded in header order, each with its absolute path, file type
                    // and action type.
                    files[i] = new RenlaRelLivenessFile(out.getAbsolutePath(), fileType, actionType);
                }
                result.setLivenessFiles(files);
                result.setResultCode(1000);
            } else {
                result.setResultCode(3000);
            }
            // On success the plain stream is closed and temp is deleted here; the finally block
            // repeats this for the failure paths.
            LivenessFileEncryptor.closeQuietly(plain);
            if (temp.exists()) {
                temp.delete();
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            result.setResultCode(2000);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            result.setResultCode(3000);
            return result;
        } catch (Exception e) {
            result.setResultCode(2000);
            return result;
        } finally {
            // Runs on every path, so streams left open by an exception are closed and the
            // decrypted temp file does not stay on disk.
            for (Closeable c : new Closeable[]{input, decrypted, output, plain}) {
                if (c != null) {
                    LivenessFileEncryptor.closeQuietly(c);
                }
            }
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }
}
