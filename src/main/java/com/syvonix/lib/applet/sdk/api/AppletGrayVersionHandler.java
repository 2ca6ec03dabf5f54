/*
 * Overridable hook; the base getGrayAppletVersionConfigs returns null for any appId instead of a
 * list of version configs.
 */
package com.syvonix.lib.applet.sdk.api;

import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;

import java.util.List;

/**
 * 设置小程序预览版（灰度）参数
 * - 灰度发布时使用
 */

public class AppletGrayVersionHandler {

    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs(String appId) {
        return null;
    }
}
