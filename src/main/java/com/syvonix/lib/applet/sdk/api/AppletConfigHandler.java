package com.syvonix.lib.applet.sdk.api;

import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 配置策略管理方法
 */
public class AppletConfigHandler {
    public void getJSSDKConfig(JSONObject params, IAppletHandler.IAppletCallback callback) {
    }

    /**
     * Returns null by default, so no cookies are supplied unless a subclass overrides this.
     */
    public Map<String, String> getWebViewCookie(String url) {
        // 通知 WebView 注入 Cookie , 返回 Map<String, String> 结构为 { key_cookie:value_cookie }
        return null;
    }
}
