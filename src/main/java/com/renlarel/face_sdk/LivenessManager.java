/*
 * Fetches a license and liveness configuration from a server and applies it before a liveness
 * session starts. The three entry points are requestAccessGrant, requestAccessWithHeaders and
 * fetchConfig. Each one makes a fresh encryptKey, LicenseContextProvider and Cryptor, checks the
 * network, loads the native libraries and builds a natively encoded request that carries that key.
 * The response's "result" is Base64-decoded and decrypted with the same encryptKey. Its license
 * goes to native code when the server asks for an update, and its settings are saved to
 * preferences. Outcomes go to the LivenessSession singleton through notifyError (LIVENESS_FINISH
 * marks success) or notifyPreResult. The manager is a process-wide singleton, so each new call
 * overwrites the per-request fields.
 */
package com.renlarel.face_sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelCheck;
import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.renlarel.face_sdk.listener.RenlaRelGetConfigCallback;
import com.renlarel.face_sdk.listener.RenlaRelLiveRequestFinishCallback;
import com.renlarel.face_sdk.manager.RenlaRelLiveLivenessConfig;
import com.renlarel.face_sdk.safe.SafeConfigBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, reached through getInstance. Its public fields hold the state of the most
 * recent request, and the response callbacks read that state back.
 */
public class LivenessManager {
    /**
     * Created lazily by getInstance. Code that reads the field directly gets null until
     * getInstance has run once.
     */
    public static LivenessManager instance;
    /**
     * Replaced on every request. It builds the auth message sent to the server.
     */
    public LicenseContextProvider animationSwitch;
    /**
     * The application context, taken in the constructor so the singleton never holds on to the
     * caller's context.
     */
    public Context appContext;

    /**
     * Hex AES key sent as the request's "key" field and used again to decrypt that request's
     * response. Every request replaces it, so a response must be handled before another request
     * starts.
     */
    public String encryptKey;
    /**
     * Saved by requestAccessGrant so a retry can resend the same value.
     */
    public String imageResolution;
    /**
     * Stays -1 until handleLicenseResponse stores the config's "log_unencrypt" value, which
     * defaults to 0.
     */
    public int isEncrypt = -1;
    /**
     * requestAccessGrant stores its last argument here so a retry resends it.
     * handleLicenseResponse overwrites it with the config's "encrypt_liveness_video_key".
     */
    public String advancedOption = "";
    public Cryptor cryptor;
    /**
     * Together with baseUrl and backupUrl, set by requestAccessGrant and read back when the
     * failure callback retries.
     */
    public String bizToken;
    public String baseUrl;
    public String backupUrl;
    /**
     * A value of 1 means the first attempt at baseUrl. A value of 2 means the next call is the
     * retry and goes to backupUrl.
     */
    public int retryCount = 1;
    /**
     * Non-null only while fetchConfig is waiting for a response, and read and written only while
     * holding this object's monitor. Whichever runs first, the timeout task or onFinish, cancels
     * it and sets it to null. The other one then sees null and does nothing.
     */
    public Timer timeoutTimer = null;

    public LivenessManager(Context context) {
        this.appContext = context.getApplicationContext();
        // Each new instance starts at the first attempt, so its first requestAccessGrant call goes
        // to baseUrl.
        this.retryCount = 1;
    }

    /**
     * Handles the "data" object that fetchConfig receives. The steps are: decrypt "result", save
     * the bundle id and option code, save the config, log an event, pick the platform, apply the
     * license and check expiry. Any Throwable, including from decryption or native calls, ends in
     * ILLEGAL_PARAMETER jsonexception_200.
     */
    public final void handleLicenseResponse(String jsonResponse, String originalBizToken) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            String responseResult = jsonObject.optString("result");
            // optString yields an empty string for a missing key, so an absent "result" is
            // reported here as response_result_is_null.
            if (responseResult == null || "".equals(responseResult)) {
                String nullResultMsg = String.format("ILLEGAL_PARAMETER:{%s}", "response_result_is_null");
                LivenessSession.SingletonHolder.instance.notifyPreResult(4200, nullResultMsg);
                return;
            }

            byte[] decodedData = Base64.decode(responseResult, Base64.DEFAULT);
            // Uses the key of the current request. It only matches if no other request has
            // replaced encryptKey since this response's request was sent.
            byte[] decryptedData = this.cryptor.decrypt(this.encryptKey, decodedData);
            String decryptedJson = new String(decryptedData);
            JSONObject decryptedObject = new JSONObject(decryptedJson);
            String license = decryptedObject.optString("license");
            // A missing "is_update_license" counts as 1, so the license is applied.
            int isUpdateLicense = decryptedObject.optInt("is_update_license", 1);
            String bundleId = decryptedObject.optString("bundle_id", "");

            PrefsStore.put(this.appContext, "renlarel_liveness_bundle_id", bundleId);
            // Saves the current time under a key equal to the bundle id itself. For example,
            // bundle_id "a.b" writes the pref "a.b" = now in millis.
            PrefsStore.put(this.appContext, bundleId, System.currentTimeMillis());

