/*
 * Holds one process-wide liveness session that takes the caller's options, initialises the SDK,
 * launches the detection screen and reports results. start or applyConfig fill the session fields,
 * then start2 validates inputs, loads the face model and checks the device. In the old mode it
 * then asks LivenessManager for access through a single host. In config mode 1 it decodes the
 * Base64 configuration with a key derived from bizToken, stores its parts and requests a grant
 * through host1 and host2. Init and detect outcomes flow through notifyPreResult and finishDetect,
 * which call the stored callbacks, queue analytics events in LogBuffer and upload or save them,
 * while the static initRunning and detectRunning flags reject overlapping calls until a result
 * clears them.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.renlarel.face_sdk.detect.guide.GrantActivity;
import com.renlarel.face_sdk.listener.RenlaRelDetectCallback;
import com.renlarel.face_sdk.listener.RenlaRelDetectCallbackWithFile;
import com.renlarel.face_sdk.listener.RenlaRelImageCallBack;
import com.renlarel.face_sdk.listener.RenlaRelLiveLocalFileInfo;
import com.renlarel.face_sdk.listener.RenlaRelMirrorImageCallBack;
import com.renlarel.face_sdk.listener.RenlaRelPreCallback;
import com.renlarel.face_sdk.manager.RenlaRelLiveLivenessConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体检测会话，单例
 */
public class LivenessSession {

    /**
     * Application context taken in start2, so the session never keeps an Activity;
     * startLivenessActivity, reportFailure and uploadLogs all read it and need start2 to have run
     * with a non-null context first.
     */
    public Context appContext;
    public boolean reportHdSize;
    /**
     * Token of the current request, sent with every callback and analytics event; finishDetect
     * resets it to "" only after its callbacks and failure report have read it.
     */
    public String bizToken;
    public String language;
    public String country;
    /**
     * Stored init callback; notifyPreResult calls it once for a final result and then drops it,
     * while repeated-call rejections leave it in place.
     */
    public RenlaRelPreCallback preCallback;
    public RenlaRelDetectCallback detectCallback;
    /**
     * Detection callback that also receives a local file record; notifyDetectResult and
     * finishDetect each null it right after calling it.
     */
    public RenlaRelDetectCallbackWithFile detectCallbackWithFile;

    // so发布路径
    public Map<String, String> soPaths = new HashMap<>();
    //解析获得的 数据URL
    public String host1 = "";
    /**
     * host1 and host2 matter only when configMode is 1; applyConfig sets them and start2 rejects
     * the init if either is empty.
     */
    public String host2 = "";
    //高级数据
    public String advancedOption = "";
    //LOGO路径
    public String logoFileName = "";
    //网络请求头
    public Map<String, String> urlHeaders;
    public String urlSource = "";
    // 防止重复调用检测同步锁 true 不允许重复 false 允许重复
    public volatile static boolean detectRunning = false;
    //防止重复调用初始化同步锁 true 不允许重复 false 允许重复
    public volatile static boolean initRunning = false;
    // 检测图片回调
    public RenlaRelImageCallBack imageCallBack = null;
    /**
     * start2 resets this to 0 as soon as it begins parsing configData, so mode 1 applies to a
     * single init.
     */
    public int configMode = 0; // 0表示旧模式 1表示新模式
    /**
     * Base64 text of the encoded mode-1 configuration, decoded in start2 with the key from
     * buildDecodeKey.
     */
    public String configData = "";
    public String imageResolution = "";
    /**
     * True only when normalizeResolution returned a non-null value; imageResolution itself is what
     * the old-mode access request receives.
     */
    public boolean hasImageResolution = false;
    public String sessionInfo = "";
    /**
     * Passed unchanged to the detection Activity as the "verticalCheckType" extra.
     */
    public int verticalCheckType = 0;

    // 镜像图片回调
    public RenlaRelMirrorImageCallBack mirrorImageCallBack = null;
    // 活体配置
    public RenlaRelLiveLivenessConfig livenessConfig = null;

    public boolean c2AvcEncoderSupported = false;
    public boolean googleH264EncoderSupported = false;

    // ==================== 单例 ====================

    public static final class SingletonHolder {
        /**
         * Holder idiom: the JVM creates the instance when SingletonHolder is first loaded, on the
         * first getInstance call, and class initialisation runs once even with concurrent callers.
         */
        public static final LivenessSession instance = new LivenessSession();
    }

    public static LivenessSession getInstance() {
        return SingletonHolder.instance;
    }

    // ==================== 初始化 ====================

