package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/** A layout that tells its listener when the screen's orientation changes (a dialog re-applies its status bar then). */
class OrientationListenLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var listener: OrientationListener? = null

    private var orientation = context.resources.configuration.orientation

    fun setOnOrientationChangedListener(listener: OrientationListener?) {
        this.listener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            listener?.onOrientationChanged(orientation)
        }
    }

    interface OrientationListener {
        /** [orientation] is one of Configuration.ORIENTATION_*. */
        fun onOrientationChanged(orientation: Int)
    }
}
