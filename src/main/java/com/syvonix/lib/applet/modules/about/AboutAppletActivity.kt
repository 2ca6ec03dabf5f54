/*
 * Shows the about screen of one applet. It reads the app id from the launching intent, looks up
 * that applet's open screen through FinAppEnv and fills the name, description and version from its
 * finAppInfo.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * About the applet named by "EXTRA_APP_ID": its title, description and version, as the applet's
 * screen holds them.
 */
class AboutAppletActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_about_applet)
        val appId = IntentsKt.getAppId(intent)
        // The safe cast gives null when the screen is gone or is another activity type; the
        // orEmpty calls below then turn every field into an empty string.
        val info = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.finAppInfo
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_about))
        findViewById<TextView>(R.id.tvName).text = info?.appTitle.orEmpty()
        findViewById<TextView>(R.id.tvDescription).text = info?.appDescription.orEmpty()
        // With no info the version line is still formatted, with an empty version.
        findViewById<TextView>(R.id.tvVersion).text =
            getString(R.string.fin_applet_about_version, info?.appVersion.orEmpty())
    }
}
