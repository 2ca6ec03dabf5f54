package com.syvonix.lib.applet.sdk.api;

import android.content.Context;

import com.syvonix.lib.applet.sdk.model.FinMediaInfo;

/**
 * 配置小程序与宿主交互
 */

public class AppletInteractionHandler {
    /**
     * 小程序页面长按事件 / 文字
     * @param context       上下文
     * @param appId         小程序ID
     * @param text          长按文字(选中)
     * @return true 表示已执行长按动作；false 表示宿主不处理
     */
    public boolean textLongPressed(Context context, String appId, String text) {
        // 默认不处理
        return false;
    }

    /**
     * 小程序页面长按事件 / 图片
     * @param context       上下文
     * @param appId         小程序ID
     * @param info          长按图片信息
     * @return true 表示已执行长按动作；false 表示宿主不处理
     */
    public boolean mediaLongPressed(Context context, String appId, FinMediaInfo info) {
        // 默认不处理
        return false;
    }

}
