package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

interface IAuthInfoHandler {

    /**
     * JvmOverloads gives Java callers constructors for each leading subset; unset fields stay
     * null.
     */
    class AuthInfo @JvmOverloads constructor(
        var title: String? = null,
        var copyWriting: String? = null,
        var docName: String? = null,
        var docUrl: String? = null
    )

    /**
     * 是否可以为信息授权页面设置自定义数据，比如自定义标题等
     *
     * @param context 当前context
     * @param scopes 授权类型
     * @param appletInfo 小程序信息
     * @param callback 设置自定义参数
     *
     */
    fun customizeAuthInfo(
        context: Context,
        scopes: String,
        appletInfo: FinAppInfo,
        callback: IAuthInfoCallback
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

    interface IAuthInfoCallback {
        fun authInfoCallback(authInfo: AuthInfo)
    }

    companion object {
        fun getInstance(className: String?): IAuthInfoHandler? {
            // Null or blank names return null without reflection.
            if (!className.isNullOrBlank()) {
                try {
                    // A class that is not an IAuthInfoHandler fails the cast, which is caught like
                    // a load failure.
                    return Class.forName(className).newInstance() as IAuthInfoHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }
}
