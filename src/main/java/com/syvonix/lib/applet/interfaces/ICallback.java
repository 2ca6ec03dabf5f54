package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;

/**
 * The answer channel of one JS-API call: success, failure or cancel, with an optional result.
 */
public interface ICallback {
    void onSuccess(JSONObject result);

    void onFail();

    void onFail(JSONObject result);

    void onCancel();

    void onCancel(JSONObject result);

    Event getEvent();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