            // The option code is always rewritten. It is 0 when the key is absent or its value is
            // not an int.
            if (decryptedObject.has("option_code")) {
                int optionCode = decryptedObject.optInt("option_code", 0);
                LivenessPrefs.setOptionCode(this.appContext, optionCode);
            } else {
                LivenessPrefs.setOptionCode(this.appContext, 0);
            }

            // Returning here leaves the bundle id and option code already saved, but no config,
            // license or platform.
            if (!decryptedObject.has("liveness_config")) {
                String errorMsg = String.format("ILLEGAL_PARAMETER:{%s}", "missing_liveness_config");
                LivenessSession.SingletonHolder.instance.notifyPreResult(4200, errorMsg);
                return;
            }

            JSONObject livenessConfig = decryptedObject.getJSONObject("liveness_config");
            this.isEncrypt = livenessConfig.optInt("log_unencrypt", 0);
            LivenessPrefs.setLogEncrypt(this.appContext, this.isEncrypt);
            
            // The risk config is parsed on a new thread, so RiskConfigParser.config may still hold
            // the old value for a while after this method returns. The thread keeps its own
            // reference to the nested object, so removing the key from livenessConfig does not
            // affect it. Removing the key keeps it out of the stored config string.
            if (livenessConfig.has("device_risk_config")) {
                final JSONObject riskConfig = livenessConfig.optJSONObject("device_risk_config");
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        SafeConfigBean parseConfig = RiskConfigParser.parseConfig(riskConfig);
                        RiskConfigParser.config = RiskConfigParser.filterWithChecks(LivenessManager.this.appContext, parseConfig);
                    }
                }).start();
                livenessConfig.remove("device_risk_config");
            }

            // Both white-balance prefs are rewritten either way, so values from an earlier config
            // do not survive. A "white_balance" value that is not an object makes optJSONObject
            // return null, which throws and ends in jsonexception_200.
            if (livenessConfig.has("white_balance")) {
                PrefsStore.put(this.appContext, "white_balance", true);
                PrefsStore.put(this.appContext, "white_balance_info", livenessConfig.optJSONObject("white_balance").toString());
                livenessConfig.remove("white_balance");
            } else {
                PrefsStore.put(this.appContext, "white_balance", false);
                PrefsStore.put(this.appContext, "white_balance_info", "");
            }

            // Stored as JSON array text, or as an empty string when absent. A non-array value
            // throws the same way as white_balance.
            if (livenessConfig.has("collect_fail_events")) {
                PrefsStore.put(this.appContext, "bad_image_event", livenessConfig.optJSONArray("collect_fail_events").toString());
            } else {
                PrefsStore.put(this.appContext, "bad_image_event", "");
            }

            // Written only when present, so an older phase value remains when the key is missing.
            if (livenessConfig.has("collect_fail_phase")) {
                PrefsStore.put(this.appContext, "bad_image_phase", livenessConfig.optInt("collect_fail_phase", 0));
            }

            PrefsStore.put(this.appContext, "auto_upload", livenessConfig.optBoolean("is_auto_upload_logs", false));
            // The video key is moved out of the config before the config is saved, so it lives
            // only in memory.
            this.advancedOption = livenessConfig.optString("encrypt_liveness_video_key", "");
            livenessConfig.remove("encrypt_liveness_video_key");
            // Must come before getLivenessConfig below, so the logged liveness type comes from the
            // config just stored.
            PrefsStore.put(this.appContext, "renlarel_liveness_config", livenessConfig.toString());

            Analytics.project = "liveness-sdk";
            int livenessType = LivenessPrefs.getLivenessConfig(this.appContext).livenessType;
            
            String eventName = "success_get_license_and_config";
            // If building the event throws, infoJson stays null and that null is still passed to
            // enqueueLog. eventIndex is pre-incremented, so the first event gets index 1.
            JSONObject infoJson = null;
            try {
                JSONObject logJson = new JSONObject();
                logJson.put("type", "track");
                logJson.put("project", Analytics.project);
                logJson.put("event_id", UUID.randomUUID().toString());
                logJson.put("time", System.currentTimeMillis());
                logJson.put("event", eventName);

                JSONObject properties = new JSONObject();
                properties.put("liveness", livenessType);
                properties.put("biz_token", originalBizToken);
                properties.put("try_times", 0);
                properties.put("index", ++Analytics.eventIndex);
                logJson.put("properties", properties);
                Analytics.lastEvent = eventName;
                infoJson = logJson;
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            
            LogBuffer.enqueueLog(infoJson);

            // Platform 2 when either URL is non-empty, otherwise 1. For example, sdk_agreement_url
            // "" with credit_url absent stores two empty strings and gives platform 1. When both
            // keys are absent, the stored URLs are not touched.
            if (decryptedObject.has("sdk_agreement_url") || decryptedObject.has("credit_url")) {
                String sdkAgreementUrl = decryptedObject.optString("sdk_agreement_url", "");
                PrefsStore.put(this.appContext, "renlarel_liveness_agreeUrl", sdkAgreementUrl);
                
                String creditUrl = decryptedObject.optString("credit_url", "");
                PrefsStore.put(this.appContext, "renlarel_liveness_creditUrl", creditUrl);

                if (!TextUtils.isEmpty(sdkAgreementUrl) || !TextUtils.isEmpty(creditUrl)) {
                    LivenessPrefs.setPlatform(this.appContext, 2);
                } else {
                    LivenessPrefs.setPlatform(this.appContext, 1);
                }
            } else {
                LivenessPrefs.setPlatform(this.appContext, 1);
            }

            int setLicenceResult = 0;
            String errorCode; 

            // Only a value of exactly 1 installs the downloaded license. Any other value skips
            // nativeSetLicence and relies on what the native side already holds. A non-zero native
            // result such as 103 becomes AUTHENTICATION_FAIL{license_error}.
            if (isUpdateLicense == 1) {
                LicenseContextProvider licenseAuth = this.animationSwitch;
                licenseAuth.getClass();
                NativeLibLoader.getInstance().jni.getClass();
                setLicenceResult = RenlaRelCheck.nativeSetLicence(license);
                if (setLicenceResult != 0) {
                    errorCode = this.reportTypeCount(setLicenceResult);
                    String authFailMsg = String.format("AUTHENTICATION_FAIL{%s}", errorCode);
                    LivenessSession.SingletonHolder.instance.notifyPreResult(4200, authFailMsg);
                    return;
                }
            }

            LicenseContextProvider licenseAuth2 = this.animationSwitch;
            licenseAuth2.getClass();
            NativeLibLoader.getInstance().jni.getClass();
            // The native expiry is stored multiplied by 1000, treated as seconds and saved as
            // milliseconds. For example, 100 becomes 100000.
            long expireTime = RenlaRelCheck.nativeGetExpireTime("FaceliveStill 3.0.0A");

            PrefsStore.put(this.appContext, "renlarel_liveness_expiretime", expireTime * 1000L);

            // The remaining time is checked only after the new expiry is saved. A value of zero or
            // less is reported as AUTHENTICATION_FAIL{expire}.
            if (DeviceChecker.getRemainingTime(this.appContext) <= 0) {
                String expireMsg = String.format("AUTHENTICATION_FAIL{%s}", "expire");
                LivenessSession.SingletonHolder.instance.notifyPreResult(4200, expireMsg);
                return;
            }

            // The biz token is saved only after the license and expiry checks pass.
            // LIVENESS_FINISH is then sent as the success signal.
            PrefsStore.put(this.appContext, "renlarel_liveness_bizToken", originalBizToken);
            LivenessSession.SingletonHolder.instance.notifyError(ErrorCode.LIVENESS_FINISH);

        } catch (Throwable e) {
            e.printStackTrace();
            String format = String.format("ILLEGAL_PARAMETER:{%s}", "jsonexception_200");
            LivenessSession.SingletonHolder.instance.notifyPreResult(4200, format);
        }
    }

    /**
     * Turns a native license status code into the name used in AUTHENTICATION_FAIL messages. An
     * unlisted code gives "", which produces AUTHENTICATION_FAIL{}.
     */
    public final String reportTypeCount(int tryTimea) {
        switch (tryTimea) {
            case -1:
                return "algo_error";
            case 1:
                return "illegal_param";
            case 2:
                return "illegal_handle";
            case 3:
                return "illegal_index";
            case 101:
                return "expire";
            case 102:
                return "bundleid_error";
            case 103:
                return "license_error";
            case 104:
                return "model_error";
            case 201:
                return "opengl_context_error";
            default:
                return "";
        }
    }

    /**
     * Builds the JSON request body and encodes it natively. Returns null if building the JSON or
     * encoding it natively throws.
     */
    public final String buildRequestData(int livenessValue, String authMessage, String originalBizToken, String originalOption, String originalImageResolution) {
        // Called by requestAccessWithHeaders and fetchConfig. Unlike the request built inside
        // requestAccessGrant, this one also carries os, model, language, country, image resolution
        // and advanced option.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("biz_token", originalBizToken);
            requestJson.put("auth_msg", authMessage);
            requestJson.put("version", "FaceLiveStill 3.8.1A");
            requestJson.put("bundle_id", this.appContext.getPackageName());
            requestJson.put("key", this.encryptKey);
            // 1 asks the server for a new license, and 0 means a stored license still has time
            // left.
            requestJson.put("is_update_license", livenessValue);
            requestJson.put("os", "android");
            requestJson.put("sdk_version_number", "38010");

            // Omitted when null. fetchConfig passes the config's value and
            // requestAccessWithHeaders passes the caller's.
            if (originalImageResolution != null) {
                requestJson.put("image_resolution", originalImageResolution);
            }

            // The device id is created once with a random UUID, saved, and reused on every later
            // request.
            String messageDigest = PrefsStore.getDid(this.appContext);
            if (TextUtils.isEmpty(messageDigest)) {
                messageDigest = UUID.randomUUID().toString();
                PrefsStore.setDid(this.appContext, messageDigest);
            }
            requestJson.put("did", messageDigest);
            requestJson.put("did_v2", DeviceIdProvider.getDeviceId(this.appContext));

            JSONObject model = new JSONObject();
            model.put("model", Build.MODEL);
            model.put("version", Build.VERSION.RELEASE);
            requestJson.put("model", model);

            // Language and country are sent only when a non-empty value has been saved.
            String livenessLanguage = (String) PrefsStore.get(this.appContext, "renlarel_liveness_language", "");
            if (!"".equals(livenessLanguage)) {
                requestJson.put("language", livenessLanguage);
            }

            String livenessCountry = (String) PrefsStore.get(this.appContext, "renlarel_liveness_country", "");
            if (!"".equals(livenessCountry)) {
                requestJson.put("country", livenessCountry);
            }

            // fetchConfig passes null here, so its requests never carry advanced_option.
            if (!TextUtils.isEmpty(originalOption)) {
                requestJson.put("advanced_option", originalOption);
            }

            Cryptor cryptorInstance = this.cryptor;
            cryptorInstance.getClass();
            int notifyResult = NativeLibs.LOADED;

            // Both catch blocks return null. Callers report a null result as ILLEGAL_PARAMETER
            // request_data_is_null and send nothing.
            try {
                String jsonString = requestJson.toString();
                try {
                    return RenlaRelDelta.encodeJsonStr(jsonString);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
                }
            } catch (Throwable encodeException) {
                return null;
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }
    }

    /**
     * fetchConfig calls this only with status 400 and the response's data object as the body.
     * Status -1001 becomes NETWORK_TIME_OUT, and any other non-400 status becomes INTERNAL_ERROR
     * with code 5000.
     */
    public final void handleRequestFailure(int statusCode, byte[] body) {
        if (statusCode != 400) {
            if (!(statusCode < 0 && statusCode == -1001)) {
                LivenessSession.SingletonHolder.instance.notifyPreResult(5000, "INTERNAL_ERROR");
                return;
            }
            ErrorCode errorCode = ErrorCode.NETWORK_TIME_OUT;
            LivenessSession.SingletonHolder.instance.notifyError(errorCode);
            return;
        }
        try {
            // For a 400 response the body's "error" text decides the result. For example,
            // {"error":"BAD_ARGUMENTS: auth_msg"} gives INVALID_BUNDLE_ID, and any other text
            // gives request_data_error.
            String errorText = new JSONObject(new String(body)).optString("error", "");
            if ("BAD_ARGUMENTS: biz_token".equals(errorText)) {
                ErrorCode errorCode = ErrorCode.BIZ_TOKEN_DENIED;
                LivenessSession.SingletonHolder.instance.notifyError(errorCode);
            } else if ("BAD_ARGUMENTS: bundle_id".equals(errorText) || "BAD_ARGUMENTS: auth_msg".equals(errorText)) {
                ErrorCode errorCode2 = ErrorCode.INVALID_BUNDLE_ID;
                LivenessSession.SingletonHolder.instance.notifyError(errorCode2);
            } else {
                String requestErrorMsg = String.format("ILLEGAL_PARAMETER:{%s}", "request_data_error");
                LivenessSession.SingletonHolder.instance.notifyPreResult(4200, requestErrorMsg);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A body that is not JSON is put as raw text into the ILLEGAL_PARAMETER message.
            String exceptionStr = String.format("ILLEGAL_PARAMETER:{%s}", new String(body));
            LivenessSession.SingletonHolder.instance.notifyPreResult(4200, exceptionStr);
        }
    }

    /**
     * update is the is_update_license flag that was sent. With 0, a stored license is still valid,
     * so a failed request still finishes the session as a success. With 1, the given error's code
     * and message are reported. For example, a 500 with update 0 gives LIVENESS_FINISH.
     */
    public final void reportStatus(int update, ErrorCode errorCode) {
        if (update == 0) {
            ErrorCode errorCode2 = ErrorCode.LIVENESS_FINISH;
            LivenessSession.SingletonHolder.instance.notifyError(errorCode2);
            return;
        }
        LivenessSession.SingletonHolder.instance.notifyPreResult(errorCode.code, errorCode.message);
    }

    /**
     * The context matters only on the first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized LivenessManager getInstance(Context context) {
        LivenessManager livenessManager;
        synchronized (LivenessManager.class) {
            if (instance == null) {
                instance = new LivenessManager(context);
            }
            livenessManager = instance;
        }
        return livenessManager;
    }

    /**
     * Sends a grant_access request and retries once against backupUrl. The arguments are saved to
     * fields first, because the failure callback calls this method again with those fields.
     */
    public void requestAccessGrant(final String bizToken, String baseUrl, String backupUrl, final Map<String, String> map, String imageResolution, String appletResourceVersion) {
        this.advancedOption = appletResourceVersion;
        this.baseUrl = baseUrl;
        this.backupUrl = backupUrl;
        this.bizToken = bizToken;
        this.imageResolution = imageResolution;

        // Retries go to the backup URL
        if (this.retryCount != 1) {
            baseUrl = backupUrl;
        }
        // The attempt number is captured before retryCount is reset. The callback can then tell a
        // first try from a retry, and the next fresh call starts at baseUrl again.
        final int attempt = this.retryCount;
        this.retryCount = 1;
        // Every call, retries included, gets a new key and a new provider and cryptor. A late
        // response from an earlier attempt is therefore decrypted with the newer key.
        this.encryptKey = DeviceUtil.generateAesKeyHex();
        this.animationSwitch = new LicenseContextProvider();
        this.cryptor = new Cryptor();

        // The network check runs only below API 30. On API 30 and up the request goes ahead
        // regardless.
        if (Build.VERSION.SDK_INT >= 30 || DeviceUtil.isNetworkAvailable(this.appContext)) {
            LicenseContextProvider provider = this.animationSwitch;
            String soPath1 = map.get("so_path1");
            String soPath2 = map.get("so_path2");
            provider.getClass();

            // Library paths come from the caller's map. Missing entries reach loadLibraries as
            // null.
            if (NativeLibLoader.getInstance().loadLibraries(soPath1, soPath2)) {
                // Asks for a license update (1) unless the stored license still has time left. For
                // example, a remaining time of 5000 gives 0.
                int i = 1;
                if (DeviceChecker.getRemainingTime(this.appContext) > 0) {
                    i = 0;
                }

                // Each request gets a random UUID nonce and the secret saved in preferences.
                String authMessage = this.animationSwitch.buildAuthMessage(UUID.randomUUID().toString(), "FaceliveStill 3.0.0A", PrefsStore.getSecret(this.appContext));
                JSONObject requestJson = new JSONObject();
                // A JSON failure here is only logged, so whatever fields were already added still
                // get encoded and sent.
                try {
                    requestJson.put("biz_token", bizToken);
                    requestJson.put("auth_msg", authMessage);
                    requestJson.put("version", "FaceLiveStill 3.8.1A");
                    requestJson.put("bundle_id", this.appContext.getPackageName());
                    requestJson.put("key", this.encryptKey);
                    requestJson.put("is_update_license", i);
                    requestJson.put("sdk_version_number", "38000");

                    String did = PrefsStore.getDid(this.appContext);
                    if (TextUtils.isEmpty(did)) {
                        did = UUID.randomUUID().toString();
                        PrefsStore.setDid(this.appContext, did);
                    }
                    requestJson.put("did", did);
                    requestJson.put("did_v2", DeviceIdProvider.getDeviceId(this.appContext));
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                // A final copy of the update flag, so the failure callback can pass it to
                // reportStatus.
                final int i2 = i;

                requestJson.toString();

                Cryptor requestCryptor = this.cryptor;
                requestCryptor.getClass();
                int libState = NativeLibs.LOADED;

                // Starts empty, so an encoding failure leaves it empty and triggers the check
                // below.
                String requestData = "";
                try {
                    String jsonString = requestJson.toString();
                    try {
                        requestData = RenlaRelDelta.encodeJsonStr(jsonString);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } catch (Throwable encodeException) {
                }

                // An empty request body is reported here and the request is not sent.
                if (TextUtils.isEmpty(requestData)) {
                    String nullDataMsg = String.format("ILLEGAL_PARAMETER:{%s}", "request_data_is_null");
                    LivenessSession.SingletonHolder.instance.notifyPreResult(4200, nullDataMsg);
                    return;
                }

                RequestManager requestManager = RequestManager.getInstance();
                Context requestContext = this.appContext;
                // onSuccess logs an event with liveness type 4, decrypts the result, applies the
                // license if asked, checks expiry and finishes. onFailure retries once, then
                // reports.
                ResultCallback resultCallback = new ResultCallback() {
                    @Override
                    public final void onSuccess(String str) {
                        Analytics.project = "liveness-sdk";
                        String regen = bizToken;

                        String eventName = "success_get_license_and_config";
                        JSONObject infoJson = null;
                        try {
                            JSONObject logJson = new JSONObject();
                            logJson.put("type", "track");
                            logJson.put("project", Analytics.project);
                            logJson.put("event_id", UUID.randomUUID().toString());
                            logJson.put("time", System.currentTimeMillis());
                            logJson.put("event", eventName);

                            JSONObject properties = new JSONObject();
                            properties.put("liveness", 4);
                            properties.put("biz_token", regen);
                            properties.put("try_times", 0);
                            properties.put("index", ++Analytics.eventIndex);
                            logJson.put("properties", properties);
                            Analytics.lastEvent = eventName;
                            infoJson = logJson;
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                        LogBuffer.enqueueLog(infoJson);

                        // runtime starts at 1. A parse failure before is_update_license is read is
                        // therefore reported as jsonexception_200, not as a success.
                        int runtime = 1;
                        String license = null;

                        try {
                            String responseResult = new JSONObject(str).optString("result");
                            if (responseResult != null) {
                                // Flag 0 is Base64.DEFAULT, matching the decode in
                                // handleLicenseResponse.
                                byte[] decodedData = Base64.decode(responseResult, 0);
                                byte[] decryptedData = LivenessManager.this.cryptor.decrypt(LivenessManager.this.encryptKey, decodedData);
                                String decryptedJson = new String(decryptedData);
                                JSONObject decryptedObject = new JSONObject(decryptedJson);
                                license = decryptedObject.optString("license");
                                int result = decryptedObject.optInt("is_update_license", 1);
                                runtime = result;
                                String bundleId = decryptedObject.optString("bundle_id", "");

                                Context context = LivenessManager.this.appContext;
                                PrefsStore.put(context, "renlarel_liveness_bundle_id", bundleId);
                                PrefsStore.put(context, bundleId, System.currentTimeMillis());
                            }
                        } catch (Throwable jsonException) {
                            jsonException.printStackTrace();
                            // If a JSON failure happens after runtime was set to 0, the session
                            // still finishes successfully without applying a license.
                            if (runtime == 0 && jsonException instanceof JSONException) {
                                LivenessSession.SingletonHolder.instance.notifyError(ErrorCode.LIVENESS_FINISH);
                            } else {
                                LivenessManager.reportError(LivenessManager.this, 4200, String.format("ILLEGAL_PARAMETER:{%s}", "jsonexception_200"));
                            }
                            return;
                        }

                        // Only when the server set is_update_license to 1 is the downloaded
                        // license installed. A non-zero native result is reported with its mapped
                        // name.
                        if (runtime == 1) {
                            LicenseContextProvider licenseProvider = LivenessManager.this.animationSwitch;
                            licenseProvider.getClass();
                            NativeLibLoader.getInstance().jni.getClass();
                            int setLicenceResult = RenlaRelCheck.nativeSetLicence(license);
                            if (setLicenceResult != 0) {
                                String authFailMsg = String.format("AUTHENTICATION_FAIL{%s}", LivenessManager.this.reportTypeCount(setLicenceResult));
                                LivenessSession.SingletonHolder.instance.notifyPreResult(4200, authFailMsg);
                                return;
                            }
                        }

                        LicenseContextProvider expireProvider = LivenessManager.this.animationSwitch;
                        expireProvider.getClass();
                        NativeLibLoader.getInstance().jni.getClass();
                        long expireTime = RenlaRelCheck.nativeGetExpireTime("FaceliveStill 3.0.0A");

                        Context context = LivenessManager.this.appContext;
                        // Same seconds-to-milliseconds step as in handleLicenseResponse, followed
                        // by the same expiry check.
                        PrefsStore.put(context, "renlarel_liveness_expiretime", expireTime * 1000L);

                        if (DeviceChecker.getRemainingTime(LivenessManager.this.appContext) <= 0) {
                            LivenessManager.reportError(LivenessManager.this, 4200, String.format("AUTHENTICATION_FAIL{%s}", "expire"));
                            return;
                        }

                        // Here the risk config comes from the string stored in preferences, not
                        // from this response. It is parsed on a new thread, and its errors are
                        // only logged.
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    String riskConfig = (String) PrefsStore.get(LivenessManager.this.appContext, "renlarel_risk_config", "");
                                    if (!TextUtils.isEmpty(riskConfig)) {
                                        SafeConfigBean parseConfig = RiskConfigParser.parseConfig(new JSONObject(riskConfig));
                                        RiskConfigParser.config = RiskConfigParser.filterWithChecks(LivenessManager.this.appContext, parseConfig);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        // Success is sent while the risk-config thread may still be running.
                        LivenessSession.SingletonHolder.instance.notifyError(ErrorCode.LIVENESS_FINISH);
                    }

                    @Override
                    public final void onFailure(int i, byte[] bArr) {
                        // The failure event is logged before any retry, so a retried request
                        // produces two failure events.
                        Analytics.project = "liveness-sdk";
                        String regen = bizToken;

                        String eventName = "failed_get_license_and_config";
                        JSONObject infoJson = null;
                        try {
                            JSONObject logJson = new JSONObject();
                            logJson.put("type", "track");
                            logJson.put("project", Analytics.project);
                            logJson.put("event_id", UUID.randomUUID().toString());
                            logJson.put("time", System.currentTimeMillis());
                            logJson.put("event", eventName);

                            JSONObject properties = new JSONObject();
                            properties.put("liveness", 4);
                            properties.put("biz_token", regen);
                            properties.put("try_times", 0);
                            properties.put("index", ++Analytics.eventIndex);
                            logJson.put("properties", properties);
                            Analytics.lastEvent = eventName;
                            infoJson = logJson;
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        
                        LogBuffer.enqueueLog(infoJson);

                        LivenessManager livenessManager;
                        int finalI = i;

                        // Any non-400 failure, including a timeout, is retried once on the first
                        // attempt. The retry re-enters requestAccessGrant with the saved
                        // fields, which sends it to backupUrl with a new encryptKey.
                        if (finalI != 400) {
                            if (attempt == 1) {
                                LivenessManager.this.retryCount = 2;
                                livenessManager = LivenessManager.this;
                                livenessManager.requestAccessGrant(livenessManager.bizToken, livenessManager.baseUrl, livenessManager.backupUrl, map, livenessManager.imageResolution, livenessManager.advancedOption);
                                return;
                            }
                            // Reached only on the retry, or when a failure arrives on an attempt
                            // other than the first. Only -1001 counts as a timeout. reportStatus
                            // turns either case into a success when no license update was
                            // requested.
                            if (!(finalI < 0 && finalI == -1001)) {
                                LivenessManager.this.reportStatus(i2, ErrorCode.INTERNAL_ERROR);
                            } else {
                                LivenessManager.this.reportStatus(i2, ErrorCode.NETWORK_TIME_OUT);
                            }
                        } else {
                            // A 400 is never retried. Its "error" text is mapped to a code, and a
                            // body that is not JSON gives jsonexception_400.
                            try {
                                String errorText = new JSONObject(new String(bArr)).optString("error", "");

                                ErrorCode errorCode;
                                if ("BAD_ARGUMENTS: biz_token".equals(errorText)) {
                                    errorCode = ErrorCode.BIZ_TOKEN_DENIED;
                                } else if ("BAD_ARGUMENTS: bundle_id".equals(errorText) || "BAD_ARGUMENTS: auth_msg".equals(errorText)) {
                                    errorCode = ErrorCode.INVALID_BUNDLE_ID;
                                } else {
                                    LivenessManager.reportError(LivenessManager.this, 4200, String.format("ILLEGAL_PARAMETER:{%s}", "request_data_error"));
                                    return;
                                }
                                LivenessSession.SingletonHolder.instance.notifyError(errorCode);
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                                LivenessManager.reportError(LivenessManager.this, 4200, String.format("ILLEGAL_PARAMETER:{%s}", "jsonexception_400"));
                            }
                        }
                    }
                };
                requestManager.getClass();
                new StringBuilder().append(baseUrl).append("/renlarel/v3/sdk/internal/grant_access");
                // Sent as a form of biz_token and the encoded data, with the default User-Agent
                // header.
                HashMap params = new HashMap<>();
                params.put("biz_token", bizToken);
                params.put("data", requestData);
                HashMap headers = new HashMap<>();
                headers.put("User-Agent", new RequestParams(requestContext).getUserAgent());
                // On a retry, baseUrl has already been replaced by backupUrl above.
                requestManager.sendRequest(requestContext, baseUrl + "/renlarel/v3/sdk/internal/grant_access", params, headers, resultCallback);
                return;
            }

            // A present so_path key, even one with a null value, makes the failure
            // LOAD_LIB_FAILED. Without those keys the device is reported as unsupported.
            ErrorCode errorCode = (map.containsKey("so_path1") || map.containsKey("so_path2")) ? ErrorCode.LOAD_LIB_FAILED : ErrorCode.MOBILE_PHONE_NOT_SUPPORT;
            LivenessSession.SingletonHolder.instance.notifyError(errorCode);
            return;
        }

        // Reached only below API 30 when no network is available.
        LivenessSession.SingletonHolder.instance.notifyError(ErrorCode.NETWORK_ERROR);
    }

    /**
     * Sends a single request to the given url with caller headers. There is no retry and no saved
     * state. The response goes to LicenseResponseCallback along with the biz token.
     * appletResourceVersion becomes the advanced_option field.
     */
    public void requestAccessWithHeaders(String bizToken, String url, Map soParams, Map headers, String appletResourceVersion, String imageResolution) {
        this.encryptKey = DeviceUtil.generateAesKeyHex();
        this.animationSwitch = new LicenseContextProvider();
        this.cryptor = new Cryptor();

        if (Build.VERSION.SDK_INT >= 30 || DeviceUtil.isNetworkAvailable(this.appContext)) {
            LicenseContextProvider provider = this.animationSwitch;
            String soPath1 = (String) soParams.get("so_path1");
            String soPath2 = (String) soParams.get("so_path2");
            provider.getClass();

            if (NativeLibLoader.getInstance().loadLibraries(soPath1, soPath2)) {
                int i = 1;
                if (DeviceChecker.getRemainingTime(this.appContext) > 0) {
                    i = 0;
                }

                String authMessage = this.animationSwitch.buildAuthMessage(UUID.randomUUID().toString(), "FaceliveStill 3.0.0A", PrefsStore.getSecret(this.appContext));
                String requestData = buildRequestData(i, authMessage, bizToken, appletResourceVersion, imageResolution);
                if (requestData != null) {
                    RequestManager requestManager = RequestManager.getInstance();
                    Context requestContext = this.appContext;
                    LicenseResponseCallback responseCallback = new LicenseResponseCallback(this, bizToken);
                    requestManager.getClass();
                    HashMap params = new HashMap<>();
                    params.put("biz_token", bizToken);
                    params.put("data", requestData);
                    HashMap requestHeaders = new HashMap<>();
                    boolean hasUserAgent = false;
                    if (headers != null) {
                        // Entries with an empty key or value are dropped. The User-Agent match
                        // ignores case, so "user-agent" counts and the default is not added.
                        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                requestHeaders.put(key, value);
                                if ("User-Agent".equalsIgnoreCase(key)) {
                                    hasUserAgent = true;
                                }
                            }
                        }
                    }
                    // Fall back to the default User-Agent when the caller supplied none
                    if (!hasUserAgent) {
                        requestHeaders.put("User-Agent", new RequestParams(requestContext).getUserAgent());
                    }
                    // The endpoint path from ApiEndpoints is appended to the caller's url.
                    requestManager.sendRequest(requestContext, url + ApiEndpoints.LICENSE_CONFIG_PATH, params, requestHeaders, responseCallback);
                    return;
                } else {
                    String formattedError = String.format("ILLEGAL_PARAMETER:{%s}", "request_data_is_null");
                    LivenessSession.SingletonHolder.instance.notifyPreResult(4200, formattedError);
                    return;
                }
            }

            ErrorCode errorCode = (soParams.containsKey("so_path1") || soParams.containsKey("so_path2")) ? ErrorCode.LOAD_LIB_FAILED : ErrorCode.MOBILE_PHONE_NOT_SUPPORT;
            LivenessSession.SingletonHolder.instance.notifyError(errorCode);
            return;
        }

        LivenessSession.SingletonHolder.instance.notifyError(ErrorCode.NETWORK_ERROR);
    }

    /**
     * Does not send the request itself. The caller's configCallback gets the encoded data, must
     * perform the request, and must pass the server's reply to onFinish. A 30-second timer reports
     * NETWORK_TIME_OUT if onFinish has not run by then.
     */
    public void fetchConfig(final RenlaRelLiveLivenessConfig config, RenlaRelGetConfigCallback configCallback) {
        this.encryptKey = DeviceUtil.generateAesKeyHex();
        this.animationSwitch = new LicenseContextProvider();
        this.cryptor = new Cryptor();

        if (Build.VERSION.SDK_INT >= 30 || DeviceUtil.isNetworkAvailable(this.appContext)) {
            LicenseContextProvider provider = this.animationSwitch;
            provider.getClass();

            // Null paths: this path passes no library locations of its own.
            if (NativeLibLoader.getInstance().loadLibraries(null, null)) {
                int i = 1;
                if (DeviceChecker.getRemainingTime(this.appContext) > 0) {
                    i = 0;
                }

                String authMessage = this.animationSwitch.buildAuthMessage(UUID.randomUUID().toString(), "FaceliveStill 3.0.0A", PrefsStore.getSecret(this.appContext));
                String requestData = buildRequestData(i, authMessage, config.getToken(), null, config.getImageResolution());
                if (requestData != null) {
                    // Report a timeout if no response arrives within 30 seconds
                    synchronized (this) {
                        // The timer is assigned under the monitor the timeout task and onFinish
                        // use. Each of them checks this field before acting.
                        this.timeoutTimer = new Timer();
                    }
                    TimerTask timeoutTask = new TimerTask() {
                        @Override
                        public final void run() {
                            LivenessManager livenessManager = LivenessManager.this;
                            synchronized (livenessManager) {
                                Timer timer = livenessManager.timeoutTimer;
                                if (timer == null) {
                                    return;
                                }
                                timer.cancel();
                                livenessManager.timeoutTimer = null;
                            }
                            LivenessManager.getInstance(livenessManager.appContext);
                            ErrorCode errorCode = ErrorCode.NETWORK_TIME_OUT;
                            LivenessSession.SingletonHolder.instance.notifyError(errorCode);
                        }
                    };
                    // 30000 ms is the 30-second wait.
                    this.timeoutTimer.schedule(timeoutTask, 30000L);
                    
                    configCallback.onGetConfig(requestData, new RenlaRelLiveRequestFinishCallback() {
                        @Override
                        public final void onFinish(String response) {
                            LivenessManager livenessManager = LivenessManager.this;
                            String token = config.getToken();
                            try {
                                // The timer is cancelled before parsing, so a slow or failing
                                // parse cannot also trigger the timeout. A response that arrives
                                // after the timeout is ignored.
                                synchronized (livenessManager) {
                                    Timer timer = livenessManager.timeoutTimer;
                                    if (timer == null) {
                                        return;
                                    }
                                    timer.cancel();
                                    livenessManager.timeoutTimer = null;
                                }
                                // The reply must wrap the payload as {"data":{...}}. The inner
                                // object is what handleLicenseResponse reads "result" from.
                                JSONObject dataObject = new JSONObject(response).optJSONObject("data");
                                if (dataObject != null) {
                                    String result = dataObject.optString("result", null);
                                    // A result that is empty or the text "null" is passed on as a
                                    // 400 with the data object as the body. Its "error" field then
                                    // decides the reported code.
                                    if (!"null".equals(result) && !TextUtils.isEmpty(result)) {
                                        livenessManager.handleLicenseResponse(dataObject.toString(), token);
                                        return;
                                    }
                                    livenessManager.handleRequestFailure(400, dataObject.toString().getBytes());
                                    return;
                                }
                                // A reply without a "data" object is reported as data_is_null.
                                String dataNullMsg = String.format("ILLEGAL_PARAMETER:{%s}", "data_is_null");
                                LivenessSession.SingletonHolder.instance.notifyPreResult(4200, dataNullMsg);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                // Invalid JSON or any other Throwable puts the whole raw response
                                // into the message.
                                String exceptionMsg = String.format("ILLEGAL_PARAMETER:{%s}", "response_exception:" + response);
                                LivenessSession.SingletonHolder.instance.notifyPreResult(4200, exceptionMsg);
                            }
                        }
                    });
                    return;
                } else {
                    String errorStr = String.format("ILLEGAL_PARAMETER:{%s}", "request_data_is_null");
                    LivenessSession.SingletonHolder.instance.notifyPreResult(4200, errorStr);
                    return;
                }
            }

            // This path passes no library paths, so a load failure is always reported as an
            // unsupported phone.
            ErrorCode errorCode = ErrorCode.MOBILE_PHONE_NOT_SUPPORT;
            LivenessSession.SingletonHolder.instance.notifyError(errorCode);
            return;
        }

        LivenessSession.SingletonHolder.instance.notifyError(ErrorCode.NETWORK_ERROR);
    }

    /**
     * Forwards the code and message to LivenessSession.notifyPreResult. The manager argument is
     * not used otherwise.
     */
    public static void reportError(LivenessManager livenessManager, int i, String str) {
        livenessManager.getClass();
        LivenessSession.SingletonHolder.instance.notifyPreResult(i, str);
    }
}
