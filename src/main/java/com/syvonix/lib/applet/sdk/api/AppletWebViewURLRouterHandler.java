/*
 * Overridable hook; the base method ignores the activity, app info, page path, swipe flag and
 * query string and always returns false.
 */
package com.syvonix.lib.applet.sdk.api;

import android.app.Activity;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * 拦截 WebView URL 路由切换
 */

public class AppletWebViewURLRouterHandler {
    public boolean onWebViewURLRouterChangeEvent(Activity activity, FinAppInfo finAppInfo, String pagePath, boolean disableSwipe, String queryString) {
        return false; // 不拦截
    }
}