    /**
     * 初始化活体检测SDK
     *
     * @param context              上下文
     * @param bizToken             本次活体认证请求 token
     * @param language             语言
     * @param host                 服务器域名
     * @param file                 本地模型文件全路径
     * @param renlaRelPreCallback   SDK初始化结果回调
     */
    public void start2(Context context, String bizToken, String language, String host, String file,
                              RenlaRelPreCallback renlaRelPreCallback) {
        // onPreStart runs before any check; if it throws, the failure goes to notifyCaller with
        // 4400 and init stops before initRunning is claimed, so there is nothing to release.
        try {
            if (renlaRelPreCallback != null) {
                renlaRelPreCallback.onPreStart();
            }

        } catch (Throwable t) {
            notifyCaller(renlaRelPreCallback, 4400, PrefsStore.stackTraceToString(t));
            return;
        }

        try {
            // Check-and-set under the class lock so two threads cannot both pass; a second caller
            // gets REQUEST_FREQUENTLY through its own callback while the running init's stored
            // callback stays untouched.
            synchronized (LivenessSession.class) {
                if (initRunning) {
                    notifyCaller(renlaRelPreCallback, ErrorCode.REQUEST_FREQUENTLY.code, ErrorCode.REQUEST_FREQUENTLY.message);
                    return;
                }
                initRunning = true;
            }
            // Stored only after the busy check, so a rejected duplicate call never replaces the
            // running init's callback.
            preCallback = renlaRelPreCallback;

            // From here on every failure goes through notifyPreResult, which also clears
            // initRunning so the caller can retry.
            if (context == null) {
                notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "context"));
                return;
            }
            appContext = context.getApplicationContext();

