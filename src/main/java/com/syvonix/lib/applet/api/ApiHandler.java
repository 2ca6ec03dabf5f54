/*
 * Routes every invoke() call to onInvokeAsync, giving it a new ApiCallback that wraps the bridge's
 * callback. The wrapper forwards each result, cancel or activity call to the wrapped callback. It
 * also records whether a result, failure or cancel has gone through, which the handler can check
 * later with isCallbackInvoked().
 */
package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONObject;

/**
 * A handler whose asynchronous calls all go to {@link #onInvokeAsync}, with the bridge's callback
 * wrapped in an {@link ApiCallback}.
 */
public abstract class ApiHandler extends BaseApi {

    public ApiHandler(Context context) {
        super(context);
    }

    public abstract void onInvokeAsync(String event, JSONObject params, ApiCallback callback);

    @Override
    public void invoke(String event, JSONObject params, ICallback callback) {
        // A new wrapper is made for each call, so the invoked flag belongs to that single call.
        onInvokeAsync(event, params, new ApiCallback(callback));
    }

    /**
     * The bridge's callback, passed on unchanged; {@link #unwrap()} gives the original back.
     */
    public static class ApiCallback implements ICallback {
        private final ICallback callback;
        /**
         * Set before forwarding, so it reads true even if the forwarded call throws. Nothing
         * resets it.
         */
        private boolean invoked;

        public ApiCallback(ICallback callback) {
            this.callback = callback;
        }

        public ICallback unwrap() {
            return callback;
        }

        /** Whether this call has been answered (success, failure or cancel). */
        public boolean isCallbackInvoked() {
            return invoked;
        }

        @Override
        public void onSuccess(JSONObject result) {
            invoked = true;
            callback.onSuccess(result);
        }

        @Override
        public void onFail() {
            invoked = true;
            callback.onFail();
        }

        @Override
        public void onFail(JSONObject result) {
            invoked = true;
            callback.onFail(result);
        }

        @Override
        public void onCancel() {
            invoked = true;
            callback.onCancel();
        }

        @Override
        public void onCancel(JSONObject result) {
            invoked = true;
            callback.onCancel(result);
        }

        /**
         * Reading the event and starting activities are passed on without marking the call as
         * answered.
         */
        @Override
        public Event getEvent() {
            return callback.getEvent();
        }

        @Override
        public void startActivity(Intent intent) {
            callback.startActivity(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            callback.startActivityForResult(intent, requestCode);
        }
    }
}
