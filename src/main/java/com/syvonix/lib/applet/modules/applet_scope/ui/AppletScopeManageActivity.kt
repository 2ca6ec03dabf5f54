/*
 * Lists one applet's scopes as switches, with the location scopes as one row that opens the
 * location screen. The applet is the one named in the "config" extra's JSON; failing that, the
 * applet of the current applet screen when it is a FinAppHomeActivity; failing that, an empty id.
 * onCreate fixes the id, manager and title, and onResume redraws the rows.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * Manages an applet's scopes (the applet of its "config", else that of the current applet
 * screen): every scope the SDK knows, asked for or not, switched here.
 */
class AppletScopeManageActivity : BaseActivity() {
    private lateinit var appId: String
    private lateinit var manager: AppletScopeManager
    private lateinit var scopeList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_list)
        val config = intent.getStringExtra("config")?.let { getGSon().fromJson(it, AppletScopeManagerConfig::class.java) }
        val current = (FinAppEnv.appletActivity as? FinAppHomeActivity)?.finAppInfo
        // The id and the title fall back separately, so a config with an appId but no appTitle
        // takes its title from the current applet screen.
        appId = config?.appId ?: current?.appId.orEmpty()
        manager = AppletScopeManager(this, appId)
        scopeList = findViewById(R.id.llScopes)
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(config?.appTitle ?: current?.appTitle.orEmpty())
    }

    override fun onResume() {
        super.onResume()
        // Passes true to getAppletScopeList, where AppletScopeSettingActivity passes false.
        // Redrawing on every resume picks up answers changed on the location screen.
        scopeList.showScopes(manager, manager.getAppletScopeList(true)) {
            IntentsKt.startAppletScopeLocationSetting(this, appId)
        }
    }
}
