package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

/**
 * A handler that is told which applet calls it: the 3-argument call is passed on with the applet's
 * id, which the registry sets before the call.
 */
public abstract class AppletApi extends BaseApi {
    private String appId = "";

    public AppletApi(Context context) {
        super(context);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public abstract void invoke(String appId, String event, JSONObject params, ICallback callback);

    @Override
    public void invoke(String event, JSONObject params, ICallback callback) {
        invoke(appId, event, params, callback);
    }
}
