/*
 * Overridable hook; the base getJSContentList ignores the context and app info and returns null
 * instead of a list of script strings.
 */
package com.syvonix.lib.applet.sdk.api;

import android.content.Context;

import com.syvonix.lib.applet.client.FinAppInfo;

import java.util.List;

/**
 * 提供 JS 代码片段插入能力
 */

public class AppletCustomJSInjectionHandler {
    public List<String> getJSContentList(Context context, FinAppInfo finAppInfo) {
        return null;
    }
}
