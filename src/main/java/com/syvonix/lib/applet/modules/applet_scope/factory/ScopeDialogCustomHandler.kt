/*
 * Holds the optional hooks a host app can supply to customise the permission (scope) dialog, plus
 * the bridge that lets the app report the user's choice. getInstance builds the handler by
 * reflection from a class name. The dialog code reads the overridable hooks to decide what to hide
 * or what custom view to show. The allow and deny calls are forwarded to invoker lambdas that must
 * be assigned inside the module first.
 */
package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

open class ScopeDialogCustomHandler {

    companion object {
        private const val TAG = "ScopeDialogCustomHandler"

        @JvmStatic
        fun getInstance(className: String?): ScopeDialogCustomHandler? {
            try {
                // A null or empty name returns null without logging anything.
                if (className.isNullOrEmpty()) {
                    return null
                }
                // Needs a public no-argument constructor; a missing class, a failed construction
                // or a class that is not a ScopeDialogCustomHandler all land in the catch and give
                // null.
                return Class.forName(className).newInstance() as ScopeDialogCustomHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "class $className error")
                return null
            }
        }
    }
    /**
     * Receives the optional status passed to allow, which is null when allow is called with no
     * argument.
     */
    internal lateinit var allowInvoker: (status: AppletScopeBean.Status?) -> Unit
    internal lateinit var denyInvoker: () -> Unit

    /**
     * 用户允许
     */
    @JvmOverloads
    fun allow(status: AppletScopeBean.Status? = null) {
        // Without this check, calling allow before the invoker is assigned would throw; here it
        // silently does nothing.
        if (this::allowInvoker.isInitialized) {
            allowInvoker.invoke(status)
        }
    }

    /**
     * 用户拒绝
     */
    fun deny() {
        if (this::denyInvoker.isInitialized) {
            denyInvoker.invoke()
        }
    }

    /**
     * 是否隐藏整个底部按钮
     */
    open fun isHideButton(context: Context, info: FinAppInfo, bean: AppletScopeBean): Boolean {
        // Each hook's default leaves the dialog fully shown, with no custom view.
        return false
    }


    /**
     * 是否隐藏标题和描述
     */
    open fun isHideTitleAndDescription(context: Context, info: FinAppInfo, bean: AppletScopeBean): Boolean {
        return false
    }

    /**
     * 是否隐选中仅使用期间提示
     */
    open fun isHideLocationScopeOption(context: Context, info: FinAppInfo, bean: AppletScopeBean): Boolean {
        return false
    }
    /**
     * 自定义内容 View
     */
    open fun onCustomView(context: Context, info: FinAppInfo, bean: AppletScopeBean): View? {
        return null
    }
}