            if (bizToken == null || "".equals(bizToken)) {
                notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "token"));
                return;
            }

            // A new init clears any leftover detect flag so the next tryBeginDetect can proceed.
            detectRunning = false;

            this.bizToken = bizToken;
            this.language = language; // 初始化语言设置

            // 每次初始化的时候 清除缓存数据
            LogBuffer.clearLogs();
            LogBuffer.logsJson = "";

            // 从文件加载日志
            LogBuffer.loadLogsFromFile(appContext);

            // Analytics
            Analytics.project = "liveness-sdk";

            Analytics analytics= Analytics.InstanceHolder.instance;
            // Event numbering restarts with each init; later events take ++eventIndex for their
            // "index" property.
            Analytics.eventIndex = 0;

            Analytics.project = "liveness-sdk";
            JSONObject startInitEvent = analytics.buildTrackEvent("start_init", bizToken, 4);
            LogBuffer.enqueueLog(startInitEvent);

            // With no model path the model bundled as raw resource "facelivemodel" is read and
            // passed as bytes; with a path the file is passed instead, and each failure names the
            // field that caused it.
            if (TextUtils.isEmpty(file)) {
                // 加载默认模型
                int resid = AppContextHolder.getInstance(context).context.getResources().getIdentifier("facelivemodel", "raw", AppContextHolder.packageName);
                byte[] fileBytes = PrefsStore.readRawResource(appContext, resid);
                if (!DeviceChecker.loadModel(appContext, null, fileBytes)) {
                    notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "facelivemodel"));
                    return;
                }

            }else {
                // 检查模型文件
                if (!DeviceChecker.loadModel(appContext, file, null)) {
                    notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "modelPath"));
                    return;
                }
            }

            // 检查设备支持
            if (!DeviceChecker.isDeviceSupported(appContext) || !DeviceChecker.isCpuSupported()) {
                notifyError(ErrorCode.MOBILE_PHONE_NOT_SUPPORT);
                return;
            }

            // 保存语言设置
            if (this.language != null) {
                PrefsStore.put(appContext, "renlarel_liveness_language", this.language);
            }

            // 检查 Host
            if (configMode == 1) {
                // Mode 1 needs host1, host2 and configData instead of host; the old mode needs
                // only host.
                if (TextUtils.isEmpty(host1)) {
                    notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "host1"));
                    return;
                }
                if (TextUtils.isEmpty(host2)) {
                    notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "host2"));
                    return;
                }

                if (TextUtils.isEmpty(configData)) {
                    notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "configData"));
                    return;
                }
            }else {
                if (TextUtils.isEmpty(host)) {
                    notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "host"));
                    return;
                }
            }


            // Saved even when empty in mode 1; uploadLogs reads this key and falls back to its
            // default address when the value is empty.
            PrefsStore.put(appContext, "renlarel_liveness_host", host);

            // 上报请求参数事件
            RequestParams requestParams = new RequestParams(appContext);
            // The request parameters for the token are logged as an event before any network or
            // decode step.
            Map<String, Object> bizParams = requestParams.buildParams(this.bizToken);
            Analytics.project = "liveness-sdk";
            bizParams.put("index", ++Analytics.eventIndex);
            Analytics.project = "liveness-sdk";
            JSONObject eventLog = analytics.buildEvent(bizParams);
            LogBuffer.enqueueLog(eventLog);


            // Codec probing runs on its own thread alongside the rest of init and is handed this
            // session.
            Thread codecThread = new Thread(new CodecProbeTask(this));
            codecThread.start();

            String encryptVideoKey = "";
            if (configMode == 1) {
                // Reset before parsing, so the next start2 takes the old path unless the caller
                // sets configMode to 1 again; this holds even when parsing below fails.
                configMode = 0;
                // 解析新模式配置 使用 Base64 解码并解析 JSON
                try {
                    // 1. Base64 解码
                    byte[] configBytes = Base64.decode(configData, Base64.DEFAULT);

                    // 2. 解码
                    String securityCode = buildDecodeKey(bizToken);
                    String decodeConfig = "";
                    // 触发 NativeLibs 类初始化
                    int nativeState = NativeLibs.LOADED;
                    byte[] bytes = null;
                    try {
                        bytes = RenlaRelDelta.decodeJsonStr(securityCode, configBytes);
                    } catch (Exception e) {
                        // 解码失败时 bytes 为 null，下方会抛出异常
                    }
                    decodeConfig = new String(bytes);

                    // 3. 解析 JSON
                    JSONObject configObj = new JSONObject(decodeConfig);

                    // 4. 提取并保存 option_code
                    if (configObj.has("option_code")) {
                        // option_code is stored as 0 both when the key is absent and when its
                        // value is not a number.
                        int optionCode = configObj.optInt("option_code", 0);
                        LivenessPrefs.setOptionCode(appContext, optionCode);
                    } else {
                        LivenessPrefs.setOptionCode(appContext, 0); // 默认值
                    }

                    // 5. 提取并处理 liveness_config
                    if (!configObj.has("liveness_config")) {
                        // A config without liveness_config is refused with 4200, although
                        // option_code has already been saved by this point.
                        notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "missing_liveness_config"));
                        return;
                    }

                    JSONObject livenessConfig = configObj.getJSONObject("liveness_config");

                    // 处理 device_risk_config
                    if (livenessConfig.has("device_risk_config")) {
                        // The risk config is moved to its own preference and removed, so the
                        // stored liveness_config no longer carries it.
                        JSONObject riskConfig = livenessConfig.optJSONObject("device_risk_config");
                        // 保存到 PrefsStore 的 renlarel_risk_config
                        PrefsStore.put(appContext, "renlarel_risk_config", riskConfig.toString());
                        // 删除该字段
                        livenessConfig.remove("device_risk_config");
                    }

                    // 提取 log_unencrypt
                    int logUnencrypt = livenessConfig.optInt("log_unencrypt", 0);
                    // log_unencrypt defaults to 0 when missing.
                    LivenessPrefs.setLogEncrypt(appContext, logUnencrypt);

                    // 提取并删除 encrypt_liveness_video_key
                    encryptVideoKey = livenessConfig.optString("encrypt_liveness_video_key", "");
                    // The video key is removed before the config is stored and reaches
                    // LivenessManager only in memory, through requestAccessGrant below.
                    livenessConfig.remove("encrypt_liveness_video_key");

                    // 保存处理后的 liveness_config
                    PrefsStore.put(appContext, "renlarel_liveness_config", livenessConfig.toString());

                    // 6. 处理 sls_config 和 sdk_agreement_url 更新协议状态
                    if (configObj.has("sdk_agreement_url")) {
                        // A present sdk_agreement_url selects platform 2, which makes
                        // startLivenessActivity open GrantActivity and reportFailure tag events
                        // "RenlaRelZFAC"; platform 2 also requires sls_config. Without the URL
                        // platform 1 is stored.
                        String agreeUrl = configObj.optString("sdk_agreement_url", "");
                        PrefsStore.put(appContext, "renlarel_liveness_agreeUrl", agreeUrl);
                        LivenessPrefs.setPlatform(appContext,2);
                        // 处理 sls_config
                        if (!configObj.has("sls_config")) {
                            notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "missing_sls_config"));
                            return;
                        }

                        JSONObject slsConfig = configObj.getJSONObject("sls_config");
                        slsConfig.toString();
                        PrefsStore.put(appContext, "renlarel_sls_config", slsConfig.toString());
                    } else {
                        LivenessPrefs.setPlatform(appContext,1);
                    }

                    // 7. 保存 bizToken
                    PrefsStore.put(appContext, "renlarel_liveness_bizToken", bizToken);

                } catch (Throwable t) {
                    // Any decode or JSON failure in this block is reported as a configData error
                    // with 4200; if reporting itself throws, that second failure is reported as
                    // 4400.
                    try{
                        notifyPreResult(4200, String.format("ILLEGAL_PARAMETER:{%s}", "configData"));
                        t.printStackTrace();
                    }catch (Throwable t2){
                        notifyPreResult(4400, PrefsStore.stackTraceToString(t2));
                        return;
                    }
                    return;
                }
            } else {
                // Old mode: the access request goes to LivenessManager with the single host, the
                // caller's headers and the image resolution, and start2 returns without sending a
                // final result itself.
                Analytics.project = "liveness-sdk";
                LogBuffer.enqueueLog(analytics.buildTrackEvent("start_get_license_and_config", this.bizToken, 4));
                LivenessManager.getInstance(appContext).requestAccessWithHeaders(bizToken, host, soPaths, urlHeaders, advancedOption, imageResolution);
                return;
            }
            // 上报 start_get_license_and_config 事件
            Analytics.project = "liveness-sdk";
            // The mode-1 event is built by hand; if building throws, getConfigEvent stays null and
            // null is what gets queued.
            String currentToken = this.bizToken;
            JSONObject getConfigEvent = null;
            try {
                JSONObject event = new JSONObject();
                event.put("type", "track");
                event.put("project", Analytics.project);
                event.put("event_id", UUID.randomUUID().toString());
                event.put("time", System.currentTimeMillis());
                event.put("event", "start_get_license_and_config");

                JSONObject properties = new JSONObject();
                properties.put("liveness", 4);
                properties.put("biz_token", currentToken);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                event.put("properties", properties);
                Analytics.lastEvent = "start_get_license_and_config";
                getConfigEvent = event;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogBuffer.enqueueLog(getConfigEvent);

            // Mode 1 ends by requesting the grant through both hosts, passing along the video key
            // taken from the decoded config.
            LivenessManager.getInstance(appContext).requestAccessGrant(bizToken, host1, host2, soPaths, advancedOption, encryptVideoKey);
        } catch (Throwable t) {
            // Any unexpected throw after the busy flag is set is reported as 4400, which also
            // releases initRunning through notifyPreResult.
            notifyPreResult(4400, PrefsStore.stackTraceToString(t));
        }
    }

    /**
     * 带扩展参数的初始化
     *
     * @param context              上下文
     * @param bizToken             本次活体认证请求 token
     * @param language             语言
     * @param host                 服务器域名
     * @param file                 本地模型文件全路径
     * @param options              扩展参数
     * @param renlaRelPreCallback   SDK初始化结果回调
     */
    public void start(Context context, String bizToken, String language, String host, String file,
                      HashMap<String, Object> options, RenlaRelPreCallback renlaRelPreCallback) {
        // Options are copied into session fields, static settings and preferences before start2
        // runs; an option of the wrong type throws ClassCastException here, which is reported as
        // 4400 through notifyCaller, and start2 is then never called.
        try {
            if (options != null) {
                if (options.containsKey("advanced_option")) {
                    this.advancedOption = String.valueOf(options.get("advanced_option"));
                    PrefsStore.put(context, "advanced_option", this.advancedOption);
                }
                if (options.containsKey("logo_file_name")) {
                    this.logoFileName = String.valueOf(options.get("logo_file_name"));
                }
                if (options.containsKey("alert_style")) {
                    int alertStyle = (Integer) options.get("alert_style");
                    PrefsStore.put(context, "dialog_style", alertStyle);
                }
                if (options.containsKey("auto_adjust_volume")) {
                    boolean autoAdjustVolume = (Boolean) options.get("auto_adjust_volume");
                    PrefsStore.put(context, "auto_adjust_volume", autoAdjustVolume);
                }
                if (options.containsKey("suggest_min_volume")) {
                    int suggestMinVolume = (Integer) options.get("suggest_min_volume");
                    PrefsStore.put(context, "suggest_volume", suggestMinVolume);
                }
                if (options.containsKey("silent_mode")) {
                    // silent_mode is always written, false when the option is absent, so a value
                    // from an earlier session does not carry over.
                    LivenessPrefs.setSilentMode(context, (Boolean) options.get("silent_mode"));
                } else {
                    LivenessPrefs.setSilentMode(context, false);
                }
                if (options.containsKey("country")) {
                    this.country = String.valueOf(options.get("country"));
                    PrefsStore.put(context, "renlarel_liveness_country", this.country);
                }
                if (options.containsKey("url_path")) {
                    // Overwrites the static path used by all later requests, not only this
                    // session's.
                    ApiEndpoints.LICENSE_CONFIG_PATH = (String) options.get("url_path");
                }
                if (options.containsKey("so_path1")) {
                    soPaths.put("so_path1", String.valueOf(options.get("so_path1")));
                }
                if (options.containsKey("so_path2")) {
                    soPaths.put("so_path2", String.valueOf(options.get("so_path2")));
                }
                if (options.containsKey("url_header")) {
                    this.urlHeaders = (HashMap<String, String>) options.get("url_header");
                }
                if (options.containsKey("url_source")) {
                    this.urlSource = (String) options.get("url_source");
                }
                String resourcePath;
                if (options.containsKey("resource_path")) {
                    resourcePath = (String) options.get("resource_path");
                } else {
                    resourcePath = "";
                }
                // resource_path is always written, as "" when the option is absent.
                PrefsStore.put(context, "resource_path", resourcePath);
                if (options.containsKey("liveness_video_separate")) {
                    boolean videoSeparate;
                    try {
                        // A non-Boolean liveness_video_separate falls back to false instead of
                        // failing the whole call.
                        videoSeparate = (Boolean) options.get("liveness_video_separate");
                    } catch (Throwable t) {
                        videoSeparate = false;
                    }
                    PrefsStore.put(context, "liveness_video_separate", videoSeparate);
                }
                if (options.containsKey("network_timeout")) {
                    int timeout;
                    try {
                        // The timeout is given in seconds; a bad value falls back to 2, so
                        // RequestManager.timeoutMs becomes 2000.
                        timeout = (Integer) options.get("network_timeout");
                    } catch (Exception e) {
                        e.printStackTrace();
                        timeout = 2;
                    }
                    RequestManager.timeoutMs = timeout * 1000;
                }
                if (options.containsKey("image_resolution")) {
                    this.imageResolution = (String) options.get("image_resolution");
                    // normalizeResolution may return null, in which case hasImageResolution
                    // becomes false.
                    this.imageResolution = DeviceChecker.normalizeResolution(this.imageResolution);
                    this.hasImageResolution = this.imageResolution != null;
                }
            }
            // start2 runs even when options is null, and the session then keeps whatever earlier
            // calls or applyConfig left in its fields.
            start2(context, bizToken, language, host, file, renlaRelPreCallback);
        } catch (Throwable t) {
            notifyCaller(renlaRelPreCallback, 4400, PrefsStore.stackTraceToString(t));
        }
    }

    // ==================== 检测 ====================

    public boolean tryBeginDetect() {
        // Returns true when a detection is already running, after sending REQUEST_FREQUENTLY
        // through finishDetect without disturbing it; otherwise claims detectRunning and returns
        // false, so callers should go on only when it returns false.
        synchronized (LivenessSession.class) {
            if (detectRunning) {
                notifyDetectResult(ErrorCode.REQUEST_FREQUENTLY, null, null);
                return true;
            }
            detectRunning = true;
            return false;
        }
    }

    /**
     * Picks the detection screen: platform 2, stored by start2 when the config has an agreement
     * URL, always opens GrantActivity; otherwise livenessType 1, 2 or 3 names an Activity by class
     * name and any other value ends the detection with an illegal-parameter result.
     */
    public final void startLivenessActivity() {
        Intent intent;
        int platform = LivenessPrefs.getPlatform(appContext);
        DetectionConfig livenessCfg = LivenessPrefs.getLivenessConfig(appContext);
        PrefsStore.put(appContext, "isPrivate", false);

        if (platform == 2) {
            intent = new Intent(appContext, GrantActivity.class);

        } else {
            // The credit-check flag is reset only on the direct-Activity path.
            PrefsStore.put(appContext, "renlarel_liveness_credit_checked", 0);

            if (livenessCfg.livenessType == 1) {
                intent = new Intent().setClassName(appContext, "com.renlarel.face_sdk.detect.fmp.FmpLivenessActivity");
            } else if (livenessCfg.livenessType == 2) {
                intent = new Intent().setClassName(appContext, "com.renlarel.face_sdk.detect.action.ActionLivenessActivity");
            } else if (livenessCfg.livenessType == 3) {
                intent = new Intent().setClassName(appContext, "com.renlarel.face_sdk.detect.color.FmpColorfulActivity");
            } else {
                finishDetect(4200, String.format("ILLEGAL_PARAMETER:{%s}", "livenesstype"), null);
                return;
            }
        }

        // 公共参数
        intent.putExtra("liveness_type", livenessCfg.livenessType);
        // Every target Activity gets the same extras, taken from the session fields that start or
        // applyConfig filled.
        intent.putExtra("protocol_status", false);
        intent.putExtra("verticalCheckType", verticalCheckType);
        intent.putExtra("logoFileName", logoFileName);
        intent.putExtra("language", language);
        intent.putExtra("country", country);
        // The "videoKey" extra carries LivenessManager's advancedOption value, not the session's
        // own field.
        intent.putExtra("videoKey", LivenessManager.getInstance(appContext).advancedOption);

        // Needed because the Activity is started from the application context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    // ==================== 自定义配置 ====================

    public final void applyConfig(Context context, RenlaRelLiveLivenessConfig config) {
        // Unlike start, alert style, volume settings, silent mode and timeout are always written
        // from config, while strings, paths and headers replace session values only when
        // non-empty. host1, host2 and configData are copied even when empty, and start2 in mode 1
        // then rejects the empty ones.
        this.host1 = config.getHost1();
        this.host2 = config.getHost2();
        this.configData = config.getConfigData();
        if (!TextUtils.isEmpty(config.getAdvanvedOption())) {
            this.advancedOption = config.getAdvanvedOption();
            PrefsStore.put(context, "advanced_option", this.advancedOption);
        }
        if (!TextUtils.isEmpty(config.getLogoFileName())) {
            this.logoFileName = config.getLogoFileName();
        }
        int alerStyle = config.getAlerStyle();
        PrefsStore.put(context, "dialog_style", alerStyle);
        boolean autoAdjustVolume = config.getAutoAdjustVolume();
        PrefsStore.put(context, "auto_adjust_volume", autoAdjustVolume);

        int suggestMinVolume = config.getSuggestMinVolume();
        PrefsStore.put(context, "suggest_volume", suggestMinVolume);
        LivenessPrefs.setSilentMode(context, config.isSilentMode());
        if (!TextUtils.isEmpty(config.getUrlPath())){
            ApiEndpoints.LICENSE_CONFIG_PATH = config.getUrlPath();
        }
        if (!TextUtils.isEmpty(config.getLibCsgfacePath())) {
            soPaths.put("so_path1", config.getLibCsgfacePath());
        }
        if (!TextUtils.isEmpty(config.getLibLivenessPath())) {
            soPaths.put("so_path2", config.getLibLivenessPath());
        }
        if (config.getUrlHeader() != null && config.getUrlHeader().size() > 0){
            this.urlHeaders = config.getUrlHeader();
        }
        if (!TextUtils.isEmpty(config.getUrlSource())){
            this.urlSource = config.getUrlSource();
        }
        if (!TextUtils.isEmpty(config.getImageResolution())){
            this.imageResolution= config.getImageResolution();
            this.imageResolution = DeviceChecker.normalizeResolution(this.imageResolution);
            this.hasImageResolution = this.imageResolution != null;
            // The normalised value is written back into config so the caller's object matches the
            // session.
            config.setImageResolution(this.imageResolution);
        }

        // getTimeOut is in seconds; a value of 5 gives timeoutMs 5000.
        RequestManager.timeoutMs = config.getTimeOut() * 1000;
    }

    /**
     * Builds a 32-character key from the first 32 characters of raw: each character is XORed with
     * 1 and then used modulo the 62-character alphabet made by joining the four groups. Example:
     * 'a' (97) becomes 98, and 98 % 62 = 36, which is 'A', the first character after the ten
     * digits and 26 lowercase letters. Characters past index 31 are ignored.
     */
    public final String buildDecodeKey(String raw) {
        String head = raw.substring(0, 32);
        StringBuilder res = new StringBuilder(head);

        char op = 1;
        String alpha[] = {"0123456789", "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMN", "WPQRSTUVWXYZ"};
        String alphafull = String.join("", alpha);

        for (int i = 0; i < 32; i++) {
            char t = res.charAt(i);
            t = (char) (t ^ op);
            char t2 = alphafull.charAt(t % alphafull.length());
            res.setCharAt(i, t2);
        }
        return res.toString();
    }


    // ==================== 统计 ====================

    /**
     * 检测结果统计
     *
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    public final void reportFailure(int errorCode, String errorMsg) {
        // Joins the buffered log JSON with one failed_detect event, then uploads the result in
        // private mode or saves it otherwise. No event is added when the code is LIVENESS_FINISH
        // or when the last recorded event already contains failed_detect.
        String logsJson = LogBuffer.getLogsJson();
        try {
            JSONArray logsArray;
            if (!TextUtils.isEmpty(logsJson)) {
                logsArray = new JSONArray(logsJson);
            } else {
                logsArray = new JSONArray();
            }

            // Platform 1 events use project "liveness-sdk"; any other platform value uses
            // "RenlaRelZFAC".
            String project = (LivenessPrefs.getPlatform(appContext) == 1) ? "liveness-sdk" : "RenlaRelZFAC";

            if (errorCode == ErrorCode.LIVENESS_FINISH.code || Analytics.lastEvent.contains("failed_detect")) {
                // 成功或已记录过失败事件时不再追加
            } else {
                String logMsg = errorMsg;
                // "FACE_INIT_FAIL" is logged as "start_failure", giving the event name
                // "failed_detect:start_failure"; other messages are used as given.
                if ("FACE_INIT_FAIL".equals(errorMsg)) {
                    logMsg = "start_failure";
                }

                Analytics.project = project;
                String eventName = "failed_detect:" + logMsg;
                String bizToken = this.bizToken;
                // The liveness type comes from preferences and defaults to 1.
                int livenessType = (Integer) PrefsStore.get(appContext, "renlarel_liveness_type", 1);

                JSONObject failEvent = null;
                try {
                    failEvent = new JSONObject();
                    failEvent.put("type", "track");
                    failEvent.put("project", Analytics.project);
                    failEvent.put("event_id", UUID.randomUUID().toString());
                    failEvent.put("time", System.currentTimeMillis());
                    failEvent.put("event", eventName);

                    JSONObject properties = new JSONObject();
                    properties.put("liveness", livenessType);
                    properties.put("biz_token", bizToken);
                    properties.put("try_times", 0);
                    properties.put("index", ++Analytics.eventIndex);
                    failEvent.put("properties", properties);
                    Analytics.lastEvent = eventName;
                } catch (JSONException e) {
                    e.printStackTrace();
                    failEvent = null;
                }

                // If building the event failed, null is appended to the array.
                logsArray.put(failEvent);
            }
            logsJson = logsArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (LivenessPrefs.isPrivateMode(appContext)) {
            uploadLogs(logsJson);
        } else {
            PrefsStore.saveLogs(appContext, logsJson);
        }
    }

    /**
     * 初始化结果统计
     *
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    public final void reportInitResult(int errorCode, String errorMsg) {
        // Queues a pass_init event for LIVENESS_FINISH or "failed_init:" plus the message
        // otherwise, then routes the logs. In private mode codes other than 4200 upload the
        // buffer, and 4200 saves it. Outside private mode success returns without saving, and
        // failures save it.
        JSONObject event = null;
        if (errorCode == ErrorCode.LIVENESS_FINISH.code) {
            Analytics.project = "liveness-sdk";
            String bizToken = this.bizToken;
            try {
                event = new JSONObject();
                event.put("type", "track");
                event.put("project", Analytics.project);
                event.put("event_id", UUID.randomUUID().toString());
                event.put("time", System.currentTimeMillis());
                event.put("event", "pass_init");

                JSONObject properties = new JSONObject();
                properties.put("liveness", 4);
                properties.put("biz_token", bizToken);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                event.put("properties", properties);
                Analytics.lastEvent = "pass_init";
            } catch (JSONException e) {
                e.printStackTrace();
                event = null;
            }
        } else {
            Analytics.project = "liveness-sdk";
            String eventName = "failed_init:" + errorMsg;
            String bizToken = this.bizToken;
            try {
                event = new JSONObject();
                event.put("type", "track");
                event.put("project", Analytics.project);
                event.put("event_id", UUID.randomUUID().toString());
                event.put("time", System.currentTimeMillis());
                event.put("event", eventName);

                JSONObject properties = new JSONObject();
                properties.put("liveness", 4);
                properties.put("biz_token", bizToken);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                event.put("properties", properties);
                Analytics.lastEvent = eventName;
            } catch (JSONException e) {
                e.printStackTrace();
                event = null;
            }
        }

        LogBuffer.enqueueLog(event);
        String logsJson = LogBuffer.getLogsJson();
        if (LivenessPrefs.isPrivateMode(appContext)) {
            if (errorCode != 4200) {
                uploadLogs(logsJson);
                return;
            }
        } else if (errorCode == ErrorCode.LIVENESS_FINISH.code) {
            return;
        }
        PrefsStore.saveLogs(appContext, logsJson);
    }

    /**
     * Packs the logs natively together with an empty JSON object, wraps the result as one
     * multipart part named "facelive_data", and queues a request to "/renlarel/v3/sdk/upload_logs"
     * on the saved host, with RequestManager's upload listeners handling the reply.
     */
    public final void uploadLogs(String logs) {
        JSONObject emptyObject = new JSONObject();
        String emptyJson = emptyObject.toString();
        // 触发 NativeLibs 类初始化
        int nativeState = NativeLibs.LOADED;
        String livenessData = RenlaRelDelta.getSdkLogWithoutVideo(logs, emptyJson, "");

        String host = (String) PrefsStore.get(appContext, "renlarel_liveness_host", "");
        if (TextUtils.isEmpty(host)) host = "https://api.liveness.example";
        RequestManager requestManager = RequestManager.getInstance();

        Context context = appContext;
        byte[] postData = livenessData.getBytes();
        MultipartBody body = new MultipartBody();
        byte[] byoHeader = body.binaryHeader;
        try {
            // The part is written in order: boundary line, content type, the header from
            // buildPartHeader, binaryHeader, the packed data, then CRLF.
            body.body.write(("--" + body.boundary + "\r\n").getBytes());
            body.body.write("Content-Type: application/octet-stream\r\n".getBytes());
            body.body.write(body.buildPartHeader("facelive_data", "facelive_data"));
            body.body.write(byoHeader);
            body.body.write(postData);
            body.body.write("\r\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", new RequestParams(context).getUserAgent());

        String url = host + "/renlarel/v3/sdk/upload_logs";
        HeadersRequest request = new HeadersRequest(requestManager, url, requestManager.new UploadSuccessListener(), requestManager.new UploadErrorListener(), headers);
        request.multipartBody = body;
        RequestQueueManager queueManager;
        // The queue manager is created lazily under its class lock so concurrent uploads share one
        // instance.
        synchronized (RequestQueueManager.class) {
            if (RequestQueueManager.instance == null) {
                RequestQueueManager.instance = new RequestQueueManager(context);
            }
            queueManager = RequestQueueManager.instance;
        }
        queueManager.addToRequestQueue(request);
    }

    // ==================== 回调通知 ====================

    /**
     * 通知预检测错误
     *
     * @param errorCode 错误码
     */
    public void notifyError(ErrorCode errorCode) {
        notifyPreResult(errorCode.code, errorCode.message);
    }

    /**
     * Notifies the given callback directly and leaves both preCallback and initRunning unchanged,
     * which suits rejections of a call that never owned the session.
     */
    public void notifyCaller(RenlaRelPreCallback callback, int errorCode, String error) {
        reportInitResult(errorCode, error);
        if (callback != null) {
            callback.onPreFinish(bizToken, errorCode, error);
        }
    }

    /**
     * 通知预检测结果
     *
     * @param errorCode 错误码
     * @param error     错误信息
     */
    public void notifyPreResult(int errorCode, String error) {
        // A repeated-call rejection informs the stored callback but keeps it and leaves
        // initRunning set, because the earlier init is still running.
        if (errorCode == ErrorCode.REQUEST_FREQUENTLY.code) {
            // 重复调用不影响正在运行的初始化操作
            if (preCallback != null) {
                preCallback.onPreFinish(bizToken, errorCode, error);
            }
            reportInitResult(errorCode, error);
            return;
        }

        reportInitResult(errorCode, error);

        // The stored callback is called once and then dropped, so no later result can reach it a
        // second time.
        if (preCallback != null) {
            preCallback.onPreFinish(bizToken, errorCode, error);
            preCallback = null;
        }

        // Success keeps initRunning set until finishDetect ends the detection; every failure
        // releases it so start can be called again.
        if (errorCode != ErrorCode.LIVENESS_FINISH.code) {
            initRunning = false;
        }
    }

    /**
     * 通知检测结果
     *
     * @param errorCode 错误码
     */
    public void notifyDetectResult(ErrorCode errorCode, String error, RenlaRelLiveLocalFileInfo localFileInfo) {
        // On success the file-aware callback is called here with the real file info and then
        // nulled, so finishDetect does not call it again with an empty RenlaRelLiveLocalFileInfo.
        // error becomes finishDetect's data argument and the code's own message its msg.
        if (detectCallbackWithFile != null && errorCode == ErrorCode.LIVENESS_FINISH) {
            detectCallbackWithFile.onDetectFinish(bizToken, errorCode.code, errorCode.message,
                    "".equals(error) ? null : error, localFileInfo);
            detectCallbackWithFile = null;
        }
        finishDetect(errorCode.code, errorCode.message, error);
    }

    /**
     * 通知图片回调监听
     */
    public void notifyImage(String image) {
        // The image is forwarded only when a listener has been set.
        if (imageCallBack != null) {
            imageCallBack.onImageCallBack(image);
        }
    }

    public void finishDetect(int errorCode, String msg, String data) {
        // A repeated-call rejection informs detectCallback without clearing it and logs
        // "repeat_process", leaving the running detection's state alone.
        if (errorCode == ErrorCode.REQUEST_FREQUENTLY.code) {
            // 重复调用不影响正在运行的活体操作
            if (detectCallback != null) {
                detectCallback.onDetectFinish(this.bizToken, errorCode, msg, null);
            }
            reportFailure(errorCode, "repeat_process");

        } else {
            // Each callback gets "" data as null and is cleared after the call.
            if (detectCallback != null) {
                detectCallback.onDetectFinish(this.bizToken, errorCode, msg,
                        "".equals(data) ? null : data);
                detectCallback = null;
            }
            if (detectCallbackWithFile != null){
                detectCallbackWithFile.onDetectFinish(this.bizToken, errorCode, msg,
                        "".equals(data) ? null : data, new RenlaRelLiveLocalFileInfo());
                detectCallbackWithFile = null;
            }

            // reportFailure runs before the reset below because it reads bizToken and appContext.
            reportFailure(errorCode, msg);

            // Both busy flags are released and the per-session strings cleared, so the next
            // session has to begin again with start.
            detectRunning = false;
            initRunning = false;
            language = "";
            country = "";
            advancedOption = "";
            logoFileName = "";
            if (data != null && !"".equals(data)) {
            }

            bizToken= "";
            // 清除日志文件和内存
            LogBuffer.clearLogs();
            LogBuffer.logsJson = "";
            // 清除保存的 bizToken
            PrefsStore.put(appContext, "renlarel_liveness_bizToken", "");
        }
    }

    /**
     * Returns null until start2 has run with a non-null context.
     */
    public Context getContext() {
        return appContext;
    }
}
