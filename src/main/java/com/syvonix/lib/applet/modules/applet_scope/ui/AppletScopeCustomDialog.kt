/*
 * Shows the host app's own content inside a bottom-anchored dialog over the host activity. The
 * dialog header shows the applet's avatar, title and, for non-release builds, a type label. It
 * cannot be cancelled by the user and is dismissed when the host activity is destroyed. It watches
 * that activity's lifecycle only between onStart and onStop. The status bar styling is applied
 * again on orientation changes and whenever the window regains focus.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.store.getAppTypeText
import com.syvonix.lib.applet.widget.OrientationListenLayout
import android.widget.ImageView
import android.widget.TextView

class AppletScopeCustomDialog(private val host: Host, private val customView: View) : Dialog(host.activity, R.style.FinCommonDialogTheme) {
    /**
     * Looked up on every access rather than cached, so it only works after setContentView in
     * onCreate.
     */
    private val finTvAppType: TextView get() = findViewById(R.id.finTvAppType)

    /**
     * Lazy so onStart and onStop add and remove the very same observer instance.
     */
    private val lifecycleObserver by lazy {
        object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                dismiss()
            }
        }
    }
    private fun onOrientationChanged() {
        // Applies the host's UI config to this dialog's window.
        window?.updateStatusBar(host.activity, host.finAppConfig.uiConfig, null, -1, false)
    }

    private fun setAppType() {
        // Release builds never show the label. Other types show the text from getAppTypeText, or
        // hide the label when that text is null or blank.
        if (host.finAppInfo.appType == "release") {
            finTvAppType.visibility = View.GONE
            finTvAppType.text = ""
        } else {
            val typeText = host.finAppInfo.getAppTypeText(context)
            if (typeText.isNullOrBlank()) {
                finTvAppType.visibility = View.GONE
                finTvAppType.text = ""
            } else {
                finTvAppType.visibility = View.VISIBLE
                finTvAppType.text = typeText
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_custom_dialog)
        // The back key and outside taps cannot close the dialog; it closes only through code or
        // when the host activity is destroyed.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(object : OrientationListenLayout.OrientationListener {
            override fun onOrientationChanged(orientation: Int) {
               this@AppletScopeCustomDialog.onOrientationChanged()
            }
        })

        context.loadImage(findViewById<ImageView>(R.id.finIvAvatar), host.finAppInfo.appAvatar)
        // When appTitle is null or empty, the title falls back to the replaceAppletText result for
        // the built-in label.
        val title = host.finAppInfo.appTitle.nullToEmpty().ifEmpty {
            return@ifEmpty replaceAppletText("小程序")
        }
        findViewById<TextView>(R.id.finTvTitle).text = title
        setAppType()
        // Makes the custom view fill the container's width. As with any Android view, addView
        // below throws if the view already has a parent.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        customView.layoutParams = params
        findViewById<LinearLayout>(R.id.llContentRoot).addView(customView)
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the dialog is started, so destroying the host activity while it is
        // shown dismisses it.
        host.activity.lifecycle.addObserver(lifecycleObserver)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Full width and wrap height, pinned to the bottom of the screen.
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onStop() {
        super.onStop()
        host.activity.lifecycle.removeObserver(lifecycleObserver)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Refreshes the status bar when focus returns, because another window may have changed it
        // meanwhile.
        if (hasFocus) {
            onOrientationChanged()
        }
    }
}
