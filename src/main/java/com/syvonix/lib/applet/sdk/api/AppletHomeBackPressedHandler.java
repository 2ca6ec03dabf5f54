package com.syvonix.lib.applet.sdk.api;

import android.content.Context;

/**
 * 小程序回到首页设置是否拦截系统返回按钮
 */

public class AppletHomeBackPressedHandler {

    /**
     * @param context current context
     * @param appId   current applet appId
     * @return 默认返回 false，表示不拦截；返回 true 表示拦截 Back 按钮事件
     */
    public boolean onAppletHomeBackPressed(Context context, String appId) {
        // The same result comes back for every appId unless a subclass overrides this.
        return false;
    }
}
