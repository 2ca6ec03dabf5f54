package com.syvonix.lib.applet.sdk.api;

import android.content.Context;

public class AppletTraceHandler {

    public interface Callback {
        /**
         * Allow authorization
         * @param allowUse 是否允许授权
         */
        void allowAuthorization(boolean allowUse);
    }

    /**
     * Request User Authorization
     * - 当宿主确定用户允许后需要调用 callback.allowAuthorization(true)
     * - 当宿主确定用户拒绝后需要调用 callback.allowAuthorization(false)
     * - 默认拒绝授权
     */
    public void requestUserAuthorization(Context context, String appId, Callback callback) {
        // Answers with a denial before returning; a null callback would throw NullPointerException
        // here.
        callback.allowAuthorization(false);
    }
}
