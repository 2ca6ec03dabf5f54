/*
 * Reads and writes one applet's debug switch as a record keyed by appId in appletExtInfoStore.
 */
package com.syvonix.lib.applet.debug

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo

/**
 * 小程序调试开关设置
 */
internal class AppletDebugSetting(context: Context, private val appId: String) {

    private val database = StoreManager.getInstance(context.applicationContext as Application)

    private fun getDao() = database.appletExtInfoStore

    /**
     * Creates a record when none exists; an existing record is saved again only when its value
     * actually changes.
     */
    fun setDebugEnabled(enabled: Boolean) {
        val appletWebViewInfo = getDao().loadByKey(appId)
        if (null == appletWebViewInfo) {
            getDao().save(FinAppletExtInfo(appId, enabled))
        } else {
            if (appletWebViewInfo.enableDebug != enabled) {
                appletWebViewInfo.enableDebug = enabled
                getDao().save(appletWebViewInfo)
            }
        }
    }

    /**
     * An applet with no stored record is treated as having debugging disabled.
     */
    fun isDebugEnabled(): Boolean {
        val appletWebViewInfo = getDao().loadByKey(appId)
        return appletWebViewInfo?.enableDebug ?: false
    }

}
