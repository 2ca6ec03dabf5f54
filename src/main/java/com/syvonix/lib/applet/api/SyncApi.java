package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A handler that also answers synchronously: the JSON string it returns goes straight back to JS.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public abstract String invoke(String event, JSONObject params);

    /**
     * A call that reaches a synchronous handler asynchronously is answered with the synchronous
     * result; no result is a failure.
     */
    @Override
    public void invoke(String event, JSONObject params, ICallback callback) {
        String result = invoke(event, params);
        if (callback == null) {
            return;
        }
        try {
            if (result == null) {
                callback.onFail(CallbackHandlerKt.apiFail(event));
            } else {
                callback.onSuccess(new JSONObject(result));
            }
        } catch (JSONException e) {
            callback.onFail(CallbackHandlerKt.apiFail(event, e));
        }
    }

    public JSONObject getSuccessRes(String event) {
        return CallbackHandlerKt.apiOk(event);
    }

    public String getFailureRes(String event, String message) {
        return CallbackHandlerKt.apiFailString(event, message);
    }
}
