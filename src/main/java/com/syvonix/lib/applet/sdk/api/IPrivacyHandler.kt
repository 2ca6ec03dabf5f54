package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IPrivacyHandler {

    /**
     * JvmOverloads gives Java callers constructors for each leading subset; unset fields stay
     * null.
     */
    class PrivacyInfo @JvmOverloads constructor(
        var docName: String? = null,
        var docUrl: String? = null
    )

    /**
     * 获取自定义的隐私文档信息
     *
     * @param context 当前context
     * @param finAppInfo 小程序信息
     * @param callback 设置自定义参数
     *
     */
    fun getPrivacyInfo(
        context: Context,
        finAppInfo: FinAppInfo,
        callback: GetPrivacyInfoCallback
    )

    /**
     * 点击文档时触发
     *
     * @param context 当前context
     * @param finAppInfo 小程序信息
     * @param docName 文档名
     * @param docUrl 文档url
     * @return Boolean 是否拦截点击跳转 true 拦截；false 不拦截
     *
     */
    fun onDocLinkClicked(
        context: Context,
        finAppInfo: FinAppInfo,
        docName: String,
        docUrl: String
    ): Boolean

    interface GetPrivacyInfoCallback {
        fun onSuccess(privacyInfo: PrivacyInfo)
    }

    companion object {
        fun getInstance(className: String?): IPrivacyHandler? {
            // Null or blank names return null without reflection.
            if (!className.isNullOrBlank()) {
                try {
                    // Load, construction and cast failures are printed, then null is returned.
                    return Class.forName(className).newInstance() as IPrivacyHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }
}
