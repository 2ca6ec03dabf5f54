/*
 * Sets screen orientation for an applet host. setOrientation does nothing when isHostReleased,
 * otherwise applies the requested value, portrait when null, and sends an orientation-changed
 * notice; onCreate registers for host lifecycle events and allows any orientation the user picks.
 */
package com.syvonix.lib.applet.orientation

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.a.FullscreenController
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.ApiInvokeCallback

internal class OrientationController(private val host: AppHost) : FullscreenController(host.activity),
    Host.LifecycleListener {
    override fun setOrientation(orientation: String?, callback: ApiInvokeCallback) {
        if (isHostReleased) {
            return
        }
        // A null orientation is applied as portrait.
        applyOrientation(orientation = orientation ?: "portrait")
        notifyOrientationChanged()
    }

    override fun onCreate() {
        host.addListener(this)
        // The listener is registered before the check; a screen sharing the display
        // (isHostReleased) is set directly instead of going through FinAppHomeActivity.
        if (isHostReleased) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            (activity as FinAppHomeActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        }

    }
}
