package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The scopes one API call needs, in the order they are asked. With [alwaysRequest], answers
 * given before don't spare the dialog.
 */
class ScopeRequest {
    companion object {
        /** Scopes asked every time, whatever was answered before. */
        @JvmField
        val defaultAlwaysRequestScopeNames: List<String> = AppletScopeBean.INTERNAL_SCOPE_LIST
    }

    val requestScopeList: MutableList<AppletScopeBean> = mutableListOf()

    var alwaysRequest: Boolean = false

    fun addScope(scope: String) = addScope(AppletScopeBean(scope, null))

    fun addScope(bean: AppletScopeBean) {
        if (requestScopeList.none { it.scope == bean.scope }) {
            requestScopeList.add(bean)
        }
    }
}
