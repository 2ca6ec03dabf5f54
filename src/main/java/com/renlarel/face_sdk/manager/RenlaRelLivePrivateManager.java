/*
 * Singleton entry point that starts a liveness flow. It validates a caller's option map, merges
 * the chosen values into one block of a decoded config file, saves that block in preferences, and
 * launches the matching detection activity. State is shared through the LivenessSession singleton,
 * which holds the callback, app context and vertical check type read by later steps. Validation
 * failures are reported through LivenessSession.finishDetect with code 4200 and an
 * ILLEGAL_PARAMETER or MOBILE_PHONE_NOT_SUPPORT message.
 */
package com.renlarel.face_sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.renlarel.face_sdk.SettingsCache;
import com.renlarel.face_sdk.NativeLibLoader;
import com.renlarel.face_sdk.PrefsStore;
import com.renlarel.face_sdk.NativeLibs;
import com.renlarel.face_sdk.listener.RenlaRelDetectCallback;
import com.renlarel.face_sdk.AppContextHolder;
import com.renlarel.face_sdk.LivenessSession;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenlaRelLivePrivateManager {

    /**
     * These three are the accepted vertical detection types; setVerticalDetectionType stores any
     * other value as DETECT_VERITICAL_FRONT.
     */
    public static final int DETECT_VERITICAL_FRONT  = 0;
    public static final int DETECT_VERITICAL_KEEP   = 1;
    public static final int DETECT_VERITICAL_DISABLE= 2;

    /**
     * The annotation lists no allowed values, so it only marks the parameter; the range is
     * enforced at run time in setVerticalDetectionType.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface Vertical {
    }

    /**
     * A single eagerly created instance; the private constructor prevents any other instance from
     * being made.
     */
    private static RenlaRelLivePrivateManager renlaRelManager = new RenlaRelLivePrivateManager();

    /**
     * The shared session object; startDetect and setVerticalDetectionType write into it, so their
     * values persist between calls.
     */
    private static LivenessSession mManager = LivenessSession.SingletonHolder.instance;

    private RenlaRelLivePrivateManager() {
    }

    /**
     * get instance
     */
    public static RenlaRelLivePrivateManager getInstance() {
        return renlaRelManager;
    }

    public String getBuildInfo() {
        return "b6756fcc86f7158e0eb2df8e2a57251caeacb198,10,20250804164924";
    }

    public String getVersion() {
        return "FaceLiveStill 3.8.1A";
    }

    public void setTextContent(String key,String value){
        // Writes the pair into the shared SettingsCache.values map without checking key or value.
        SettingsCache.values.put(key, value);
    }

    /**
     * Example: 1 is stored unchanged, while 7 or -1 is stored as 0 (front).
     */
    public void setVerticalDetectionType(@Vertical int type) {
        LivenessSession controller = mManager;
        if(type == DETECT_VERITICAL_FRONT ||
                type == DETECT_VERITICAL_KEEP ||
                type == DETECT_VERITICAL_DISABLE){
            controller.verticalCheckType = type;
        }else{
            controller.verticalCheckType = DETECT_VERITICAL_FRONT;
        }
    }

    /**
     * Options are checked in order, and the first failure ends the call. liveness_type must be 1
     * to 3 and is required. liveness_timeout must be 5 to 60, with a default of 60 for type 1 and
     * 10 otherwise. liveness_level must be 0 to 2, default 0. action_sequence is read for type 2
     * only. maximum_brightness must be 0 or 1, default 0. flash_liveness_timeout must be 60 to
     * 120, default 120. liveness_config_file must be non-empty. Values must be Integer, int[] and
     * byte[]; any other type throws ClassCastException.
     */
    public void startDetect(Context context, Map<String,Object> map, RenlaRelDetectCallback renlaRelDetectCallback) {
        String result_msg = "";

        LivenessSession controller = mManager;
        // The callback is stored before any check, so each failure reported later in this call
        // goes through the session holding it.
        controller.detectCallback = renlaRelDetectCallback;

         if (context == null) {
            result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "context");
        } else {
            controller.appContext = context;

            // Three raw model resources are looked up by name, read, Base64 encoded and saved
            // under rect_model, lmk_model and action_model. This runs before the map is checked,
            // so it also happens for calls that are rejected afterwards.
            int model_rect = AppContextHolder.getInstance(context).context.getResources().getIdentifier("model_facerect", "raw", AppContextHolder.packageName);
            byte[] rectModel = PrefsStore.readRawResource(context, model_rect);
            String modelStr = Base64.encodeToString(rectModel, Base64.DEFAULT);
            PrefsStore.put(context, "rect_model",modelStr);

            int model_lmk = AppContextHolder.getInstance(context).context.getResources().getIdentifier("model_facelandmark", "raw", AppContextHolder.packageName);
            byte[] lmkModel = PrefsStore.readRawResource(controller.appContext, model_lmk);
            modelStr = Base64.encodeToString(lmkModel, Base64.DEFAULT);
            PrefsStore.put(context, "lmk_model", modelStr);

            int model_action = AppContextHolder.getInstance(context).context.getResources().getIdentifier("model_action", "raw", AppContextHolder.packageName);
            byte[] actionModel = PrefsStore.readRawResource(controller.appContext, model_action);
            modelStr = Base64.encodeToString(actionModel, Base64.DEFAULT);
            PrefsStore.put(context, "action_model", modelStr);

            if(map == null){
                result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "livenessConfig");

            }else{
                // A missing key keeps -1, which fails the 1 to 3 range and ends the call.
                int iLivenessType = -1;
                if(map.containsKey("liveness_type")) {
                    iLivenessType = (Integer) map.get("liveness_type");
                }
                // The empty branch means the value is accepted; only the else branch reports and
                // returns.
                if(iLivenessType >= 1 && iLivenessType <= 3) {}
                else {
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "liveness_type");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                // Example: type 1 without liveness_timeout gets 60, type 3 gets 10, and an
                // explicit 4 is rejected.
                int iLivenessTimeout = iLivenessType == 1 ? 60 : 10;
                if(map.containsKey("liveness_timeout")) {
                    iLivenessTimeout = (Integer) map.get("liveness_timeout");
                }
                if(iLivenessTimeout >= 5 && iLivenessTimeout <= 60) {
                }
                else {
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "liveness_timeout");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                int iLivenessLevel = 0;
                if(map.containsKey("liveness_level")) {
                    iLivenessLevel = (Integer) map.get("liveness_level");
                }
                if(iLivenessLevel >= 0 && iLivenessLevel <= 2) {
                }
                else {
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "liveness_level");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                // The level is saved before the remaining checks, so it stays stored even when a
                // later option is rejected.
                PrefsStore.put(controller.appContext, "liveness_level", iLivenessLevel);

                // The queue stays empty for types 1 and 3, so their merged config gets an empty
                // queue and a count of 0.
                JSONArray arrayLivenessActionQueue = new JSONArray();

                if(iLivenessType == 2) {
                    int[] az_action_sequence = null;
                    if(map.containsKey("action_sequence")) {
                        az_action_sequence = (int[]) map.get("action_sequence");
                    }

                    // Example: {1,3} is accepted and queued as [1,3], while {} or a five-element
                    // array is rejected.
                    if(az_action_sequence != null
                            && az_action_sequence.length >= 1
                            && az_action_sequence.length <= 4) {
                    }
                    else {
                        result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "action_sequence");

                        controller.finishDetect(4200, result_msg, null);
                        return;
                    }

                    // An out-of-range id midway returns after earlier ids were queued; that
                    // partial queue is dropped when the method returns.
                    for(int file_id: az_action_sequence) {
                        if(file_id >= 1
                                && file_id <= 4) {
                            arrayLivenessActionQueue.put(file_id);
                        }
                        else {
                            result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "action_sequence");

                            controller.finishDetect(4200, result_msg, null);
                            return;
                        }
                    }
                }

                int iMaxBrightness = 0;
                if(map.containsKey("maximum_brightness")) {
                    iMaxBrightness = (Integer) map.get("maximum_brightness");
                }
                if(iMaxBrightness == 0 || iMaxBrightness == 1) {
                }
                else {
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "maximum_brightness");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                int iDetectDuration = 120;
                if(map.containsKey("flash_liveness_timeout")) {
                    iDetectDuration = (Integer) map.get("flash_liveness_timeout");
                }
                if(iDetectDuration >= 60 && iDetectDuration <= 120) {
                }
                else {
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "flash_liveness_timeout");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                byte[] pbyRegConfigData = null;
                if(map.containsKey("liveness_config_file")) {
                    pbyRegConfigData = (byte[]) map.get("liveness_config_file");
                }

                if(pbyRegConfigData == null
                        || pbyRegConfigData.length < 1) {
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "liveness_config_file");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                // Native libraries are loaded only after every map check has passed; if loading
                // fails, MOBILE_PHONE_NOT_SUPPORT is reported.
                boolean isloadlibrary =
                        NativeLibLoader.getInstance().loadLibraries("", "");
                if(isloadlibrary){
                }else {
                    result_msg =  "MOBILE_PHONE_NOT_SUPPORT";

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                // The file bytes are Base64 text and are decoded here, before the native decode
                // step; malformed Base64 makes Base64.decode throw IllegalArgumentException.
                pbyRegConfigData = Base64.decode(pbyRegConfigData, Base64.DEFAULT);

                JSONObject jsonRoot = null;
                // 动态更新的配置信息
                String appKey = "";
                int fmpRet = NativeLibs.LOADED;
                byte[] decodedConfigData = null;
                // Exceptions from the native decoder are printed and left as a null result, which
                // is then reported as a bad config file.
                try{
                    decodedConfigData = RenlaRelDelta.decodeJsonStr(appKey, pbyRegConfigData);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(decodedConfigData == null){
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "liveness_config_file");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                try {
                    // 先取出当前的动态更新配置信息，业务方的其他参数以实时的参数值为准
                    jsonRoot = new JSONObject(new String(decodedConfigData));


                    // Example: type 2 at level 1 selects the block liveness_config_2_1; a file
                    // without that block is rejected.
                    String szConfigKey = "liveness_config_" + iLivenessType + "_" + iLivenessLevel;
                    if(!jsonRoot.has(szConfigKey)){
                        // 业务方设置的配置不属于动态更新的配置
                        result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "liveness_config_file");

                        controller.finishDetect(4200, result_msg, null);
                        return;
                    }
                    // In the chosen block, the caller's brightness, flash timeout, liveness
                    // timeout, action queue and its length overwrite the matching keys, so call
                    // arguments win over file values.
                    JSONObject jsonLivenessConfig = jsonRoot.getJSONObject(szConfigKey);

                    // 活体检测配置
                    jsonLivenessConfig.put("maximum_brightness", iMaxBrightness);

                    jsonLivenessConfig.put("flash_liveness_timeout", iDetectDuration);

                    jsonLivenessConfig.put("liveness_timeout", iLivenessTimeout);

                    jsonLivenessConfig.put("liveness_action_queue", arrayLivenessActionQueue);
                    jsonLivenessConfig.put("liveness_action_count", arrayLivenessActionQueue.length());

                    // Only the merged block is saved, not the whole decoded file.
                    PrefsStore.put(controller.appContext, "renlarel_liveness_config", jsonLivenessConfig.toString());

                }
                catch(JSONException e) {
                    e.printStackTrace();
                    result_msg= String.format("ILLEGAL_PARAMETER:{%s}", "liveness_config_file");

                    controller.finishDetect(4200, result_msg, null);
                    return;
                }

                // 更新FMP流程的标识
                PrefsStore.put(controller.appContext, "isPrivate", true);
                // The activity is chosen by class name from the liveness type after the isPrivate
                // flag is saved.
                Intent intent = null;


                // Type 1 opens the FMP screen, 2 the action screen and 3 the colourful screen; the
                // final else cannot be reached because the type was already range-checked.
                if (iLivenessType == 1) {
                    intent = new Intent().setClassName(controller.appContext, "com.renlarel.face_sdk.detect.fmp.FmpLivenessActivity");
                } else if (iLivenessType == 2) {
                    intent = new Intent().setClassName(controller.appContext, "com.renlarel.face_sdk.detect.action.ActionLivenessActivity");
                } else if (iLivenessType == 3) {
                    intent = new Intent().setClassName(controller.appContext, "com.renlarel.face_sdk.detect.color.FmpColorfulActivity");
                } else {
                    return;
                }

                intent.putExtra("liveness_type", iLivenessType);
                intent.putExtra("protocol_status", false);

                // verticalCheckType and logoFileName come from the shared session, so
                // setVerticalDetectionType must be called before startDetect to take effect.
                intent.putExtra("verticalCheckType", controller.verticalCheckType);
                intent.putExtra("logoFileName", controller.logoFileName);

                // The language is fixed to zh here, whatever language the caller may have
                // configured elsewhere.
                intent.putExtra("language", "zh");

                // NEW_TASK is needed because the stored context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                controller.appContext.startActivity(intent);
                return;
            }

        }
        // Reached only when context or map is null, and result_msg names which of the two was
        // missing.
        controller.finishDetect(4200, result_msg, null);
    }

}
