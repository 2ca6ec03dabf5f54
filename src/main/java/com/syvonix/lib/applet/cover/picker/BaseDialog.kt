/*
 * Base class for full-width dialogs anchored to the bottom of the screen, built from a layout that
 * a subclass supplies. onCreate inflates that layout and then calls init, so init can find views
 * in it. Each time the dialog gains focus, the orientation handler runs and reapplies the status
 * bar styling from the app's UI config.
 */
package com.syvonix.lib.applet.cover.picker

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.widget.OrientationListenLayout

abstract class BaseDialog(context: Context) : Dialog(context, R.style.FinCommonDialogTheme),
    OrientationListenLayout.OrientationListener {

    abstract fun getLayoutId(): Int

    abstract fun init()

    private fun setupContentView() {
        setContentView(getLayoutId())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContentView()
        // Runs after setContentView so the subclass can look up views from its layout.
        init()
    }

    override fun onOrientationChanged(orientation: Int) {
        window?.run {
            updateStatusBar(this@BaseDialog.context, FinAppEnv.finAppConfig.uiConfig, null, -1, false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Full-width dialog anchored to the bottom of the screen
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplies the status bar styling on every focus gain, using the current
            // configuration orientation, even when no orientation change was reported.
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}
