package com.syvonix.lib.applet.modules.applet_scope.ui

import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The rows of the scope screens: one switch a scope (on when allowed; a switch turned keeps the
 * answer through [manager]), and the two location scopes as one row that [onLocation] opens.
 */
internal fun LinearLayout.showScopes(
    manager: AppletScopeManager,
    scopes: List<AppletScopeBean>,
    onLocation: () -> Unit
) {
    removeAllViews()
    var locationShown = false
    scopes.forEach { bean ->
        if (bean.isLocationScope || bean.isLocationBackgroundScope) {
            if (locationShown) return@forEach
            locationShown = true
            addView(TextView(context).apply {
                tag = AppletScopeBean.SCOPE_USER_LOCATION
                text = "${AppletScopeBean.SCOPE_USER_LOCATION}: ${AppletScopeBean.getCombineLocationScopeStatus(scopes)}"
                setPadding(32, 32, 32, 32)
                setOnClickListener { onLocation() }
            })
            return@forEach
        }
        addView(Switch(context).apply {
            tag = bean.scope
            text = bean.scope
            isChecked = bean.isAllow
            setPadding(32, 32, 32, 32)
            setOnCheckedChangeListener { _, checked ->
                bean.status = if (checked) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
                manager.updateAppletScope(bean)
            }
        })
    }
}
