package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

interface IScopeSettingHandler {

    /**
     * 是否自定义个人信息管理页面的设置条目
     *
     * @param applet 当前小程序信息
     * @return 自定义返回false, 否则返回true
     *
     */
    fun customizeSettingPageOnAppletInfo(
            applet: FinApplet
    ): Boolean

    /**
     * 打开自定义的设置页
     *
     * @param context activity
     * @param applet 小程序信息
     * @return none
     *
     */
    fun openCustomizeSettingPage(
            context: Context,
            applet: FinApplet
    )

    companion object {
        fun getInstance(className: String?): IScopeSettingHandler? {
            return try {
                // A null name becomes an empty string, which Class.forName cannot load, so the
                // result is null.
                Class.forName(className ?: "").newInstance() as IScopeSettingHandler
            } catch (e: Exception) {
                // Every failure here is silent.
                null
            }
        }
    }
}
