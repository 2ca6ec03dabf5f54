/*
 * Shows the scopes in the applet's list as switches, with location as one row that opens the
 * location screen, and can hand the answers back when it closes. onCreate takes the app id and
 * title from the intent, and onResume redraws the rows after the location screen returns. When
 * opened with EXTRA_FROM_OPEN_SETTING, finish builds openSetting's result from the manager's list
 * as it stands then.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import org.json.JSONObject

/**
 * The applet's settings: the scopes it has asked for, each allowed or not, switched here. Opened
 * by the applet's openSetting ("EXTRA_FROM_OPEN_SETTING"), it hands back the scopes' answers
 * (authSetting) as openSetting's result.
 */
class AppletScopeSettingActivity : BaseActivity() {
    private lateinit var appId: String
    private lateinit var manager: AppletScopeManager
    private lateinit var scopeList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_list)
        appId = IntentsKt.getAppId(intent).orEmpty()
        manager = AppletScopeManager(this, appId)
        scopeList = findViewById(R.id.llScopes)
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(IntentsKt.getAppTitle(intent).orEmpty())
    }

    override fun onResume() {
        super.onResume()
        scopeList.showScopes(manager, manager.getAppletScopeList(false)) {
            IntentsKt.startAppletScopeLocationSetting(this, appId)
        }
    }

    /**
     * The result is set here, before super.finish, so it reaches the caller of this screen on
     * every way out.
     */
    override fun finish() {
        if (intent.getBooleanExtra("EXTRA_FROM_OPEN_SETTING", false)) {
            val authSetting = JSONObject()
            // isAllow is true for ALLOW and ALLOW_WHEN_USING and false for DISALLOW and unanswered
            // scopes. For example, camera allowed and userInfo never asked give
            // {"scope.camera":true,"scope.userInfo":false}.
            manager.getAppletScopeList(false).forEach { authSetting.put(it.scope, it.isAllow) }
            val result = JSONObject().put("errMsg", "openSetting:ok").put("authSetting", authSetting)
            setResult(Activity.RESULT_OK, Intent().putExtra("EXTRA_OPEN_SETTING_RESULT", result.toString()))
        }
        super.finish()
    }
}
