/*
 * Shows the applet's two location scopes as one three-way radio choice and writes the choice back
 * through AppletScopeManager, bound to the intent's app id (empty when none). On create, the
 * manager's current answers are folded by getCombineLocationScopeStatus to pick the checked
 * button. Each later change sets the foreground scope and also sets the background scope when that
 * scope is already in the manager's list or the choice is "always".
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.RadioGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * The applet's location scopes as one choice: not allowed, allowed while in use (the foreground
 * scope), or always (the background scope too).
 */
class AppletScopeLocationSettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_location)
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_scope_location))
        val manager = AppletScopeManager(this, IntentsKt.getAppId(intent).orEmpty())
        val group = findViewById<RadioGroup>(R.id.rgLocation)
        // The button is checked before the listener is attached, so this first check writes
        // nothing back.
        group.check(
            when (AppletScopeBean.getCombineLocationScopeStatus(manager.getAppletScopeList(false))) {
                Status.ALLOW -> R.id.rbAllow
                Status.ALLOW_WHEN_USING -> R.id.rbAllowWhenUsing
                else -> R.id.rbNotAllow
            }
        )
        // The list is read again on each change, because an earlier "always" may have added the
        // background scope since the screen opened.
        group.setOnCheckedChangeListener { _, checkedId ->
            val background = manager.getAppletScopeList(false).any { it.isLocationBackgroundScope }
            // rbAllowWhenUsing gives foreground ALLOW_WHEN_USING and background DISALLOW; any
            // other id, rbNotAllow included, disallows both.
            val (foreground, always) = when (checkedId) {
                R.id.rbAllow -> Status.ALLOW to Status.ALLOW
                R.id.rbAllowWhenUsing -> Status.ALLOW_WHEN_USING to Status.DISALLOW
                else -> Status.DISALLOW to Status.DISALLOW
            }
            // The foreground scope is written on every change, whatever the choice.
            manager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, foreground))
            // The background scope is answered only once it was asked, or when allowed always.
            if (background || always == Status.ALLOW) {
                manager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND, always))
            }
        }
    }
}
