/*
 * Shows a centered, full-width dialog after a shortcut request, naming the host app in a hint
 * message. onCreate inflates the layout and wires the views; orientation changes reported by the
 * root layout and regained window focus both reapply the status bar style from the global
 * FinAppEnv config. Both buttons cancel the dialog.
 */
package com.syvonix.lib.applet.modules.shortcut.hint

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.widget.OrientationListenLayout

class ShortcutHintDialog(context: Context, private val appInfo: FinAppInfo) :
    Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OrientationListener {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_shortcut_hint_dialog)
        setupViews()
    }

    override fun onStart() {
        super.onStart()
        window?.let {
            // Applied on every show: full screen width, content height, centered.
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.CENTER)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Each time the dialog regains focus, the status bar style is reapplied with the
            // current configuration orientation.
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        window?.let {
            // The orientation value is not used; the style comes only from the global uiConfig.
            it.updateStatusBar(context, FinAppEnv.finAppConfig.uiConfig, null, null)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun setupViews() {
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)
        val pkgManager = context.packageManager
        var applicationInfo: ApplicationInfo? = null
        try {
            applicationInfo = pkgManager.getApplicationInfo(context.packageName, 0)
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        // If the host package's ApplicationInfo cannot be found, the message falls back to the
        // fixed label "App".
        val title = if (applicationInfo != null) pkgManager.getApplicationLabel(applicationInfo) else "App"
        val tvHintContent = findViewById<TextView>(R.id.tvHintContent)
        // The label fills the hint string's format argument; SuppressLint silences the lint check
        // on that format.
        tvHintContent.text = context.getString(R.string.fin_applet_add_to_desktop_hint_content, title)
        val tvBack = findViewById<TextView>(R.id.tvBack)
        // cancel() rather than dismiss(), so a cancel listener, if one is set, also runs.
        tvBack.setOnClickListener {
            cancel()
        }
        val tvDetail = findViewById<TextView>(R.id.tvDetail)
        tvDetail.setOnClickListener {
            // The help page waits, commented: the web page screen's start (IntentsKt.startWebView)
            // takes no clearCachePolicy, and none of its menuType, data, pageType tells of one:
            // val apiServerHost = appInfo.finStoreConfig.apiServer
            // val url = "$apiServerHost/mop/scattered-page/#/save-desktop-error"
            // startWebView(
            //     context,
            //     appId = appInfo.appId,
            //     disTbs = appInfo.isDisableTbs,
            //     url = url,
            //     title = context.getString(R.string.fin_applet_more_menu_desktop),
            //     clearCachePolicy = "close"
            // )
            // The dialog closes once the web view is launched.
            cancel()
        }
    }

}
