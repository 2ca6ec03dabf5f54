package com.syvonix.lib.applet.modules.store

import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * The applet's kind and state when it can't be opened as a released applet: the "error" it is
 * given (a trial or start failure: its title and message), or else the applet ("EXTRA_FIN_APP_INFO")
 * with its kind (release, trial, develop, ...).
 */
class FinAppletTypeInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_type_info)
        val info = IntentsKt.getFinAppInfo(intent)
        val error = intent.getSerializableExtra("error") as? Error
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(info?.appTitle.orEmpty())
        val title = findViewById<TextView>(R.id.tvTitle)
        val message = findViewById<TextView>(R.id.tvMessage)
        if (error != null) {
            title.text = error.title
            message.text = error.message
        } else {
            title.text = info?.appTitle.orEmpty()
            message.text = getString(R.string.fin_applet_type_info, info?.appType.orEmpty())
        }
    }
}
