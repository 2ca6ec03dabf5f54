package com.syvonix.lib.applet.sdk.api;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppInfo;

import kotlin.jvm.functions.Function1;

/**
 * 自定义授权管理实现
 */

public class ICustomScopeRequestHandler {
    /**
     * 是否需要自动更新scope授权状态为已授权
     * @return false 不会自动更新已授权 true 自动更新授权状态
     */
    public boolean autoWriteScopeAfterRequest(Context context, FinAppInfo appInfo, ScopeInfo scopeInfo) {
        // True by default, so the scope is written as granted after a request unless overridden.
        return true;
    }


    /**
     * 处理小程序scope授权事件
     * @param callback 回传scope 授权结果
     * @return false 不走自定义
     */
    public boolean onScopeRequest(Context context, FinAppInfo appInfo, ScopeInfo scopeInfo, Function1 callback){
        // False leaves the request to the default flow, and callback goes unused.
        return false;
    }

}
